package com.calterex.mesh;

import java.security.SecureRandom;

/**
 * Holds the settings that every outgoing packet and request shares: TTL, session, resend interval
 * and retry limit.
 */
final class SequenceSource
{
	/**
	 * The one instance every sender shares; each accessor is synchronized, so a setting written on
	 * one thread is seen whole on another.
	 */
	private static final SequenceSource INSTANCE = new SequenceSource();

	private int ttl = 50;
	private long sessionId;
	private long resendInterval = 1000;
	private int retryLimit = 3;

	private SequenceSource()
	{
		// Called here so the instance starts with a random session ID, not 0.
		reset();
	}

	static SequenceSource getInstance()
	{
		return INSTANCE;
	}

	synchronized int getTtl()
	{
		return ttl;
	}

	synchronized void setTtl(int ttl)
	{
		this.ttl = ttl;
	}

	synchronized long getSessionId()
	{
		return sessionId;
	}

	/** Starts a new session; the settings stay. */
	synchronized void reset()
	{
		// Any 64-bit value can come out, negative ones included.
		sessionId = new SecureRandom().nextLong();
	}

	synchronized long getResendInterval()
	{
		return resendInterval;
	}

	synchronized void setResendInterval(long resendInterval)
	{
		this.resendInterval = resendInterval;
	}

	synchronized int getRetryLimit()
	{
		return retryLimit;
	}

	synchronized void setRetryLimit(int retryLimit)
	{
		this.retryLimit = retryLimit;
	}
}
