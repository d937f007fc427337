/*
 * Runs one device association as a pending request in two phases, told apart by deviceId staying
 * -1 until an ID is taken. The first answer whose first byte equals responseType is checked
 * against any pending authorisation code. The request then takes the next device ID and restarts
 * itself to send a MASP packet that assigns it. An answer starting 0x05 after that posts the
 * association as done. Failure or timeout drops the pending code and releases any ID already
 * taken.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;

import java.util.Collections;

/**
 * An association: the device answers the association request (with a check of its authorisation
 * code where one is pending), is handed the next device ID, and confirms it.
 */
final class AuthRequest extends PendingRequest
{
	private static final byte ASSIGN_DEVICE_ID = 0x04;
	private static final byte DEVICE_ID_TAKEN = 0x05;

	private int deviceId = -1;

	AuthRequest(int destDeviceId, long timeout, Handler handler)
	{
		super(destDeviceId, timeout, handler);
	}

	/** The check that a device with this authorisation code gives for an association request. */
	static int authorisationCheck(long authCode, byte[] request)
	{
		// The 16 hashed bytes are the code, least significant byte first, then bytes 6 to 13 of
		// the association request's payload, hashed unmixed into a 31-bit value.
		byte[] input = new byte[16];
		ByteCodec.writeLong(authCode, input, 0, 8, true);
		System.arraycopy(request, 6, input, 8, 8);
		return KeyHasher.hash(input, false);
	}

	@Override
	boolean answer(Packet packet)
	{
		MaspSecurity masp = MaspSecurity.getInstance();
		if (deviceId < 0 && packet.getByte(0) == responseType)
		{
			long authCode = masp.getPendingAuthCode(destDeviceId);
			// A code of 0 means none is pending, so no check is made; otherwise the answer needs
			// at least 9 bytes, with bytes 5 to 8 matching the check.
			if (authCode != 0 && (packet.getPayloadLength() < 9
					|| packet.readInt(5, 4, true) != authorisationCheck(authCode, packets().get(0).getPayload())))
			{
				failed();
				return true;
			}
			deviceId = McpSecurity.getInstance().nextDeviceId();
			post(MeshService.MESSAGE_ASSOCIATING_DEVICE, hashFields());

			// Byte 0 is the opcode, bytes 1 to 4 the device's hash and bytes 5 to 6 the low 16
			// bits of the new ID, least significant byte first.
			Packet assign = new Packet(Packet.ProtocolId.MASP, 8);
			assign.setByte(ASSIGN_DEVICE_ID, 0);
			assign.writeInt(destDeviceId, 1, 4, true);
			assign.writeInt(deviceId, 5, 2, true);
			// Stopping first removes the old resend callback; start resets the resend count, and
			// returning false keeps the request pending.
			stop();
			start(Collections.singletonList(assign));
			return false;
		}
		if (deviceId >= 0 && packet.getByte(0) == DEVICE_ID_TAKEN)
		{
			masp.removePendingAuthCode(destDeviceId);
			Bundle fields = hashFields();
			fields.putInt(MeshService.EXTRA_DEVICE_ID, deviceId);
			post(MeshService.MESSAGE_DEVICE_ASSOCIATED, fields);
			return true;
		}
		return false;
	}

	@Override
	void timedOut()
	{
		failed();
	}

	@Override
	void cancelled()
	{
		MaspSecurity.getInstance().removePendingAuthCode(destDeviceId);
		post(MeshService.MESSAGE_ASSOCIATION_CANCELLED, new Bundle());
	}

	private void failed()
	{
		MaspSecurity.getInstance().removePendingAuthCode(destDeviceId);
		if (deviceId >= 0)
			McpSecurity.getInstance().releaseDeviceId();
		post(MeshService.MESSAGE_ASSOCIATING_ERROR, hashFields());
	}

	private Bundle hashFields()
	{
		Bundle fields = new Bundle();
		fields.putInt(MeshService.EXTRA_UUIDHASH_31, destDeviceId);
		return fields;
	}
}
