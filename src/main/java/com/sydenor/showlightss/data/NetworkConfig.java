/*
 * Holds one mesh network's stored settings, and ConfigManager copies each field to and from a row
 * of its network table. The ID stays INVALID_ID until ConfigManager.saveNetwork inserts the row
 * and sets the generated ID.
 */
package com.sydenor.showlightss.data;

/** A mesh network's settings as the app stores them. */
public class NetworkConfig
{
    /**
     * While the ID equals this, saveNetwork inserts a new row; any other value updates the row
     * with that ID.
     */
    public static final int INVALID_ID = -1;

    private int id = INVALID_ID;
    private String passPhrase;
    private boolean playNotification;
    private int groupCount;
    // The controller is 0x8000, so the next device ID, this plus one, starts just above it
    private int lastDeviceId = 0x8000;
    private int ttl = 50;

    public int getId()
    {
        return id;
    }

    /**
     * Package-private, so only the data package assigns row IDs.
     */
    void setId(int id)
    {
        this.id = id;
    }

    public String getPassPhrase()
    {
        return passPhrase;
    }

    public void setPassPhrase(String passPhrase)
    {
        this.passPhrase = passPhrase;
    }

    public boolean isPlayNotification()
    {
        return playNotification;
    }

    public void setPlayNotification(boolean playNotification)
    {
        this.playNotification = playNotification;
    }

    public int getGroupCount()
    {
        return groupCount;
    }

    public void setGroupCount(int groupCount)
    {
        this.groupCount = groupCount;
    }

    public int getLastDeviceId()
    {
        return lastDeviceId;
    }

    public void setLastDeviceId(int lastDeviceId)
    {
        this.lastDeviceId = lastDeviceId;
    }

    public int getTtl()
    {
        return ttl;
    }

    public void setTtl(int ttl)
    {
        this.ttl = ttl;
    }
}
