package com.calterex.mesh;

/**
 * Reads and writes numbers in byte arrays.
 * <p>
 * With endianSwitch set, numbers are stored least significant byte first (the mesh's own order);
 * without it, most significant byte first.
 */
final class ByteCodec
{
	private ByteCodec() { }

	static long readLong(byte[] buffer, int offset, int length, boolean endianSwitch)
	{
		long value = 0;
		for (int i = 0; i < length; i++)
		{
			// With endianSwitch the last byte is read first, so it ends up most significant: 0x34
			// 0x12 reads as 0x1234.
			int index = endianSwitch ? offset + length - 1 - i : offset + i;
			value = (value << 8) | (buffer[index] & 0xff);
		}
		return value;
	}

	static int readInt(byte[] buffer, int offset, int length, boolean endianSwitch)
	{
		// Only the low 32 bits are kept; a length over 4 drops the high bytes.
		return (int) readLong(buffer, offset, length, endianSwitch);
	}

	static short readShort(byte[] buffer, int offset, int length, boolean endianSwitch)
	{
		return (short) readLong(buffer, offset, length, endianSwitch);
	}

	static void writeLong(long value, byte[] buffer, int offset, int length, boolean endianSwitch)
	{
		for (int i = 0; i < length; i++)
		{
			int index = endianSwitch ? offset + i : offset + length - 1 - i;
			// Byte i of the value, counted from the least significant, goes to position i, or to
			// position length - 1 - i without endianSwitch.
			buffer[index] = (byte) (value >>> (8 * i));
		}
	}

	static void writeInt(int value, byte[] buffer, int offset, int length, boolean endianSwitch)
	{
		writeLong(value, buffer, offset, length, endianSwitch);
	}

	static void writeBytes(byte[] source, int srcOffset, byte[] dest, int destOffset, int length, boolean endianSwitch)
	{
		System.arraycopy(source, srcOffset, dest, destOffset, length);
		// The copy is made first, then reversed in the destination only; the source is left as it
		// was.
		if (endianSwitch)
			reverse(dest, destOffset, length);
	}

	static void swapEndian(byte[] data)
	{
		reverse(data, 0, data.length);
	}

	/**
	 * Puts a UUID written most significant byte first into the order in which it is hashed: least
	 * significant byte first, as devices hold it.
	 */
	static void mixBytes(byte[] uuid)
	{
		swapEndian(uuid);
	}

	/** Joins a value and a one-byte tag, such as a device ID and a transaction ID, into one key. */
	static long combine(int value, byte tag)
	{
		// The tag takes the low byte: 0x1234 with tag 0x56 gives 0x123456. Masking keeps a
		// negative tag from filling the high bits.
		return ((long) value << 8) | (tag & 0xff);
	}

	private static void reverse(byte[] data, int offset, int length)
	{
		// Stops at the middle; an odd middle byte stays where it is.
		for (int i = 0, j = length - 1; i < j; i++, j--)
		{
			byte b = data[offset + i];
			data[offset + i] = data[offset + j];
			data[offset + j] = b;
		}
	}
}
