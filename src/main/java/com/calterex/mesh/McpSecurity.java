package com.calterex.mesh;

import android.util.SparseArray;

import com.calterex.mesh.McpMessageProcessor.DataType;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

final class McpSecurity extends SecurityLayer
{
	final static byte[] blankNonce = new byte[8];
	
	private static McpSecurity INSTANCE = new McpSecurity();
	
	// Local address defaults to 0x8000, the start of the top half of the device ID range.
	private short localAddress = (short) 0x8000;
	private AtomicInteger deviceIdCounter = new AtomicInteger(0x8000);
	private AtomicInteger sequenceCounter = new AtomicInteger(0);
	private AtomicInteger transactionCounter = new AtomicInteger(0);

	private SparseArray<Long> pendingTimestamps = new SparseArray<Long>();
	
	/**
	 * These processors only exist once this class has been initialised, for example by the first
	 * getInstance call. Dispatch finds none before that.
	 */
	static
	{
		McpMessageProcessor.register((byte) 0x0a, MeshService.MESSAGE_DEVICE_ID).addField(DataType.LONG, 8, 8, "UUIDHASH64");
		McpMessageProcessor.register((byte) 0x0e, MeshService.MESSAGE_GROUP_NUM_GROUPIDS).addField(DataType.BYTE, 8, 1, "MODELNO")
			.addField(DataType.BYTE, 9, 1, "NUMGROUPIDS");
		McpMessageProcessor.register((byte) 0x11, MeshService.MESSAGE_GROUP_MODEL_GROUPID).addField(DataType.BYTE, 8, 1, "MODELNO")
			.addField(DataType.BYTE, 9, 1, "GROUPINDEX").addField(DataType.INT, 11, 2, "GROUPID");
		McpMessageProcessor.register((byte) 0x79, MeshService.MESSAGE_FIRMWARE_VERSION).addField(DataType.INT, 8, 2, "FWVERMAJ")
			.addField(DataType.INT, 10, 2, "FWVERMIN");
		
		McpMessageProcessor.registerExtended((byte) 0x89, (byte) 0x05, MeshService.MESSAGE_POWER_STATE)
			.addField(DataType.BYTE, 9, 1, "POWERSTATE");
		
		McpMessageProcessor.registerExtended((byte) 0x8a, (byte) 0x08, MeshService.MESSAGE_LIGHT_STATE).addField(DataType.BYTE, 9, 1, "POWERSTATE")
			.addField(DataType.BYTE, 10, 1, "LEVEL").addField(DataType.BYTE, 11, 1, "RED")
			.addField(DataType.BYTE, 12, 1, "GREEN").addField(DataType.BYTE, 13, 1, "BLUE")
			.addField(DataType.INT, 14, 2, "COLORTEMP").addField(DataType.BYTE, 16, 1, "SUPPORTS");
		
		McpMessageProcessor.registerExtended((byte) 0x82, (byte) 0x01, MeshService.MESSAGE_PING_RESPONSE).addField(DataType.INT, 9, 4, "PINGAB")
			.addField(DataType.BYTE, 13, 1, "PINGTTL").addField(DataType.BYTE, 14, 1, "PINGRSSI");
		
		McpMessageProcessor.registerExtended((byte) 0x84, (byte) 0x01, MeshService.MESSAGE_ATTENTION_STATE)
			.addField(DataType.BOOLEAN, 9, 1, "ATTRACTATT");
		
		McpMessageProcessor.registerExtended((byte) 0x81, (byte) 0x02, MeshService.MESSAGE_BEARER_STATE)
			.addField(DataType.INT, 9, 2, "RELAYENABLED")
			.addField(DataType.INT, 11, 2, "BEARERENABLED").addField(DataType.INT, 13, 2, "PROMISCUOUS");
		
		McpMessageProcessor.registerExtended((byte) 0x83, (byte) 0x01, MeshService.MESSAGE_BATTERY_STATE)
			.addField(DataType.BYTE, 9, 1, "BATTERYLEVEL")
			.addField(DataType.BYTE, 10, 1, "BATTERYSTATE");
		
        // Adding REPEAT_INTERVAL at offset 10 makes 11 bytes the minimum length for a sensor state
        // message.
        McpMessageProcessor.register((byte) 0x24, MeshService.MESSAGE_SENSOR_STATE).addField(DataType.INT, 8, 2, "TYPE")
		.addField(DataType.INT, 10, 1, "REPEAT_INTERVAL");
	}

	private McpSecurity()
	{
		super(true);
		// Starts at a random 24-bit value, not at 0.
		sequenceCounter.set(new SecureRandom().nextInt() & 0xffffff);
	}
	
	static McpSecurity getInstance()
	{
		return INSTANCE;
	}
	
	@Override
	PendingRequest createPendingRequest(int destDeviceId, long timeout)
	{
		return new McpRequest(destDeviceId, timeout, handler);
	}
	
	@Override
	int getDestinationId(Packet packet) { return packet.readInt(5, 2, true); }
	@Override
	int getSourceId(Packet packet) { return packet.readInt(3, 2, true); }
	
	/**
	 * Returns the next device ID that can be assigned to a device being set up.
	 * 
	 * @return
	 */
	synchronized int nextDeviceId()
	{
		// The counter starts at 0x8000, the default local address, so with that default the first
		// ID handed out is 0x8001.
		int rVal = deviceIdCounter.getAndIncrement();
		
		// The local address and zero are never handed out; skip over them.
		if (rVal == (getLocalAddress() & 0xffff))
			rVal = deviceIdCounter.getAndIncrement();
		else if (rVal == 0x0000)
			rVal = deviceIdCounter.getAndIncrement();
		
		return rVal;
	}
	
	/**
	 * This inverse operation to nextDeviceId is used to release a Device ID
	 * so that the same ID can potentially be reassigned.
	 * <p>
	 * The counter is only moved back by one, skipping over the local address.
	 */
	synchronized void releaseDeviceId()
	{
		// Stepping back onto the local address steps back once more. For example, with local
		// 0x8000 a counter at 0x8001 ends at 0x7fff.
		if (deviceIdCounter.decrementAndGet() == (getLocalAddress() & 0xffff))
			deviceIdCounter.decrementAndGet();
	}
	
	/**
	 * This sets the next device ID to be allocated.
	 * 
	 * @param nextId
	 */
	synchronized void setNextDeviceId(int nextId)
	{
		// Compared unsigned: local (short) 0x8000 is -32768 but matches nextId 0x8000.
		if (nextId == (getLocalAddress() & 0xffff))
			throw new IllegalArgumentException("Next device ID must be different to the local address");
		deviceIdCounter.set(nextId);
	}
	
	/**
	 * Returns the next sequence number to use.
	 * <p>
	 * This sequence number will have been updated and can be used directly when
	 * creating a new outgoing packet.
	 * 
	 * @return
	 */
	long nextSequence()
	{
		// Truncate the integer back to a 24 bit value
		return sequenceCounter.incrementAndGet() & 0xffffffL;
	}

	/**
	 * Returns the next transaction ID to use.
	 * <p>
	 * This transaction number will have been updated and can be used directly
	 * when creating a new outgoing packet.
	 * 
	 * @return
	 */
	byte nextTransactionId()
	{
		// Truncate the integer to just 8 bits
		return (byte) (transactionCounter.incrementAndGet() & 0xff);
	}
	
	/**
	 * Returns the address of this device within the mesh.
	 * 
	 * @return
	 */
	synchronized short getLocalAddress()
	{
		return localAddress;
	}
	
	/**
	 * Sets the local address for messages originating with this adapter.
	 * 
	 * @param address
	 */
	synchronized void setLocalAddress(short address)
	{
		localAddress = address;
	}
		
	/**
	 * Header layout is bytes 0-2 sequence, 3-4 source, 5-6 destination and 7 opcode, so length
	 * must be at least 8. Every call uses up one sequence number.
	 */
	Packet createMcpPacket(int length, byte opcode, int source, int destination)
	{
		Packet mcpPacket = new Packet(Packet.ProtocolId.MCP, length);
		mcpPacket.writeLong(nextSequence(), 0, 3, true);
		mcpPacket.writeInt(source, 3, 2, true);
		mcpPacket.writeInt(destination, 5, 2, true);
		mcpPacket.setByte(opcode, 7);
		return mcpPacket;
	}
	
	@Override
	protected byte[] encrypt(final byte[] packet) throws CryptoException
	{
		return PacketCipher.encrypt(packet, JniMesh.getKey("NETKEY"));
	}
	
	@Override
	protected void decrypt(byte[] packet) throws CryptoException
	{
		// The cipher returns a new array of the same length, so the result is copied back to keep
		// decryption in place.
		System.arraycopy(PacketCipher.decrypt(packet, JniMesh.getKey("NETKEY")), 0, packet, 0, packet.length);
	}
	
	@Override
	boolean shouldIgnore(Packet packet)
	{
		packet.readInt(5, 2, true);
		return false;
	}
	
	/**
	 * Builds the key that matches a response to its request. It mostly combines an address or
	 * sequence ID with the trailing transaction byte; some opcodes use header words instead.
	 */
	@Override
	long getResponseValue(int sequenceId, Packet packet)
	{
		long rVal;
		switch (packet.getByte(7))
		{
			case 0x20:
			case 0x22:
			case 0x23:
			case 0x25:
			case 0x27:
			case 0x30:
			case 0x33:
			{
				rVal = ByteCodec.combine(packet.readInt(3, 2, true), getLastByte(packet));
				break;
			}
			case 0x21:
			case 0x24:
			case 0x28:
			case 0x31:
			case 0x34:
				rVal = ByteCodec.combine(packet.readInt(5, 2, true), getLastByte(packet));
				break;
			case 0x70:
			case 0x71:
			{
				rVal = readBigEndianWord(sequenceId, packet);
				break;
			}
			case 0x72:
			{
				rVal = readLittleEndianWord(sequenceId, packet);
				break;
			}
			case (byte) 0x82:
			{
				byte subcommand = packet.getByte(8);
				if (subcommand == 0x00)
					rVal = readBigEndianWord(sequenceId, packet);
				else if (subcommand == 0x01)
					rVal = readLittleEndianWord(sequenceId, packet);
				else
					rVal = 0;
				break;
			}
			default:
				rVal = ByteCodec.combine(sequenceId, getLastByte(packet));
		}
		
		return rVal;
	}
	
	private long readBigEndianWord(int sequenceId, Packet packet)
	{
		// The short keeps only the low byte of the source after the shift. For example, source
		// 0x1234 and destination 0x0056 give 0x3456. The result is sign-extended when widened to
		// long.
		short rVal = (short) (packet.readInt(3, 2, true) & 0xffff);
		rVal = (short) (rVal << 8);
		rVal = (short) (rVal | (packet.readInt(5, 2, true) & 0xffff));
		return rVal;
	}
	
	private long readLittleEndianWord(int sequenceId, Packet packet)
	{
		short rVal = (short) (packet.readInt(3, 2, true) & 0xffff);
		rVal = (short) (rVal | ((packet.readInt(5, 2, true) & 0xffff) << 8));
		return rVal;
	}
	
	byte getLastByte(Packet packet)
	{
		// Throws ArrayIndexOutOfBoundsException on an empty payload.
		byte[] payload = packet.getPayload();
		return payload[packet.getPayloadLength() - 1];
	}
}
