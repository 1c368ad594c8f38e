package com.zallevel.pdataport;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * A connection to a vehicle interface that the engine opens, writes, reads and closes. Each kind
 * of accessory supplies these eight methods.
 */
public abstract class AndroidAccessoryDataport
{
	public abstract BluetoothDevice[] GetDeviceList();

	public abstract void OpenPort(String deviceAddress);

	public abstract boolean WriteBuffer(ByteBuffer buffer, int nNumBytes);

	public abstract int ReadBuffer(ByteBuffer buffer, int nMaxBytes, int nTimeout);

	public abstract String GetDisplayName();

	public abstract int GetErrorCode();

	public abstract boolean WaitForConnection();

	public abstract void ClosePort();
}
