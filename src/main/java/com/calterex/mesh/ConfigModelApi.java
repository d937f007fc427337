package com.calterex.mesh;

/** Config model functions from the Mesh device model functions specification. */
public final class ConfigModelApi
{

    /** The unique model number of this API. */
    public static final int MODEL_NUMBER = 0x0001;

    /** The device information. */
    public enum DeviceInfo
    {
        /** Lower part of the device UUID. */
        UUID_LOW,
        /** Upper part of the device UUID. */
        UUID_HIGH,
        /** Lower part of the model information. */
        MODEL_LOW,
        /** Upper part of the model information. */
        MODEL_HIGH,
        /** Identifies the version information of the model and the vid pid. */
        VID_PID_VERSION,
        /** Identifies the appearance information of the device. */
        APPEARANCE,
        /** Identifies the ETAG information. */
        LAST_ETAG
    }

    /**
     * Reads one item of device information from a device.
     * 
     * @param deviceId Device ID of the device to read the device info from.
     * @param deviceInfo the device info to read
     * @return The result of sending the request.
     */
    public static int getInfo(final int deviceId, final DeviceInfo deviceInfo)
    {
        MeshService.validateDeviceId(deviceId);

        Packet packet = McpSecurity.getInstance().createMcpPacket(0xa,
                (byte) 11, McpSecurity.getInstance().getLocalAddress(), deviceId);
        // The enum position becomes the wire value, so the order of DeviceInfo constants must not
        // change.
        packet.setByte((byte) deviceInfo.ordinal(), 8);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 9);

        return McpSecurity.getInstance().sendRequest(packet, 7, null,
                MeshService.MESSAGE_CONFIG_DEVICE_INFO);
    }

    /**
     * Resets the specified device to its default state.
     * 
     * @param deviceId Specifies the device to reset.
     */
    public static void resetDevice(final int deviceId)
    {
        MeshService.validateDeviceId(deviceId);

        // Only the eight leading bytes are sent, with no payload or transaction id. It is
        // fire-and-forget and returns no result.
        Packet packet = McpSecurity.getInstance().createMcpPacket(0x8,
                (byte) 4, McpSecurity.getInstance().getLocalAddress(), deviceId);
        McpSecurity.getInstance().sendUnacknowledged(packet);
    }
}
