package com.calterex.mesh.sensor;

/** A sensor or actuator value: its type, sent as two bytes, and its value bytes. */
public class SensorValue
{
    /** Sensor types; a type's position is its number on the wire. */
    public enum SensorType
    {
        UNKNOWN, INTERNAL_AIR_TEMPERATURE, EXTERNAL_AIR_TEMPERATURE, DESIRED_AIR_TEMPERATURE,
        INTERNAL_HUMIDITY, EXTERNAL_HUMIDITY, LIGHT_LEVEL
    }

    private final SensorType type;
    private final byte[] value;

    public SensorValue(SensorType type, byte[] value)
    {
        this.type = type;
        // Copied in, and again in getValue, so no caller can change the stored bytes.
        this.value = value.clone();
    }

    /** Returns the type number, least significant byte first. */
    public byte[] getType()
    {
        // The ordinal is the wire number, so new types must go at the end. Example: LIGHT_LEVEL is
        // 6 and is sent as {6, 0}.
        int number = type.ordinal();
        return new byte[] { (byte) number, (byte) (number >> 8) };
    }

    public byte[] getValue()
    {
        return value.clone();
    }

    public int getLength()
    {
        return value.length;
    }
}
