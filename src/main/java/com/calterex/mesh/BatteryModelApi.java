package com.calterex.mesh;

/** Battery model functions from the Mesh device model functions specification. */
public final class BatteryModelApi
{

    /** The unique model number of this API. */
    public static int MODEL_NUMBER = 0x000d;

    /**
     * Gets battery state. Uses ACKED mode.
     * 
     * @param deviceId Specifies the device that is to receive this message.
     * @return The result of sending the request.
     */
    public static int getState(final int deviceId)
    {
        MeshService.validateDeviceId(deviceId);

        Packet packet = McpSecurity.getInstance().createMcpPacket(0xa, (byte) -125,
                McpSecurity.getInstance().getLocalAddress(), deviceId);
        // Offset 8 is always 0 for this request.
        packet.setByte((byte) 0, 8);
        // The transaction id is the last byte of the 0xa-byte packet.
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 9);

        return McpSecurity.getInstance().sendExtendedRequest(packet, (byte) -125,
                (byte) 1);
    }
}
