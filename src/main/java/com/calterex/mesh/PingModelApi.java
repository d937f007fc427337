package com.calterex.mesh;

/**
 * Mesh Model API for Ping Model
 *
 */
public final class PingModelApi {
    /** Mesh Model Number. */
    public static final int MODEL_NUMBER = 12;

    /**
     * Maximum size of data field(in bytes) for ping model.
     */
    public static final int MAX_PING_DATA_LENGTH = 4;

    /**
     * Pings a remote device.
     * @param deviceId id of the remote device
     * @param data mandatory data field. must not exceed 4 bytes. <code>MAX_PING_DATA_LENGTH</code>
     * @param ttl specifies time to live for the message.
     * @return sequence id of the request
     */
    public static int ping(int deviceId, byte[] data, byte ttl) {
        MeshService.validateDeviceId(deviceId);
        
        // data must not be null or zero length and must not exceed 4 bytes.
        if (data == null || data.length == 0 || data.length > MAX_PING_DATA_LENGTH) {
            throw new IllegalArgumentException("Invalid data field.");
        }
        
        // Payload is 14 bytes: the header, subcommand 0 at byte 8, data at bytes 9-12 and the TTL
        // at byte 13. Shorter data leaves the unused data bytes zero.
        Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(14, (byte)0x82,
                McpSecurity.getInstance().getLocalAddress(), deviceId);
        mcpPacket.setByte((byte) 0, 8);
        mcpPacket.writeBytes(data, 0, 9, Math.min(data.length, MAX_PING_DATA_LENGTH), true);
        mcpPacket.setByte(ttl, 13);

        // The reply is expected as opcode 0x82, subcommand 0x01, which is registered as the ping
        // response.
        return McpSecurity.getInstance().sendExtendedRequest(mcpPacket, (byte) 0x82, (byte) 1);
    }
}
