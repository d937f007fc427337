/*
 * Holds one mesh packet: a protocol tag, a fixed-size payload and header values (TTL, session ID,
 * sequence, flags, packet ID). As a Parcelable it can cross process boundaries. The two shorter
 * constructors take TTL and session ID from the shared SequenceSource and draw a packet ID from a
 * static counter, while the full constructor uses the ID it is given. Typed reads and writes at
 * byte offsets go through ByteCodec, with a flag that switches byte order. The payload length is
 * set at construction and never changes, so offsets past it throw.
 */
package com.calterex.mesh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

final class Packet implements Parcelable
{
	/**
	 * Shared across threads; incrementAndGet makes the first packet ID 1.
	 */
	private static AtomicLong counter = new AtomicLong(0);
	
	public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>()
	{
		@Override
		public Packet createFromParcel(Parcel source)
		{
			return new Packet(source);
		}

		@Override
		public Packet[] newArray(int size)
		{
			return new Packet[size];
		}
	};
	
	/**
	 * Parcels store the ordinal, so reordering or inserting constants changes how existing parcels
	 * are read.
	 */
	protected enum ProtocolId
	{
		UNKNOWN, MTL, MASP, MCP;
	};
	
	private ProtocolId protocolId;
	private int ttl;
	private long sessionId;
	private int sequence;
	private int flags;
	private byte[] payload;
	private long packetId;
	
	/**
	 * Creates a new packet.
	 * <p>
	 * This is a convenience constructor, creating a packet with default header
	 * information and an empty payload of the given size.
	 * 
	 * @param protocolId
	 * @param maxPayloadSize
	 */
	Packet(ProtocolId protocolId, int maxPayloadSize)
	{
		this.protocolId = protocolId;
		// The payload starts all zero and callers fill it by offset.
		this.payload = new byte[maxPayloadSize];
		
		this.ttl = SequenceSource.getInstance().getTtl();
		this.sessionId = SequenceSource.getInstance().getSessionId();
		// Flags keep their default of 0 for this constructor.
		this.sequence = 0;
		this.packetId = counter.incrementAndGet();
	}
	
	/**
	 * Creates a new packet with a copy of the given payload.
	 * 
	 * @param protocolId
	 * @param payload
	 * @param rawSequence 
	 */
	Packet(ProtocolId protocolId, byte[] payload, int rawSequence)
	{
		this.protocolId = protocolId;
		this.payload = new byte[payload.length];
		// Copied so later changes to the caller's array do not reach the packet.
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
		
		this.ttl = SequenceSource.getInstance().getTtl();
		this.sessionId = SequenceSource.getInstance().getSessionId();
		this.sequence = rawSequence;
		this.packetId = counter.incrementAndGet();
	}
	
	/**
	 * Creates a new packet with all supplied parameters.
	 * 
	 * @param protocolId
	 * @param payload
	 * @param sequence
	 * @param flags
	 * @param packetId
	 */
	Packet(ProtocolId protocolId, byte[] payload, int sequence, byte flags, long packetId)
	{
		this.protocolId = protocolId;
		this.payload = new byte[payload.length];
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
		
		this.ttl = SequenceSource.getInstance().getTtl();
		this.sessionId = SequenceSource.getInstance().getSessionId();
		this.sequence = sequence;
		// The byte widens with its sign, so 0x80 is stored as -128.
		this.flags = flags;
		// Taken as given rather than drawn from counter, so it may equal another packet's ID.
		this.packetId = packetId;
	}
	
	Packet(Parcel source)
	{
		// The read order must match writeToParcel field for field; an ordinal outside ProtocolId
		// throws.
		protocolId = ProtocolId.values()[source.readInt()];
		payload = source.createByteArray();
		ttl = source.readInt();
		sessionId = source.readLong();
		sequence = source.readInt();
		flags = source.readInt();
		packetId = source.readLong();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(protocolId.ordinal());
		dest.writeByteArray(payload);
		dest.writeInt(ttl);
		dest.writeLong(sessionId);
		dest.writeInt(sequence);
		// this.flags is needed because the parameter named flags hides the field.
		dest.writeInt(this.flags);
		dest.writeLong(packetId);
	}
	
	ProtocolId getProtocolId()
	{
		return protocolId;
	}
	
	int getTtl()
	{
		return ttl;
	}
	
	void setTtl(final int ttl)
	{
		this.ttl = ttl;
	}
	
	/**
	 * Returns the session ID for this packet.
	 */
	long getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Returns the sequence number for this packet.
	 */
	int getSequence()
	{
		return sequence;
	}
	
	int getFlags()
	{
		return flags;
	}
	
	long getPacketId()
	{
		return packetId;
	}
	
	/**
	 * Convenience method to decrement the TTL value by one.
	 * 
	 * @return the new TTL value.
	 */
	int decrementTtl()
	{
		// Stops at zero: a TTL of 1 becomes 0 and a TTL of 0 stays 0.
		if (ttl > 0)
			ttl--;
		return ttl;
	}
	
	int getPayloadLength()
	{
		return payload.length;
	}
	
	void setBytes(byte[] source, int srcOffset, int dstOffset, int len)
	{
		// Bounds follow System.arraycopy: writing past the payload end throws rather than growing
		// the payload.
		System.arraycopy(source, srcOffset, payload, dstOffset, len);
	}
	
	byte[] getPayload()
	{
		// Returns a copy, so callers cannot change the packet through it.
		byte[] copy = new byte[payload.length];
		System.arraycopy(payload, 0, copy, 0, copy.length);
		return copy;
	}
	
	void getBytes(int srcOffset, byte[] dest, int destOffset, int len)
	{
		System.arraycopy(payload, srcOffset, dest, destOffset, len);
	}
	
	byte getByte(int offset)
	{
		return payload[offset];
	}
	
	short readShort(int offset, int length, boolean endianSwitch)
	{
		return ByteCodec.readShort(payload, offset, length, endianSwitch);
	}
	
	int readInt(int offset, int length, boolean endianSwitch)
	{
		return ByteCodec.readInt(payload, offset, length, endianSwitch);
	}
	
	long readLong(int offset, int length, boolean endianSwitch)
	{
		return ByteCodec.readLong(payload, offset, length, endianSwitch);
	}
	
	byte[] readBytes(int offset, int length, boolean endianSwitch)
	{
		byte[] buffer = new byte[length];
		System.arraycopy(payload, offset, buffer, 0, length);
		// The swap acts only on the copy, so the stored payload keeps its order.
		if (endianSwitch)
			ByteCodec.swapEndian(buffer);
		return buffer;
	}
	
	void setByte(byte value, int offset)
	{
		// An offset outside the payload throws ArrayIndexOutOfBoundsException.
		payload[offset] = value;
	}
	
	void writeLong(long value, int offset, int length, boolean endianSwitch)
	{
		ByteCodec.writeLong(value, payload, offset, length, endianSwitch);
	}
	
	void writeInt(int value, int offset, int length, boolean endianSwitch)
	{
		ByteCodec.writeInt(value, payload, offset, length, endianSwitch);
	}
	
	void writeBytes(byte[] source, int srcOffset, int dstOffset, int len, boolean endianSwitch)
	{
		ByteCodec.writeBytes(source, srcOffset, payload, dstOffset, len, endianSwitch);
	}
}
