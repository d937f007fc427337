/*
 * Turns the answer to a mesh control request into a message for the app. Where the request names a
 * McpMessageProcessor, reading is handed to it. Otherwise fields picked by messageWhat are read
 * from fixed offsets and added to a copy of the request's data. Each answer read this way ends the
 * request, and a timeout posts the expected message and device.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;

/** A mesh control request: its answer is posted with the answer's fields, its end as a timeout or cancel. */
final class McpRequest extends PendingRequest
{
	McpRequest(int destDeviceId, long timeout, Handler handler)
	{
		super(destDeviceId, timeout, handler);
	}

	@Override
	boolean answer(Packet packet)
	{
		if (processorId >= 0)
			return McpMessageProcessor.dispatch(processorId, handler, requestId, packet);

		Bundle fields = data == null ? new Bundle() : new Bundle(data);
		// Keeps the outgoing stream out of the answer message.
		fields.remove("DATASTREAM");
		fields.putInt(MeshService.EXTRA_DEVICE_ID, packet.readInt(3, 2, true));
		// For a 15-byte payload, end is 14, so sensor values are bytes 8 to 13.
		int end = packet.getPayloadLength() - 1; // the last byte is the transaction ID
		// Messages with no case carry only the device ID and the request's data.
		switch (messageWhat)
		{
			case MeshService.MESSAGE_DATA_SENT:
				fields.putInt(MeshService.EXTRA_DATA_SQN, packet.readInt(8, 2, true));
				break;
			case MeshService.MESSAGE_CONFIG_DEVICE_INFO:
				fields.putInt(MeshService.EXTRA_DEVICE_INFO_TYPE, packet.getByte(8));
				fields.putLong(MeshService.EXTRA_DEVICE_INFORMATION, packet.readLong(9, 8, true));
				break;
			case MeshService.MESSAGE_SENSOR_VALUE:
				fields.putByteArray(MeshService.EXTRA_SENSOR_VALUES, packet.readBytes(8, end - 8, false));
				break;
			case MeshService.MESSAGE_SENSOR_TYPES:
			case MeshService.MESSAGE_ACTUATOR_TYPES:
				// An odd leftover byte is dropped: with end 13, two types come from bytes 8 to 11
				// and byte 12 is ignored.
				int[] types = new int[(end - 8) / 2];
				for (int i = 0; i < types.length; i++)
					types[i] = packet.readInt(8 + 2 * i, 2, true);
				fields.putIntArray(MeshService.EXTRA_TYPES, types);
				break;
			case MeshService.MESSAGE_ACTUATOR_VALUE_ACK:
				fields.putInt(MeshService.EXTRA_TYPE, packet.readInt(8, 2, true));
				break;
		}
		post(messageWhat, fields);
		return true;
	}

	@Override
	void timedOut()
	{
		Bundle fields = new Bundle();
		fields.putInt(MeshService.EXTRA_EXPECTED_MESSAGE, messageWhat);
		fields.putInt(MeshService.EXTRA_DEVICE_ID, destDeviceId);
		post(MeshService.MESSAGE_TIMEOUT, fields);
	}

	@Override
	void cancelled()
	{
		post(MeshService.MESSAGE_TRANSACTION_CANCELLED, new Bundle());
	}
}
