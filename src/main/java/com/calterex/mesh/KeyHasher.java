package com.calterex.mesh;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** SHA-256 based hashes: device hashes of UUIDs and network keys of pass phrases. */
final class KeyHasher
{
	private KeyHasher() { }

	/**
	 * Returns the 31-bit hash of the data.
	 *
	 * @param mix whether the data is a UUID written most significant byte first, to be put into
	 *            hashing order first (see {@link ByteCodec#mixBytes(byte[])}).
	 */
	static int hash(byte[] data, boolean mix)
	{
		// Cloned so that mixing never alters the caller's array.
		byte[] input = data.clone();
		if (mix)
			ByteCodec.mixBytes(input);
		byte[] digest = sha256(input);
		// The last 4 digest bytes, most significant first, with the top bit cleared. The hash
		// always lies between 0 and 2^31 - 1.
		return ByteCodec.readInt(digest, digest.length - 4, 4, false) & 0x7fffffff;
	}

	/** Derives the 128-bit key of a pass phrase and stores it under the given name. */
	static void deriveNetworkKey(String keyName, String passPhrase, String salt)
	{
		// Pass phrase then salt, as UTF-8. The key is the first 16 bytes of the digest.
		byte[] digest = sha256((passPhrase + salt).getBytes(StandardCharsets.UTF_8));
		JniMesh.setKey(keyName, Arrays.copyOf(digest, 16));
	}

	private static byte[] sha256(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
