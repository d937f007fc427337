package com.calterex.mesh;

import android.bluetooth.BluetoothDevice;

/** An advert that lists the mesh service: a bridge that can be connected to. */
final class ScannedAdvert
{
	final BluetoothDevice device;
	final byte[] scanRecord;
	final int rssi;
	/**
	 * Kept as given by the caller; scanRecord is the caller's array.
	 */
	final long time;

	ScannedAdvert(BluetoothDevice device, byte[] scanRecord, int rssi, long time)
	{
		this.device = device;
		this.scanRecord = scanRecord;
		this.rssi = rssi;
		this.time = time;
	}
}
