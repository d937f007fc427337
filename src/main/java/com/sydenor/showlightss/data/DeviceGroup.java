package com.sydenor.showlightss.data;

/** A named group of lights in the current network; group 0 is all lights. */
public class DeviceGroup
{
    /**
     * Unique within one network only; the database keys a group by network ID and this ID
     * together.
     */
    private final int id;
    private final String name;

    public DeviceGroup(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
