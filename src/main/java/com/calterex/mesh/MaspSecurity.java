/*
 * Builds association packets and scrambles them by XORing each byte with a fixed 25-byte table, so
 * encrypt and decrypt are the same operation. sendAssociationRequest stores the authorisation code
 * for each UUID hash in a concurrent map. getPendingAuthCode and removePendingAuthCode later read
 * and clear that map, and the single shared instance holds it. Source and destination IDs are both
 * read from the same payload field.
 */
package com.calterex.mesh;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Security layer for MASP (association) packets.
 * <p>
 * These packets are obfuscated with a fixed XOR key rather than encrypted.
 * 
 */
final class MaspSecurity extends SecurityLayer
{
	/**
	 * Copied into bytes 6 to 13 of each association request, with the endian switch on.
	 */
	static final byte[] nonce = {0, 0, 0, 0, 0, 0, 0, 1};
	final static byte[] zeroBlock = new byte[8];
	// Placeholder for the 25 byte MASP obfuscation key
	private static final byte[] xorKey = new byte[25];
	
	private static MaspSecurity INSTANCE = new MaspSecurity();
	
	/**
	 * Keyed by UUID hash; an entry lives from an authorised request until removePendingAuthCode is
	 * called for that hash.
	 */
	private ConcurrentHashMap<Integer,Long> pendingAuthCodes = new ConcurrentHashMap<Integer, Long>();
	
	private MaspSecurity() { super(false); }
	
	static MaspSecurity getInstance()
	{
		return INSTANCE;
	}

	@Override
	PendingRequest createPendingRequest(int destDeviceId, long timeout)
	{
		return new AuthRequest(destDeviceId, timeout, handler);
	}

	@Override
	int getDestinationId(Packet packet)
	{
		return readDeviceHash(packet);
	}

	@Override
	int getSourceId(Packet packet)
	{
		return readDeviceHash(packet);
	}
	
	int sendAssociationRequest(int uuidHash, long authCode, boolean authorised)
	{
		// Construct a packet with the appropriate information
		Packet maspPacket = new Packet(Packet.ProtocolId.MASP, 15);
		// Payload layout: opcode 0x02, 4-byte hash, authorised flag, 8-byte nonce, then a trailing
		// zero, 15 bytes in all.
		maspPacket.setByte((byte) 0x02, 0);
		maspPacket.writeInt(uuidHash, 1, 4, true);
		
		// putIfAbsent checks and inserts in one step, so a second authorised request for the same
		// hash throws before any packet is sent, and the first code stays stored.
		if (authorised)
		{
			// Remember the authorisation code for this request
			if (pendingAuthCodes.putIfAbsent(uuidHash, authCode) != null)
				throw new AssociationFailedException("Association already in progress with a device with the same authorisation code");
			maspPacket.setByte((byte) 0x01, 5);
		}
		else
		{
			maspPacket.setByte((byte) 0x00, 5);
		}
		
		maspPacket.writeBytes(nonce, 0, 6, 8, true);
		maspPacket.setByte((byte) 0x00, 14);
		
		return sendRequest(maspPacket, 0x03, null, MeshService.MESSAGE_DEVICE_ASSOCIATED);
	}
	
	void sendAuthorisationUpdate(int deviceId, boolean accepted, int authCode)
	{
		// Prepare a packet with the authorisation status
		Packet maspPacket = new Packet(Packet.ProtocolId.MASP, 9);
		// Nine bytes: 0x0f, device ID in bytes 1 to 4, 1 or 0 for accepted, the low 16 bits of
		// authCode in bytes 6 and 7, then a zero.
		maspPacket.setByte((byte) 0x0f, 0);
		maspPacket.writeInt(deviceId, 1, 4, true);
		maspPacket.setByte(accepted ? (byte) 0x01 : (byte) 0x00, 5);
		maspPacket.writeInt(authCode, 6, 2, true);
		maspPacket.setByte((byte) 0x00, 8);
		
		sendUnacknowledged(maspPacket);
	}
	
	long getPendingAuthCode(int deviceId)
	{
		Long authCode = pendingAuthCodes.get(deviceId);
		// An absent hash gives 0, so callers cannot tell a missing entry from a stored code of
		// zero.
		if (authCode == null)
			return 0L;
		return authCode; 
	}
	
	void removePendingAuthCode(int deviceId)
	{
		pendingAuthCodes.remove(deviceId);
	}

	@Override
	byte[] encrypt(final byte[] packet)
	{
		// Works on a copy so the caller's array keeps its plain bytes; decrypt, by contrast,
		// changes its argument in place.
		byte[] buffer = new byte[packet.length];
		System.arraycopy(packet, 0, buffer, 0, buffer.length);
		xorWithKey(buffer);
		return buffer;
	}

	@Override
	void decrypt(byte[] packet)
	{
		xorWithKey(packet);
	}
	
	@Override
	boolean shouldIgnore(Packet packet)
	{
		return false;
	}
	
	@Override
	long getResponseValue(int sequenceId, Packet packet)
	{
		// Responses are matched on the request's own sequence ID, unchanged.
		return sequenceId;
	}
	
	private int readDeviceHash(Packet packet)
	{
		// Byte 0 picks the ID form: 0 gives 0, 0x01 hashes the 16-byte UUID in bytes 1 to 16, and
		// any other value reads bytes 1 to 4 as an int.
		if (packet.getByte(0) != 0)
			return packet.getByte(0) == 0x01 ? JniMesh.hashUuid(packet.readBytes(1, 16, false), true) : packet.readInt(1, 4, true);
		return 0;
	}
	
	private void xorWithKey(byte[] packet)
	{
		for (int i = 0; i < packet.length; i++)
		{
			// Indices past the table's end reuse its last entry: for a 30-byte packet, bytes 24 to
			// 29 all use xorKey[24].
			packet[i] = (byte) (packet[i] ^ xorKey[Math.min(i, xorKey.length - 1)]);
		}
	}
}
