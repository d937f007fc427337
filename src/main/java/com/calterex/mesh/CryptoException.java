/*
 * Checked exception whose message names the cryptographic step that failed.
 */
package com.calterex.mesh;

class CryptoException extends Exception
{
	public CryptoException(String lastOperation)
	{
		super(lastOperation);
	}
}
