package com.calterex.mesh;

import android.os.Bundle;

/** Data model functions from the Mesh device model functions specification. */
public final class DataModelApi
{
    /** The unique model number of this API. */
    public static int MODEL_NUMBER = 0x0008;

    /**
     * Allows sending of data streams to devices.
     * 
     * @param deviceId Specifies the device that is to receive this message.
     * @param dataStream The data stream to send. The stream size must be between 1 and 65535 inclusive
     *            and if the acknowledged value is false, the size must also be no larger than 10.
     * @param acknowledged Whether the data is sent as an acknowledged request.
     * @return The result of sending the request, or 0 when sent unacknowledged.
     */
    public static int sendData(final int deviceId, final byte[] dataStream,
            final boolean acknowledged)
    {
        MeshService.validateDeviceId(deviceId);

        final int maxUnackedDataLength = 10;
        // The unacknowledged limit is checked first, so an oversized unacknowledged stream gets
        // this message, not the general range message.
        if (!acknowledged && dataStream.length > maxUnackedDataLength)
        {
            throw new IllegalArgumentException(
                    "For unacknowledged data, data length must be between zero and " + maxUnackedDataLength);
        }

        final int maxDataLength = 0xffff;

        // An empty stream is rejected even though the messages say "between zero".
        if (0 == dataStream.length || dataStream.length > maxDataLength)
        {
            throw new IllegalArgumentException("Data length must be between zero and " + maxDataLength);
        }

        int seqNo = 0;
        int packetLength = 0;
        byte opCode = 0;

        // Put the device ID (which may not be passed in the packet) in the bundle
        Bundle bundle = new Bundle();
        // The whole stream travels in the bundle, because the acknowledged packet itself carries
        // only the sequence number.
        bundle.putByteArray("DATASTREAM", dataStream);
        bundle.putInt("DEVICEID", deviceId);

        if (acknowledged)
        {
            seqNo = 0;
            // The acknowledged packet is always 0xa bytes: the eight leading bytes and a two-byte
            // sequence number starting at 0.
            packetLength = 0xa;
            opCode = (byte) 112;
        }
        else
        {
            // Eight leading bytes plus the data, for example 6 data bytes give 14.
            packetLength = dataStream.length + 8;
            opCode = (byte) 115;
        }

        Packet packet = McpSecurity.getInstance().createMcpPacket(packetLength, opCode,
                McpSecurity.getInstance().getLocalAddress(), deviceId);

        if (acknowledged)
        {
            packet.writeInt(seqNo, 8, 2, true);
            // Acknowledged sends expect this response code.
            return McpSecurity.getInstance()
                    .sendRequest(packet, 3,
                            bundle, MeshService.MESSAGE_DATA_SENT);
        }
        else
        {
            // Only up to 10 bytes of data fit in an unacknowledged packet
            int maxDataStreamLength = dataStream.length;
            // The check above already limits unacknowledged data to 10 bytes, so this cap never
            // cuts anything.
            if (maxDataStreamLength > maxUnackedDataLength)
            {
                // we can only send 10 bytes in an unacknowledged stream
                maxDataStreamLength = maxUnackedDataLength;
            }
            
            packet.writeBytes(dataStream, 0, 8, maxDataStreamLength, false);

            McpSecurity.getInstance().sendUnacknowledged(packet);
            // Unacknowledged sends report 0 instead of a request result.
            return 0;
        }
    }
}
