package com.calterex.mesh;

/** Attention model functions from the Mesh device model functions specification. */
public final class AttentionModelApi
{

    /** The unique model number of this API. */
    public static final int MODEL_NUMBER = 0x000e;

    /** Value for turning attention on indefinitely. To be used with setState(). */
    public static final int DURATION_INFINITE = 0xffff;

    /**
     * Configures attention state. Uses ACKED mode.
     * 
     * @param deviceId Specifies the device that is to receive this message.
     * @param attentionOn Specifies whether to turn attention on (true) or off (false).
     * @param attentionDurationSeconds Specifies how long the attention state should persist in seconds.
     *            A duration of 0xffff specifies an infinite duration. May not be larger than 65535.
     * @return The result of sending the request.
     */
    public static int setState(final int deviceId, final boolean attentionOn,
            final int attentionDurationSeconds)
    {
        MeshService.validateDeviceId(deviceId);

        // Only the upper bound is checked; 0xffff itself is accepted and means infinite.
        if (attentionDurationSeconds > DURATION_INFINITE)
        {
            throw new IllegalArgumentException("Duration cannot be larger than 65535");
        }

        Packet packet = McpSecurity.getInstance().createMcpPacket(0xd,
                (byte) -124,
                McpSecurity.getInstance().getLocalAddress(), deviceId);
        // Offset 8 is always 0 here.
        packet.setByte((byte) 0, 8);
        packet.setByte(attentionOn ? (byte) 1 : (byte) 0,
                9);
        // The duration fills two bytes, which is why values above 65535 are rejected above.
        packet.writeInt(attentionDurationSeconds, 0xa, 2, true);
        // The transaction id takes the last byte of the 0xd-byte packet.
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 0xc);

        return McpSecurity.getInstance().sendExtendedRequest(packet,
                (byte) -124,
                (byte) 1);
    }
}
