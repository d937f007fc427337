package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * A request that waits for its answer: it is resent every timeout until the retry limit, then
 * ends in its timeout message.
 */
abstract class PendingRequest implements Runnable
{
	final int destDeviceId;
	final long timeout;
	final Handler handler;

	SecurityLayer layer;
	int requestId;
	long responseValue;
	int responseType;
	int messageWhat;
	/** The McpMessageProcessor that reads the answer, or -1 where the answer is read for messageWhat. */
	int processorId;
	Bundle data;

	private List<Packet> packets;
	private int resendsLeft;

	PendingRequest(int destDeviceId, long timeout, Handler handler)
	{
		this.destDeviceId = destDeviceId;
		this.timeout = timeout;
		// With no handler given, messages and retries run on the main thread.
		this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	/** Sends the packets now, and again at each timeout until the retry limit. */
	void start(List<Packet> packets)
	{
		this.packets = packets;
		// A limit of N gives N + 1 sends, then the timeout after (N + 1) × timeout ms.
		resendsLeft = SequenceSource.getInstance().getRetryLimit();
		send();
	}

	@Override
	public void run()
	{
		if (resendsLeft-- > 0)
			send();
		else if (layer.finish(this))
			timedOut();
	}

	private void send()
	{
		for (Packet packet : packets)
			layer.sendUnacknowledged(packet);
		// The same runnable is posted each time, so stop() removes any pending retry.
		handler.postDelayed(this, timeout);
	}

	void stop()
	{
		handler.removeCallbacks(this);
	}

	void post(int what, Bundle data)
	{
		// The request ID is added to the caller's bundle itself.
		data.putInt(MeshService.EXTRA_MESH_REQUEST_ID, requestId);
		Message msg = handler.obtainMessage(what);
		msg.setData(data);
		msg.sendToTarget();
	}

	/** The packets that the request sends. */
	List<Packet> packets()
	{
		return packets;
	}

	/** Takes the answer; returns true when the request is done. */
	abstract boolean answer(Packet packet);

	abstract void timedOut();

	abstract void cancelled();
}
