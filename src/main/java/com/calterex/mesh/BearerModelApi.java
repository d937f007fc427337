package com.calterex.mesh;

/** Bearer model functions from the Mesh device model functions specification. */
public final class BearerModelApi
{
    /** The unique model number of this API. */
    public static int MODEL_NUMBER = 0x000b;

    /**
     * Sets the state of the bearers for the specified device.
     * 
     * @param deviceId Specifies the device that is to receive this message.
     * @param bearerRelayActive 16-bit field; set the bit if the appropriate bearer is to be put in
     *            active relay mode.
     * @param bearerEnable 16-bit field; set the bit if the appropriate bearer is to be put in enabled
     *            mode.
     * @param bearerPromiscuous 16-bit field; set the bit if the appropriate bearer is to be put in
     *            promiscuous mode.
     * @return The result of sending the request.
     */
    public static int setState(final int deviceId, final int bearerRelayActive,
            final int bearerEnable, final int bearerPromiscuous)
    {
        MeshService.validateDeviceId(deviceId);

        // Each mask is written as two bytes, so anything outside 0 to 0xffff would be cut off.
        // Such values are rejected instead.
        if (bearerRelayActive < 0 || bearerRelayActive > 0xffff)
        {
            throw new IllegalArgumentException("bearerRelayActive is a 16-bit field.");
        }

        if (bearerEnable < 0 || bearerEnable > 0xffff)
        {
            throw new IllegalArgumentException("bearerEnabled is a 16-bit field.");
        }

        if (bearerPromiscuous < 0 || bearerPromiscuous > 0xffff)
        {
            throw new IllegalArgumentException("promiscuous is a 16-bit field.");
        }

        // Sixteen bytes: eight leading bytes, a 0 at offset 8, three two-byte masks at offsets 9,
        // 0xb and 0xd, then the transaction id at 0xf.
        Packet packet = McpSecurity.getInstance().createMcpPacket(0x10,
                (byte) -127,
                McpSecurity.getInstance().getLocalAddress(), deviceId);
        // Offset 8 is 0 for set and 1 for get; both share opcode -127.
        packet.setByte((byte) 0, 8);
        packet.writeInt(bearerRelayActive, 9, 2, true);
        packet.writeInt(bearerEnable, 0xb, 2, true);
        packet.writeInt(bearerPromiscuous, 0xd, 2, true);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 0xf);

        return McpSecurity.getInstance().sendExtendedRequest(packet,
                (byte) -127,
                (byte) 2);
    }

    /**
     * Gets the state of bearers for the specified device.
     * 
     * @param deviceId Specifies the device that is to receive this message.
     * @return The result of sending the request.
     */
    public static int getState(final int deviceId)
    {
        MeshService.validateDeviceId(deviceId);

        Packet packet = McpSecurity.getInstance().createMcpPacket(0xa,
                (byte) -127,
                McpSecurity.getInstance().getLocalAddress(), deviceId);
        // A 1 at offset 8 marks this as the get form of the bearer message.
        packet.setByte((byte) 1, 8);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 9);

        return McpSecurity.getInstance().sendExtendedRequest(packet,
                (byte) -127,
                (byte) 2);
    }
}
