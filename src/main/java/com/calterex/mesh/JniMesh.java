package com.calterex.mesh;

import java.util.concurrent.ConcurrentHashMap;

/** The key store and UUID hashing that the security layers use, in plain Java. */
final class JniMesh
{
	/**
	 * A concurrent map, so keys can be stored and read from any thread.
	 */
	private static final ConcurrentHashMap<String, byte[]> keys = new ConcurrentHashMap<String, byte[]>();

	private JniMesh() { }

	/** Returns the key stored under the name, or null before one is derived. */
	static byte[] getKey(String name)
	{
		return keys.get(name);
	}

	static void setKey(String name, byte[] key)
	{
		// The array is stored as given, so later changes by the caller show through.
		keys.put(name, key);
	}

	static int hashUuid(byte[] uuid, boolean mix)
	{
		return KeyHasher.hash(uuid, mix);
	}
}
