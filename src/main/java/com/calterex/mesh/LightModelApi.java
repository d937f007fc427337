package com.calterex.mesh;

/**
 * Provides the interface for controlling the mesh light model for use with a
 * {@link MeshService}.
 */
public final class LightModelApi {
    /**
     * The model number of the mesh Light model.
     */
    public static final int MODEL_NUMBER = 0x14;

    /**
     * The maximum value for a blue colour value.
     */
    public static final int MAX_BLUE = 0xff;

    /**
     * The maximum value for a green colour value.
     */
    public static final int MAX_GREEN = 0xff;

    /**
     * The maximum value for a red colour value.
     */
    public static final int MAX_RED = 0xff;

    /**
     * The maximum value for the level value.
     */
    public static final int MAX_LEVEL = 0xff;

    /**
     * The maximum value for the duration value.
     */
    public static final int MAX_DURATION = 0xffff;

    public static final int MAX_COLOR_TEMPERATURE = 0xffff;

    /**
     * Sets an RGB colour for a device on the mesh network. The colour takes the form of RGB
     * values (0 to 255) with the specified light level (0 to 255).
     *
     * @param deviceId The ID of the device on the mesh network to set the colour for.
     * @param duration The duration value, 0 to 65535.
     * @param acknowledged true to send the message with an acknowledgement request.
     * @return the transaction id of the acknowledged message, or 0 if no acknowledgement was requested.
     */
    public static int setRgb(int deviceId, byte colorRed, byte colorGreen, byte colorBlue,
            byte level, int duration, boolean acknowledged) {
        // Colour and level bytes are sent as given; a Java byte covers 0..255 on the wire, with
        // values above 127 passed as negatives.
        int transactionId;
        MeshService.validateDeviceId(deviceId);
        if (duration < 0 || duration > 0xffff) {
            throw new IllegalArgumentException("duration field range is 0 to 65535");
        }
        transactionId = 0;
        // The acknowledged form is one byte longer, 16 against 15, to fit the transaction id, and
        // it uses opcode byte 3 rather than 2 at offset 8.
        if (acknowledged) {
            // message with ack
            Packet packet = McpSecurity.getInstance().createMcpPacket(16,
                    (byte) -118, McpSecurity.getInstance().getLocalAddress(), deviceId);
            packet.setByte((byte) 3, 8);
            packet.setByte(level, 9);
            packet.setByte(colorRed, 10);
            packet.setByte(colorGreen, 11);
            packet.setByte(colorBlue, 12);
            // The duration takes two bytes at offsets 13 and 14, which is why it is limited to
            // 0..65535.
            packet.writeInt(duration, 13, 2, true);
            // The transaction id is the last byte, at offset 15; the id returned to the caller
            // comes from sendExtendedRequest.
            packet.setByte(McpSecurity.getInstance().nextTransactionId(), 15);// transaction
            // id
            transactionId = McpSecurity.getInstance().sendExtendedRequest(packet,
                    (byte) -118, (byte) 8);
        }
        else {
            // message without ack
            Packet packet = McpSecurity.getInstance().createMcpPacket(15,
                    (byte) -118, McpSecurity.getInstance().getLocalAddress(), deviceId);
            packet.setByte((byte) 2, 8);
            packet.setByte(level, 9);
            packet.setByte(colorRed, 10);
            packet.setByte(colorGreen, 11);
            packet.setByte(colorBlue, 12);
            packet.writeInt(duration, 13, 2, true);
            McpSecurity.getInstance().sendUnacknowledged(packet);
        }
        return transactionId;
    }

    /**
     * @param deviceId target device
     * @param level    light level between 0-255
     * @param acknowledged true to send the message with an acknowledgement request
     */
    public static int setLevel(int deviceId, byte level, boolean acknowledged) {
        int transactionId;
        MeshService.validateDeviceId(deviceId);
        transactionId = 0;
        if (acknowledged) {
            // message with ack
            Packet packet = McpSecurity.getInstance().createMcpPacket(11,
                    (byte) -118, McpSecurity.getInstance().getLocalAddress(), deviceId);
            // The acknowledged form uses opcode 1 and adds the transaction id at offset 10; the
            // unacknowledged form uses opcode 0 and is one byte shorter.
            packet.setByte((byte) 1, 8);
            packet.setByte(level, 9);
            packet.setByte(McpSecurity.getInstance().nextTransactionId(), 10);// transaction
            // id
            transactionId = McpSecurity.getInstance().sendExtendedRequest(packet,
                    (byte) -118, (byte) 8);
        }
        else {
            // message without ack
            Packet packet = McpSecurity.getInstance().createMcpPacket(10,
                    (byte) -118, McpSecurity.getInstance().getLocalAddress(), deviceId);
            packet.setByte((byte) 0, 8);
            packet.setByte(level, 9);
            McpSecurity.getInstance().sendUnacknowledged(packet);
        }
        return transactionId;
    }

    /**
     * This request is always sent with an acknowledgement request; there is no form without one.
     */
    public static int setColorTemperature(int deviceId, int temperature, int duration) {
        MeshService.validateDeviceId(deviceId);
        if (duration < 0 || duration > 0xffff) {
            throw new IllegalArgumentException("duration field range is 0 to 65535");
        }
        // Temperature and duration each take two bytes, so each is limited to 0..65535.
        if (temperature < 0 || temperature > 0xffff) {
            throw new IllegalArgumentException("temperature field range is 0 to 65535");
        }
        // message with ack
        Packet packet = McpSecurity.getInstance().createMcpPacket(14,
                (byte) -118, McpSecurity.getInstance().getLocalAddress(), deviceId);
        packet.setByte((byte) 6, 8);
        packet.writeInt(temperature, 9, 2, true);
        packet.writeInt(duration, 11, 2, true);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 13);// transaction id
        return McpSecurity.getInstance().sendExtendedRequest(packet,
                (byte) -118, (byte) 8);
    }

    /**
     * Requests the device to report its light state.
     *
     * @param deviceId target device
     */
    public static int getState(int deviceId) {
        MeshService.validateDeviceId(deviceId);
        // message with ack
        Packet packet = McpSecurity.getInstance().createMcpPacket(10,
                (byte) -118, McpSecurity.getInstance().getLocalAddress(), deviceId);
        // The request holds only the opcode and the transaction id, hence the 10-byte packet.
        packet.setByte((byte) 7, 8);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 9);// transaction id
        return McpSecurity.getInstance().sendExtendedRequest(packet,
                (byte) -118, (byte) 8);
    }
}
