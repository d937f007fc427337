package com.calterex.mesh;

import com.calterex.mesh.sensor.SensorValue;

/** Actuator model functions from the Mesh device model functions specification. */
public final class ActuatorModelApi
{
    /** The unique model number of this API. */
    public static int MODEL_NUMBER = 0x0005;

    /**
     * Allows configuration of many actuator types in a single message.
     * 
     * @param deviceId Specifies the device that is to receive this message.
     * @param sensorValue Specifies the sensor value. Its length may not exceed
     *            SensorModelApi.MAX_LENGTH_SENSOR_VALUES.
     * @param acknowledged Whether the message is sent as an acknowledged request.
     * @return The result of sending the request, or 0 when sent unacknowledged.
     */
    public static int setValue(final int deviceId, final SensorValue sensorValue,
            final boolean acknowledged)
    {
        MeshService.validateDeviceId(deviceId);

        // A null sensor value is rejected here rather than failing later on getLength(), and the
        // type must be exactly two bytes because it fills offsets 8 and 9.
        if (null == sensorValue || sensorValue.getLength() < 1
                || sensorValue.getLength() > SensorModelApi.MAX_LENGTH_SENSOR_VALUES
                || sensorValue.getType().length != 2 /* type is a short */)
        {
            throw new IllegalArgumentException("Sensor value1 lenght must be between 1 and "
                    + SensorModelApi.MAX_LENGTH_SENSOR_VALUES);
        }

        // Ten header and type bytes, then the value, then one transaction-id byte when
        // acknowledged. A 4-byte acknowledged value gives 10 + 4 + 1 = 15.
        int packetLength = 0xa + sensorValue.getLength() + (acknowledged ? 1 : 0);
        Packet packet = McpSecurity.getInstance().createMcpPacket(packetLength,
                acknowledged ? (byte) 51 : (byte) 50,
                McpSecurity.getInstance().getLocalAddress(), deviceId);

        // Raise the TTL to at least 0x14 (20)
        final int minTtl = 20;
        // The TTL is only raised, never lowered, so a packet that already starts at 20 or more
        // keeps its value.
        if (packet.getTtl() < minTtl)
        {
            packet.setTtl(minTtl);
        }

        // Write the type as two bytes at offsets 0x8 to 0x9
        packet.writeBytes(sensorValue.getType(), 0, 8, 2, false);

        // The value starts right after the two type bytes, so the transaction id below must go at
        // 0xa plus the value length.
        packet.writeBytes(sensorValue.getValue(), 0, 0xa, sensorValue.getLength(), false);

        if (acknowledged)
        {
            // Need a transaction id if acknowledged
            byte transactionId = McpSecurity.getInstance().nextTransactionId();
            // This offset is the last byte of the packet, and it matches the extra byte counted in
            // packetLength.
            packet.setByte(transactionId, 0xa + sensorValue.getLength());

            return McpSecurity.getInstance().sendRequest(packet, 10, null, MeshService.MESSAGE_ACTUATOR_VALUE_ACK);
        }
        else
        {
            McpSecurity.getInstance().sendUnacknowledged(packet);
            // Unacknowledged sends have no request result, so 0 is returned in its place.
            return 0;
        }
    }

    /**
     * Send a Get Sensor Type(s) message.
     * 
     * @param deviceId Specifies the device that is to receive this message.
     * @param sensorType Specifies the type of sensor(s) for which to return the sensor types.
     * @return The result of sending the request.
     */
    public static int getTypes(final int deviceId, final SensorValue.SensorType sensorType)
    {
        MeshService.validateDeviceId(deviceId);

        // Eleven bytes hold the eight leading bytes, a two-byte type and a one-byte transaction
        // id.
        Packet packet = McpSecurity.getInstance().createMcpPacket(0xb,
                (byte) 48, McpSecurity.getInstance().getLocalAddress(), deviceId);

        // Raise the TTL to at least 0x14 (20)
        final int minTtl = 20;
        if (packet.getTtl() < minTtl)
        {
            packet.setTtl(minTtl);
        }

        // The type's position in the enum is sent, so reordering SensorType changes what goes on
        // the wire.
        packet.writeInt(sensorType.ordinal(), 8, 2, true);
        packet.writeInt(McpSecurity.getInstance().nextTransactionId(), 0xa, 1, false);

        return McpSecurity.getInstance().sendRequest(packet, 11, null, MeshService.MESSAGE_ACTUATOR_TYPES);
    }
}
