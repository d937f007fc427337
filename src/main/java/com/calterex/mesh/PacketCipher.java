package com.calterex.mesh;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packet cipher for mesh packets.
 * <p>
 * A block built from the packet header is encrypted with AES in ECB mode and
 * the result is XORed with the payload, so encryption and decryption are the
 * same operation.
 * 
 */
class PacketCipher
{
	static byte[] encrypt(byte[] data, byte[] key) throws CryptoException
	{
		return transform(data, key, true);
	}
	
	static byte[] decrypt(byte[] data, byte[] key) throws CryptoException
	{
		return transform(data, key, false);
	}
	
	/**
	 * Transforms the raw packet data using the supplied key.
	 * 
	 * @param data
	 * @param key
	 * @param isEncryption
	 * @return
	 * @throws CryptoException thrown if the underlying symmetric cipher fails
	 */
	private static byte[] transform(final byte[] data, byte[] key, boolean isEncryption) throws CryptoException
	{
		// Construct the block from the packet header
		byte[] block = new byte[McpSecurity.blankNonce.length + 6 + 2];
		// The block is 16 bytes: bytes 0-2 sequence, byte 3 zero, bytes 4-5 source, bytes 6-13
		// nonce and bytes 14-15 zero.
		System.arraycopy(data, 0, block, 0, 3);			// Sequence number
		System.arraycopy(data, 3, block, 4, 2);			// Source address
		System.arraycopy(McpSecurity.blankNonce, 0, block, 6, McpSecurity.blankNonce.length);	// Nonce
		
		// Copy the remainder of the payload
		byte[] crypt = new byte[data.length - 5];
		System.arraycopy(data, 5, crypt, 0, crypt.length);
		
		// Initialise the output buffer
		byte[] output = new byte[data.length];
		System.arraycopy(data, 0, output, 0, output.length);
		
		// Encrypt the block
		byte[] e = null;
		// Both directions encrypt the same header block. XOR with that keystream both encrypts and
		// decrypts.
		if (isEncryption)
			e = aesEncryptBlock(crypt, key, block);
		else
			e = aesEncryptBlock(crypt, key, block);
		if (e == null)
			throw new CryptoException("AES ECB encryption step failed.");
		
		// XOR with data
		for (int i = 0; i < crypt.length; i++)
			crypt[i] = (byte) (crypt[i] ^ e[i]);
		
		// Copy the transformed data
		System.arraycopy(crypt, 0, output, 5, output.length - 5);
		
		return output;
	}
	
	/**
	 * AES ECB encrypt a block using the supplied key.
	 * 
	 * @param data
	 * @param key
	 * @return the encrypted block, or null if encryption failed
	 */
	private static byte[] aesEncryptBlock(final byte[] data, final byte[] key, byte[] block)
	{
		byte[] returnVal = null;
		try
		{
			// NoPadding needs the block to be exactly 16 bytes, and the key a valid AES key
			// length. Any failure returns null.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKey sessionKey = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
			returnVal = cipher.doFinal(block);
		}
		catch (Exception e)
		{
			// Failure is reported by returning null
		}
		return returnVal;
	}
}
