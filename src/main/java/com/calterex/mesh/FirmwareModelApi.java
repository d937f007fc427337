package com.calterex.mesh;

/** Firmware model functions from the Mesh device model functions specification. */
public final class FirmwareModelApi
{
    /** The unique model number of this API. */
    public static final int MODEL_NUMBER = 0x0009;

    /**
     * Get the major/minor version of the firmware image that is currently running.
     * 
     * @param deviceId Device ID of the device to read the version info from.
     * @return The result of sending the request.
     */
    public static int getVersionInfo(final int deviceId)
    {
        MeshService.validateDeviceId(deviceId);

        // Nine bytes: the eight leading bytes plus one transaction-id byte at offset 8.
        Packet packet = McpSecurity.getInstance().createMcpPacket(0x9,
                (byte) 120, McpSecurity.getInstance().getLocalAddress(), deviceId);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 8);

        // A response with opcode 121 is expected, one more than the request opcode.
        return McpSecurity.getInstance().sendOpcodeRequest(packet, 121);
    }

    /**
     * Initiate the firmware update process. This message is sent unacknowledged.
     * 
     * @param deviceId Specifies the device that is to receive this message.
     */
    public static void setUpdateRequired(final int deviceId)
    {
        MeshService.validateDeviceId(deviceId);

        Packet packet = McpSecurity.getInstance().createMcpPacket(0x9,
                (byte) 122,
                McpSecurity.getInstance().getLocalAddress(), deviceId);
        // A transaction id is written even though the message is sent unacknowledged.
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 8);

        McpSecurity.getInstance().sendUnacknowledged(packet);
    }
}
