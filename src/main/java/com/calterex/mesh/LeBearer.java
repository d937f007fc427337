package com.calterex.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The Bluetooth LE bearer: scans for adverts, keeps the GATT connections to mesh bridges, and
 * carries packets to and from the security layers.
 * <p>
 * A frame is the protocol's number followed by the secured packet. Over GATT it is written in
 * pieces of at most 20 bytes, each starting with 1 where more pieces follow and 0 on the last.
 * All of it runs on the main thread.
 */
final class LeBearer
{
	static final UUID MESH_SERVICE = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
	static final UUID MESH_PACKETS = UUID.fromString("0000fef2-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor.
	 */
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * One flag byte plus up to 19 frame bytes per write.
	 */
	static final int PIECE_SIZE = 20;

	private static Context context;
	private static Handler appHandler;
	private static Handler mainHandler;
	/**
	 * Keyed by address. Insertion order makes send() use the oldest ready connection.
	 */
	private static final LinkedHashMap<String, Connection> connections = new LinkedHashMap<String, Connection>();

	private static BluetoothAdapter.LeScanCallback scanCallback;
	private static boolean continuousScan;
	private static boolean scanning;
	private static boolean notificationsEnabled = true;
	private static boolean scanningEnabled = true;
	private static boolean discoveryFilter;

	private static Runnable autoConnectTimeout;
	private static long nodeHopDelay;
	private static ScannedAdvert bestAdvert;

	private LeBearer() { }

	/** A GATT connection to a bridge. */
	private static final class Connection extends BluetoothGattCallback
	{
		final String address;
		BluetoothGatt gatt;
		BluetoothGattCharacteristic packets;
		boolean ready;
		boolean closing;
		boolean writing;
		/**
		 * Pieces waiting to be written; only one write is in flight at a time.
		 */
		final ArrayDeque<byte[]> pieces = new ArrayDeque<byte[]>();
		/**
		 * Gathers the pieces of a frame until its last piece arrives.
		 */
		final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

		Connection(String address)
		{
			this.address = address;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState)
		{
			// GATT callbacks may come on another thread; they are posted so the static state is
			// touched only on the main thread.
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Not in the map: the connection was given up or replaced by a newer one for
					// the address.
					if (connections.get(address) != Connection.this)
					{
						// A connection given up before it was made
						if (newState == BluetoothProfile.STATE_CONNECTED)
							Connection.this.gatt.disconnect();
					}
					else if (newState == BluetoothProfile.STATE_CONNECTED)
						Connection.this.gatt.discoverServices();
					else if (newState == BluetoothProfile.STATE_DISCONNECTED)
						closed(Connection.this);
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					BluetoothGattService service = Connection.this.gatt.getService(MESH_SERVICE);
					packets = service == null ? null : service.getCharacteristic(MESH_PACKETS);
					// The connection is dropped without the mesh characteristic or local
					// notifications; closed() then runs from the disconnect callback.
					if (packets == null || !Connection.this.gatt.setCharacteristicNotification(packets, true))
					{
						Connection.this.gatt.disconnect();
						return;
					}
					BluetoothGattDescriptor config = packets.getDescriptor(CLIENT_CONFIG);
					// Without the descriptor the connection is ready at once. Otherwise it becomes
					// ready only when the descriptor write reports back.
					if (config == null)
						ready(Connection.this);
					else
					{
						config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if (!Connection.this.gatt.writeDescriptor(config))
							Connection.this.gatt.disconnect();
					}
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ready(Connection.this);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The next piece goes out only after the last write has reported back.
					writing = false;
					writeNext(Connection.this);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// The value is taken here, before a later notification can replace it.
			final byte[] piece = characteristic.getValue();
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (piece == null || piece.length == 0)
						return;
					// Byte 0 is the more-pieces flag; only the rest belongs to the frame.
					incoming.write(piece, 1, piece.length - 1);
					if (piece[0] == 0)
					{
						byte[] frame = incoming.toByteArray();
						// Reset even when notifications are off, so a finished frame never mixes
						// with the next one.
						incoming.reset();
						if (notificationsEnabled)
							deliver(frame);
					}
				}
			});
		}
	}

	/* ==================================================================================
	        Life cycle and connections
	   ================================================================================== */

	/** Starts the bearer for the service; its connection messages go to the given handler. */
	static void start(Context serviceContext, Handler handler)
	{
		context = serviceContext;
		appHandler = handler;
		// The handler is always bound to the main looper.
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper())
			mainHandler = new Handler(Looper.getMainLooper());
	}

	/** Closes every connection, stops scanning, forgets the client's callback and handler and resets the modes. */
	static void stop()
	{
		stopAutoConnect();
		continuousScan = false;
		// Scanning stops here while scanCallback is still set, because stopLeScan needs the
		// callback the scan started with.
		updateScan();
		disconnect();
		scanCallback = null;
		// Connections that end in disconnect() post their messages before the handler is dropped.
		appHandler = null;
		notificationsEnabled = true;
		scanningEnabled = true;
		discoveryFilter = false;
	}

	/** Connects to a bridge, unless it is connected or being connected already. */
	static void connect(BluetoothDevice device)
	{
		String address = device.getAddress();
		// Ignored before start() and for an address already in the map.
		if (context == null || connections.containsKey(address))
			return;
		Connection connection = new Connection(address);
		// Put in the map before connectGatt, so the first callback finds it current.
		connections.put(address, connection);
		connection.gatt = device.connectGatt(context, false, connection);
		// No GATT object: the connection ends at once and posts MESSAGE_LE_DISCONNECT_COMPLETE.
		if (connection.gatt == null)
			closed(connection);
	}

	static void disconnect()
	{
		// Iterates over a copy, because closed() removes entries from the map.
		for (Connection connection : new ArrayList<Connection>(connections.values()))
			disconnect(connection);
	}

	static void disconnect(String address)
	{
		Connection connection = connections.get(address);
		if (connection != null)
			disconnect(connection);
	}

	private static void disconnect(Connection connection)
	{
		// Marks the end as asked for, so closed() posts MESSAGE_LE_DISCONNECT_COMPLETE for a ready
		// connection too.
		connection.closing = true;
		connection.gatt.disconnect();
		// A connection not yet made may never report its end: it ends here
		if (!connection.ready)
			closed(connection);
	}

	private static void ready(Connection connection)
	{
		// A connection becomes ready only once, and only while it is the current one for its
		// address.
		if (connection.ready || connections.get(connection.address) != connection)
			return;
		connection.ready = true;
		// The first ready connection ends any auto-connect search.
		stopAutoConnect();
		Bundle data = new Bundle();
		data.putString(MeshService.EXTRA_DEVICE_ADDRESS, connection.address);
		post(MeshService.MESSAGE_LE_CONNECTED, data);
	}

	private static void closed(Connection connection)
	{
		// Each connection ends once; one already removed or replaced is ignored.
		if (connections.get(connection.address) != connection)
			return;
		connections.remove(connection.address);
		if (connection.gatt != null)
			connection.gatt.close();
		Bundle data = new Bundle();
		data.putString(MeshService.EXTRA_DEVICE_ADDRESS, connection.address);
		// A ready connection posts MESSAGE_LE_DISCONNECTED. An unready one, or one asked to close,
		// posts MESSAGE_LE_DISCONNECT_COMPLETE. A ready one asked to close posts both.
		if (connection.ready)
		{
			Bundle lost = new Bundle(data);
			// Counted after the removal, so this connection is not included.
			lost.putInt(MeshService.EXTRA_NUM_CONNECTIONS, readyConnections());
			post(MeshService.MESSAGE_LE_DISCONNECTED, lost);
		}
		if (!connection.ready || connection.closing)
			post(MeshService.MESSAGE_LE_DISCONNECT_COMPLETE, data);
	}

	private static int readyConnections()
	{
		int count = 0;
		for (Connection connection : connections.values())
			if (connection.ready)
				count++;
		return count;
	}

	/* ==================================================================================
	        Packets
	   ================================================================================== */

	/** Writes a secured packet to a connected bridge; false where none is connected. */
	static boolean send(Packet.ProtocolId protocolId, byte[] secured)
	{
		for (Connection connection : connections.values())
		{
			if (!connection.ready)
				continue;
			byte[] frame = new byte[secured.length + 1];
			// The protocol's ordinal is its number on the wire, so the order of ProtocolId must
			// not change; deliver() maps it back the same way.
			frame[0] = (byte) protocolId.ordinal();
			System.arraycopy(secured, 0, frame, 1, secured.length);
			// A 45-byte frame goes as pieces of 19, 19 and 7 bytes, flagged 1, 1 and 0.
			for (int offset = 0; offset < frame.length; offset += PIECE_SIZE - 1)
			{
				int length = Math.min(PIECE_SIZE - 1, frame.length - offset);
				byte[] piece = new byte[length + 1];
				piece[0] = (byte) (offset + length < frame.length ? 1 : 0);
				System.arraycopy(frame, offset, piece, 1, length);
				connection.pieces.add(piece);
			}
			writeNext(connection);
			return true;
		}
		return false;
	}

	private static void writeNext(Connection connection)
	{
		if (connection.writing || connection.pieces.isEmpty() || !connection.ready)
			return;
		connection.packets.setValue(connection.pieces.poll());
		connection.packets.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		// If the write is refused, the rest of the frame is dropped, since the pieces already sent
		// make it unusable.
		connection.writing = connection.gatt.writeCharacteristic(connection.packets);
		if (!connection.writing)
			connection.pieces.clear();
	}

	/** Hands a frame to the security layer of its protocol. */
	private static void deliver(byte[] frame)
	{
		// A frame needs the protocol byte and at least one byte more.
		if (frame.length < 2 || frame[0] < 0 || frame[0] >= Packet.ProtocolId.values().length)
			return;
		Packet.ProtocolId protocolId = Packet.ProtocolId.values()[frame[0]];
		byte[] secured = Arrays.copyOfRange(frame, 1, frame.length);
		if (protocolId == Packet.ProtocolId.MCP)
			McpSecurity.getInstance().receive(protocolId, secured);
		else if (protocolId == Packet.ProtocolId.MASP)
			MaspSecurity.getInstance().receive(protocolId, secured);
	}

	/**
	 * Takes the payload of a mesh advert while scanning for mesh packets is on; association packets
	 * come this way from devices that are not yet associated, and pass only while the discovery
	 * filter is on.
	 */
	static void deliverAdvert(byte[] payload, int rssi)
	{
		if (!scanningEnabled || payload.length == 0)
			return;
		// Association adverts pass only while the discovery filter is on.
		if (payload[0] == Packet.ProtocolId.MASP.ordinal() && !discoveryFilter)
			return;
		deliver(payload);
	}

	static void setNotificationsEnabled(boolean enabled)
	{
		notificationsEnabled = enabled;
	}

	static void setScanningEnabled(boolean enabled)
	{
		scanningEnabled = enabled;
	}

	static void setDiscoveryFilter(boolean enabled)
	{
		discoveryFilter = enabled;
	}

	/* ==================================================================================
	        Scanning and auto-connect
	   ================================================================================== */

	static void setLeScanCallback(BluetoothAdapter.LeScanCallback callback)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (scanning && adapter != null)
			adapter.stopLeScan(scanCallback);
		scanning = false;
		scanCallback = callback;
		updateScan();
	}

	/** Turns continuous scanning on or off; returns whether scanning is now on. */
	static boolean setContinuousScan(boolean enabled)
	{
		continuousScan = enabled;
		updateScan();
		return scanning;
	}

	private static void updateScan()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Scanning is wanted for continuous scan or an auto-connect search. It also needs a
		// callback and an enabled adapter.
		boolean wanted = (continuousScan || autoConnectTimeout != null) && scanCallback != null
				&& adapter != null && adapter.isEnabled();
		if (wanted && !scanning)
			scanning = adapter.startLeScan(scanCallback);
		else if (!wanted && scanning)
		{
			if (adapter != null)
				adapter.stopLeScan(scanCallback);
			scanning = false;
		}
	}

	/**
	 * Looks for a bridge among the adverts scanned in the next duration ms and connects to it: the
	 * strongest one seen within nodeHopDelay ms of the first. Any bridge that is heard serves, so the
	 * device ID and TTL play no part in the choice here.
	 */
	static void autoConnect(int deviceId, long duration, long hopDelay, int ttl)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled())
		{
			post(MeshService.MESSAGE_REQUEST_BT, new Bundle());
			return;
		}
		// Any earlier search ends first, with its timeout removed.
		stopAutoConnect();
		nodeHopDelay = hopDelay;
		autoConnectTimeout = new Runnable()
		{
			@Override
			public void run()
			{
				stopAutoConnect();
				post(MeshService.MESSAGE_BRIDGE_CONNECT_TIMEOUT, new Bundle());
			}
		};
		// Fires unless a connection becomes ready first, because ready() calls stopAutoConnect().
		mainHandler.postDelayed(autoConnectTimeout, duration);
		// Called after autoConnectTimeout is set, so the scan counts as wanted.
		updateScan();
	}

	private static void stopAutoConnect()
	{
		if (autoConnectTimeout != null)
		{
			mainHandler.removeCallbacks(autoConnectTimeout);
			autoConnectTimeout = null;
			// Cleared so that a pending hop runnable does nothing.
			bestAdvert = null;
			updateScan();
		}
	}

	/** Takes an advert of a bridge while auto-connect looks for one. */
	static void deliverScannedAdvert(ScannedAdvert advert)
	{
		if (autoConnectTimeout == null)
			return;
		// The first advert opens a window of nodeHopDelay ms; stronger adverts in it replace the
		// best one.
		boolean first = bestAdvert == null;
		if (first || advert.rssi > bestAdvert.rssi)
			bestAdvert = advert;
		if (first)
		{
			mainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (autoConnectTimeout != null && bestAdvert != null)
					{
						connect(bestAdvert.device);
						// Cleared so that the next advert opens a new window.
						bestAdvert = null;
					}
				}
			}, nodeHopDelay);
		}
	}

	private static void post(int what, Bundle data)
	{
		// With no handler, the message is dropped.
		if (appHandler != null)
		{
			Message msg = Message.obtain(appHandler, what);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
}
