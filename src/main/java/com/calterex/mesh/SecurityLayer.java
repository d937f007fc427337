package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A protocol's security layer: secures packets on their way to the bearer, checks and opens the
 * packets that arrive, and keeps the requests that wait for answers.
 * <p>
 * On the wire a packet is its encrypted bytes, then, for the mesh control protocol, a 4-byte
 * message integrity code (HMAC-SHA256 of those bytes under the network key), then its TTL.
 */
abstract class SecurityLayer
{
	private static final int MIC_LENGTH = 4;
	private static final int STREAM_CHUNK = 8;
	/**
	 * Request IDs are shared by all layers and start at 1.
	 */
	private static final AtomicInteger requestIds = new AtomicInteger(0);

	/**
	 * True for the mesh control protocol: its packets carry a MIC and its devices send data unasked.
	 * False for association, whose devices announce themselves unasked.
	 */
	private final boolean meshControl;
	/**
	 * Iteration must hold the list's lock, as in find() and cancelMcpTransaction().
	 */
	private final List<PendingRequest> pending = Collections.synchronizedList(new ArrayList<PendingRequest>());

	/** The service handler that the layer's messages go to. */
	Handler handler;

	SecurityLayer(boolean meshControl)
	{
		this.meshControl = meshControl;
	}

	void registerHandler(Handler handler)
	{
		this.handler = handler;
	}

	abstract PendingRequest createPendingRequest(int destDeviceId, long timeout);

	abstract int getDestinationId(Packet packet);

	abstract int getSourceId(Packet packet);

	abstract byte[] encrypt(byte[] packet) throws CryptoException;

	abstract void decrypt(byte[] packet) throws CryptoException;

	abstract boolean shouldIgnore(Packet packet);

	/** Returns the key that a request and its answer share. */
	abstract long getResponseValue(int sequenceId, Packet packet);

	/* ==================================================================================
	        Sending
	   ================================================================================== */

	/** Sends a request whose answer has the given opcode and is read by its McpMessageProcessor. */
	int sendOpcodeRequest(Packet packet, int responseOpcode)
	{
		// The response opcode also serves as the processor's ID.
		return start(newRequest(packet), packet, McpMessageProcessor.find(responseOpcode).getMessageWhat(), responseOpcode);
	}

	/** Sends a request whose answer has the given opcode and sub-opcode. */
	int sendExtendedRequest(Packet packet, byte responseOpcode, byte responseSubcode)
	{
		// Opcode in the high byte, sub-opcode in the low: 0x12 and 0x34 give 0x1234.
		return sendOpcodeRequest(packet, ((responseOpcode & 0xff) << 8) | (responseSubcode & 0xff));
	}

	/**
	 * Sends a request that ends in the named message.
	 *
	 * @param responseType the kind of answer: for association, the status byte that the answer starts with.
	 * @param data         fields that the answer message carries; a "DATASTREAM" in it is sent to the
	 *                     device as a data stream that the packet starts.
	 * @param messageWhat  the message that the answer is posted as.
	 */
	int sendRequest(Packet packet, int responseType, Bundle data, int messageWhat)
	{
		PendingRequest request = newRequest(packet);
		request.responseType = responseType;
		request.data = data;
		return start(request, packet, messageWhat, -1);
	}

	private PendingRequest newRequest(Packet packet)
	{
		return createPendingRequest(getDestinationId(packet), SequenceSource.getInstance().getResendInterval());
	}

	private int start(PendingRequest request, Packet packet, int messageWhat, int processorId)
	{
		byte[] stream = request.data == null ? null : request.data.getByteArray("DATASTREAM");
		// With a stream, only its chunk packets are sent; the given packet itself is not.
		List<Packet> packets = stream == null ? Collections.singletonList(packet) : streamPackets(packet, stream);

		request.layer = this;
		request.requestId = requestIds.incrementAndGet();
		request.messageWhat = messageWhat;
		request.processorId = processorId;
		// Keyed on the last packet sent, which is the one the answer follows.
		request.responseValue = getResponseValue(request.destDeviceId, packets.get(packets.size() - 1));
		// Listed before the first send, so an answer can find it.
		pending.add(request);
		request.start(packets);
		return request.requestId;
	}

	/**
	 * Splits a data stream into the packets that carry it: each holds its offset in the stream, then
	 * up to 8 bytes; the last has the stream-end opcode.
	 */
	private List<Packet> streamPackets(Packet first, byte[] stream)
	{
		List<Packet> packets = new ArrayList<Packet>();
		// A 20-byte stream gives chunks of 8, 8 and 4 bytes at offsets 0, 8 and 16. Only the last
		// one carries 0x71; the others carry the first packet's opcode.
		for (int offset = 0; offset < stream.length; offset += STREAM_CHUNK)
		{
			int length = Math.min(STREAM_CHUNK, stream.length - offset);
			boolean last = offset + length == stream.length;
			Packet chunk = McpSecurity.getInstance().createMcpPacket(10 + length, last ? (byte) 0x71 : first.getByte(7),
					getSourceId(first), getDestinationId(first));
			// Bytes 8 and 9 hold the chunk's offset; its data starts at byte 10.
			chunk.writeInt(offset, 8, 2, true);
			chunk.writeBytes(stream, offset, 10, length, false);
			packets.add(chunk);
		}
		return packets;
	}

	/** Sends a packet that expects no answer; the app hears MESSAGE_PACKET_NOT_SENT where it can't go. */
	void sendUnacknowledged(Packet packet)
	{
		try
		{
			byte[] secured = encrypt(packet.getPayload());
			byte[] mic = meshControl ? mic(secured) : new byte[0];
			// The frame is the encrypted bytes, the MIC (none for association), then one TTL byte.
			byte[] frame = Arrays.copyOf(secured, secured.length + mic.length + 1);
			System.arraycopy(mic, 0, frame, secured.length, mic.length);
			frame[frame.length - 1] = (byte) packet.getTtl();
			// False when no connection is ready: reported below as not sent.
			if (LeBearer.send(packet.getProtocolId(), frame))
				return;
		}
		catch (CryptoException e)
		{
			// No key yet: reported below
		}
		Bundle data = new Bundle();
		data.putInt(MeshService.EXTRA_DEVICE_ID, getDestinationId(packet));
		post(MeshService.MESSAGE_PACKET_NOT_SENT, data);
	}

	private static byte[] mic(byte[] secured) throws CryptoException
	{
		byte[] key = JniMesh.getKey("NETKEY");
		if (key == null)
			throw new CryptoException("No network key");
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return Arrays.copyOf(mac.doFinal(secured), MIC_LENGTH);
		}
		catch (Exception e)
		{
			throw new CryptoException("MIC failed");
		}
	}

	/* ==================================================================================
	        Receiving
	   ================================================================================== */

	/** Takes a packet as it came off the bearer; one that does not check out is dropped. */
	void receive(Packet.ProtocolId protocolId, byte[] frame)
	{
		// The length without the TTL byte and the MIC. Mesh control needs at least the 8 bytes up
		// to its opcode.
		int length = frame.length - 1 - (meshControl ? MIC_LENGTH : 0);
		if (length < (meshControl ? 8 : 1))
			return;
		byte[] bytes = Arrays.copyOf(frame, length);
		try
		{
			// The MIC is checked on the encrypted bytes, before decryption; a mismatch drops the
			// packet silently.
			if (meshControl && !Arrays.equals(mic(bytes), Arrays.copyOfRange(frame, length, length + MIC_LENGTH)))
				return;
			decrypt(bytes);
		}
		catch (CryptoException e)
		{
			return;
		}

		// For mesh control, the first 3 bytes are read least significant first, after decryption;
		// association packets get 0.
		Packet packet = new Packet(protocolId, bytes, meshControl ? ByteCodec.readInt(bytes, 0, 3, true) : 0);
		packet.setTtl(frame[frame.length - 1] & 0xff);
		// Data packets never answer requests.
		if (shouldIgnore(packet) || (meshControl && deliverData(packet)))
			return;

		// Matched by source, because the answer comes from the device the request was sent to.
		PendingRequest request = find(getResponseValue(getSourceId(packet), packet));
		if (request != null)
		{
			if (request.answer(packet))
				finish(request);
		}
		else if (!meshControl && packet.getByte(0) == 0x01 && packet.getPayloadLength() >= 17)
		{
			Bundle data = new Bundle();
			data.putParcelable(MeshService.EXTRA_UUID, new ParcelUuid(new UUID(packet.readLong(1, 8, false), packet.readLong(9, 8, false))));
			data.putInt(MeshService.EXTRA_UUIDHASH_31, getSourceId(packet));
			post(MeshService.MESSAGE_DEVICE_DISCOVERED, data);
		}
	}

	/** Posts data stream and block packets as data messages; returns false for other packets. */
	private boolean deliverData(Packet packet)
	{
		int what;
		switch (packet.getByte(7))
		{
			case 0x70: what = MeshService.MESSAGE_RECEIVE_STREAM_DATA; break;
			case 0x71: what = MeshService.MESSAGE_RECEIVE_STREAM_DATA_END; break;
			case 0x73: what = MeshService.MESSAGE_RECEIVE_BLOCK_DATA; break;
			default: return false;
		}
		int dataOffset = what == MeshService.MESSAGE_RECEIVE_BLOCK_DATA ? 8 : 10;
		// Too short to hold data: swallowed without a message.
		if (packet.getPayloadLength() < dataOffset)
			return true;
		Bundle data = new Bundle();
		data.putInt(MeshService.EXTRA_DEVICE_ID, getSourceId(packet));
		data.putByteArray(MeshService.EXTRA_DATA, packet.readBytes(dataOffset, packet.getPayloadLength() - dataOffset, false));
		if (what == MeshService.MESSAGE_RECEIVE_STREAM_DATA_END)
			data.putInt(MeshService.EXTRA_DATA_LENGTH, packet.readInt(8, 2, true) + packet.getPayloadLength() - dataOffset);
		post(what, data);
		return true;
	}

	/* ==================================================================================
	        Requests
	   ================================================================================== */

	private PendingRequest find(long responseValue)
	{
		synchronized (pending)
		{
			for (PendingRequest request : pending)
				if (request.responseValue == responseValue)
					return request;
		}
		return null;
	}

	/** Stops a request and takes it off the list; false where it had already ended. */
	boolean finish(PendingRequest request)
	{
		request.stop();
		// Only the first caller gets true, so a request ends once.
		return pending.remove(request);
	}

	/** Ends the pending request with this ID with its cancelled message; false where none is pending here. */
	boolean cancelMcpTransaction(int requestId, boolean assertAllowCancel)
	{
		synchronized (pending)
		{
			for (Iterator<PendingRequest> it = pending.iterator(); it.hasNext();)
			{
				PendingRequest request = it.next();
				if (request.requestId == requestId)
				{
					// Removed before cancelled() runs, so a retry still in flight can no longer
					// time it out.
					it.remove();
					request.stop();
					request.cancelled();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cancels as {@link #cancelMcpTransaction(int, boolean)} does, as the last layer asked: with
	 * assertAllowCancel, a request that is not pending anywhere is answered with
	 * MESSAGE_TRANSACTION_NOT_CANCELLED.
	 */
	void cancelPendingAuth(int requestId, boolean assertAllowCancel)
	{
		// assertAllowCancel only decides whether a failed cancel is reported.
		if (!cancelMcpTransaction(requestId, assertAllowCancel) && assertAllowCancel)
		{
			Bundle data = new Bundle();
			data.putInt(MeshService.EXTRA_MESH_REQUEST_ID, requestId);
			post(MeshService.MESSAGE_TRANSACTION_NOT_CANCELLED, data);
		}
	}

	void post(int what, Bundle data)
	{
		if (handler != null)
		{
			Message msg = handler.obtainMessage(what);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
}
