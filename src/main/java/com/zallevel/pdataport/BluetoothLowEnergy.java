package com.zallevel.pdataport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothLowEnergy extends AndroidAccessoryDataport
{

	/**
	 * Runs OpenPortImpl on the main looper, so the GATT connection is opened from the main thread.
	 */
	private class MainThreadHandler extends Handler
	{
		public final static int MESSAGE_OPEN_PORT = 1;

		public MainThreadHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MESSAGE_OPEN_PORT:
				OpenPortImpl((String) msg.obj);
				break;

			default:
				break;
			}
		}
	}

	private static class ServiceDescription
	{
		/**
		 * A null mode UUID means connecting finishes with the notification setup alone, with no
		 * mode byte written.
		 */
		ServiceDescription(String name, String uuid, String txUUID, String rxUUID,
				String modeUUID)
		{
			Name = name;
			ServiceUUID = uuid;
			TxCharUUID = txUUID;
			RxCharUUID = rxUUID;
			ModeCharUUID = modeUUID;
		}

		public final String Name;
		public final String ServiceUUID;
		public final String TxCharUUID;
		public final String RxCharUUID;
		public final String ModeCharUUID; // null if the device has no mode characteristic
	}

	private Handler m_mainHandler;

	public static final int CONNECTION_STATUS_SUCCESS = 1;
	public static final int CONNECTION_STATUS_FAIL = 2;
	public static final int CONNECTION_STATUS_WAIT = 3;

	private final boolean LoggingEnabled = false;

	public static final String CARISTA_SERVICE_UUID = "0000FFF0-0000-1000-8000-00805f9b34fb";
	public static final String CARISTA_TX_CHAR_UUID = "0000FFF2-0000-1000-8000-00805f9b34fb";
	public static final String CARISTA_RX_CHAR_UUID = "0000FFF1-0000-1000-8000-00805f9b34fb";
	public static final String CARISTA_MODE_CHAR_UUID = null;

	public static final String KIWI3_SERVICE_UUID = "e47c8027-cca1-4e3b-981f-bdc47abeb5b5";
	public static final String KIWI3_TX_CHAR_UUID = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";
	public static final String KIWI3_RX_CHAR_UUID = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";
	public static final String KIWI3_MODE_CHAR_UUID = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";

	public static final String GENERIC_SERVICE_UUID = "000018F0-0000-1000-8000-00805f9b34fb";
	public static final String GENERIC_TX_CHAR_UUID = "00002AF1-0000-1000-8000-00805f9b34fb";
	public static final String GENERIC_RX_CHAR_UUID = "00002AF0-0000-1000-8000-00805f9b34fb";
	public static final String GENERIC_MODE_CHAR_UUID = null;

	/**
	 * Written as a single byte to the mode characteristic when one is found during service
	 * discovery.
	 */
	public static final int KIWI3_STREAM_MODE = 1;
	public static final int KIWI3_LOCAL_COMMAND_MODE = 2;
	public static final int KIWI3_REMOTE_COMMAND_MODE = 3;

	/**
	 * Client Characteristic Configuration descriptor from the Bluetooth standard. Writing the
	 * enable value turns on notifications.
	 */
	public static final UUID CLIENT_CHAR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static ArrayList<BluetoothDevice> s_deviceList;

	private BluetoothGatt m_bluetoothGatt;
	private BluetoothLowEnergyGattCallback m_gattCallback;
	private BluetoothAdapter mBluetoothAdapter;

	private volatile int m_connectionStatus;

	private Context m_context;
	private BluetoothGattService m_gattService;
	private BluetoothGattCharacteristic m_txChar;
	private BluetoothGattCharacteristic m_rxChar;
	private BluetoothGattCharacteristic m_modeChar;
	private ArrayList<Byte> m_readBuffer;
	private boolean m_isScanning;

	private volatile boolean m_bWriteBufferPending;
	private volatile int m_bWriteBufferResult;

	private ReentrantLock m_lock;
	private int DeviceType = 0;

	// set up all possible descriptions
	public static final ServiceDescription [] DeviceServices = {
		new ServiceDescription("Generic 1", CARISTA_SERVICE_UUID, CARISTA_TX_CHAR_UUID, CARISTA_RX_CHAR_UUID, CARISTA_MODE_CHAR_UUID),
		new ServiceDescription("Kiwi", KIWI3_SERVICE_UUID, KIWI3_TX_CHAR_UUID, KIWI3_RX_CHAR_UUID, KIWI3_MODE_CHAR_UUID),
		new ServiceDescription("Generic 2", GENERIC_SERVICE_UUID, GENERIC_TX_CHAR_UUID, GENERIC_RX_CHAR_UUID, GENERIC_MODE_CHAR_UUID),
		};

	/**
	 * Time it takes to scan specific devices
	 */
	private static final int SCAN_TIME_MS = 2400 + DeviceServices.length * 1200;

	public BluetoothLowEnergy(Context context)
	{
		m_context = context;
		m_mainHandler = new MainThreadHandler(Looper.getMainLooper());
		m_lock = new ReentrantLock();
		m_isScanning = false;
		m_bWriteBufferPending = false;
		m_bWriteBufferResult = 0;

		// Initializes Bluetooth adapter.
		// this gives us global access to the Bluetooth system
		final BluetoothManager bluetoothManager = (BluetoothManager) m_context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
		{
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}

	}

	/**
	 * collects the devices found by the filtered scan in ScanForDevices
	 */
	private ScanCallback mDiscoveryCallback = new ScanCallback()
	{

		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);
			BluetoothDevice device = result.getDevice();
			// The device list is static and replaced on every scan, so results from an earlier
			// scan are discarded. The same device may report repeatedly, hence the contains check.
			if (!s_deviceList.contains(device))
				s_deviceList.add(device);

		}

	};

	private BluetoothAdapter.LeScanCallback mLeScanCallbackOld = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(BluetoothDevice device, int i, byte[] bytes)
		{
			// Stops the scan at the first result, so each burst contributes at most one device. No
			// duplicate check is made here.
			s_deviceList.add(device);
			mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
		}

	};

	/**
	 * scans for all devices listening on the Kiwi service UUID
	 *
	 * @param scan_time_ms: timeout to stop scanning
	 */
	private void ScanForDevicesOld(final int scan_time_ms)
	{
		if (Build.VERSION.SDK_INT < 18)
			return;

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
			return;

		s_deviceList = new ArrayList<BluetoothDevice>();

		// Stops scanning after a pre-defined scan period.
		m_mainHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				if (m_isScanning)
					mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);

			}
		}, scan_time_ms);

		UUID[] uuidArray = { UUID.fromString(KIWI3_SERVICE_UUID) };
		mBluetoothAdapter.startLeScan(uuidArray, mLeScanCallbackOld);

		m_isScanning = true;
	}

	/**
	 * trys to find all devices which match a specific service in short bursts.
	 * @param scan_time_ms: total timeout for all scans
	 */
	private void ScanForDevicesSplit(final int scan_time_ms)
	{
		if (Build.VERSION.SDK_INT < 18)
			return;

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
			return;

		s_deviceList = new ArrayList<BluetoothDevice>();

		final int safetyMS = 50;
		// approximately scan time per device:
		final int ScanPeriod = Math.max((scan_time_ms / DeviceServices.length) - safetyMS, 0);
		int StartDelay = 0;
		for (int i=0; i<DeviceServices.length; i++)
		{
			final int type = i;
			// start scanning:
			m_mainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ScanForSingleDevice(type, ScanPeriod);
				}
			}, StartDelay);

			// stop scanning shortly before the next scan starts
			m_mainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_isScanning)
						mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
				}
			}, StartDelay + ScanPeriod - safetyMS);

			// Bursts start at 0, 2000 and 4000 ms and are stopped at 1900, 3900 and 5900 ms. The
			// final stop runs at 6000 + 150 = 6150 ms.
			StartDelay = StartDelay + ScanPeriod + safetyMS;
		}

		// Stops scanning after a pre-defined scan period.
		m_mainHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				if (m_isScanning)
					mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
			}
		}, scan_time_ms + safetyMS * DeviceServices.length);
	}


	/**
	 * scans for all devices listening on the specified service UUID
	 *
	 * @param scan_time_ms: timeout to stop scanning
	 */
	private void ScanForDevices(final int scan_time_ms)
	{
		// Emptied before the checks, so with Bluetooth off or missing the list is empty, not stale
		// or unset.
		s_deviceList = new ArrayList<BluetoothDevice>();

		if (Build.VERSION.SDK_INT < 18)
			return;

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
			return;

		// Stops scanning after a pre-defined scan period.
		m_mainHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				if (m_isScanning)
					mBluetoothAdapter.getBluetoothLeScanner().stopScan(mDiscoveryCallback);

			}
		}, scan_time_ms);

		// one scan filter per supported service uuid
		List<ScanFilter> filterArray = new ArrayList<ScanFilter>();
		// Filters in the list are matched as alternatives, so a device advertising any supported
		// service is reported.
		for (int i = 0; i < DeviceServices.length; i++)
		{
			String id = DeviceServices[i].ServiceUUID;
			ScanFilter bleScanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(id)).build();
			filterArray.add(bleScanFilter);
		}
		try
		{
			mBluetoothAdapter.getBluetoothLeScanner().startScan(filterArray, new ScanSettings.Builder().build(),
					mDiscoveryCallback);
		}
		catch (Exception ex)
		{

		}
		m_isScanning = true;
	}


	/**
	 * scans for devices listening on the specified service UUID for a limited time
	 *
	 * @param serviceIndex: index to DeviceServices array
	 * @param scan_time_ms: timeout to stop scanning
	 */
	private void ScanForSingleDevice( final int serviceIndex, final int scan_time_ms)
	{
		if (Build.VERSION.SDK_INT < 18)
			return;

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
			return;

		// Stops scanning after a pre-defined scan period.
		m_mainHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				if (m_isScanning)
					mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);

			}
		}, scan_time_ms);

		// The device list is not reset here, so consecutive bursts add to the same list.
		UUID[] uuidArray = { UUID.fromString(DeviceServices[serviceIndex].ServiceUUID) };
		mBluetoothAdapter.startLeScan(uuidArray, mLeScanCallbackOld);

		m_isScanning = true;
	}


	public BluetoothDevice[] GetDeviceList()
	{
		// With three service descriptions this is 2400 + 3 * 1200 = 6000 ms. The caller is blocked
		// for the whole scan.
		int timeout = SCAN_TIME_MS;
		ScanForDevices(timeout);

		try
		{
			Thread.sleep(timeout + 5);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// Holds whatever the scan callback collected, with duplicates dropped by the callback.
		return s_deviceList.toArray(new BluetoothDevice[s_deviceList.size()]);
	}

	public void OpenPort(String deviceAddress)
	{
		// send OPEN to main thread, the connection is made there
		m_connectionStatus = CONNECTION_STATUS_WAIT;
		Message msg = m_mainHandler.obtainMessage(MainThreadHandler.MESSAGE_OPEN_PORT);
		msg.obj = deviceAddress;
		// The connection is made on the main looper after a 125 ms delay, not on the calling
		// thread.
		m_mainHandler.sendMessageDelayed(msg, 125);
	}

	public boolean WriteBuffer(ByteBuffer buffer, int nNumBytes)
	{
		// A previous write may still be waiting for its callback. Wait up to about 100 polls of 1
		// ms, then carry on whether or not it finished.
		if (m_bWriteBufferPending)
		{
			int nCount = 0;
			while (nCount < 100 && m_bWriteBufferPending)
			{
				try
				{
					Thread.sleep(1);
				} catch (Exception ex)
				{
				}
				nCount++;
			}
		}

		// touch every byte to be written so an out of range count fails here
		for (int nByte = 0; nByte < nNumBytes; nByte++)
		{
			buffer.get(nByte);
		}

		if (m_bluetoothGatt == null)
			return false;

		int nBytesRemaining = nNumBytes;

		int nStartOffset = 0;
		while (nBytesRemaining > 0)
		{
			int nPacketSize = nBytesRemaining;

			// send in packets of at most 20 bytes
			if (nPacketSize > 20)
			{
				// Twenty bytes is the payload of one write at the default ATT MTU of 23 less its
				// 3-byte header. A 45-byte request goes out as 20, 20 and 5 bytes, each one
				// confirmed before the next.
				nPacketSize = 20;
			}

			byte[] outBuffer = new byte[nPacketSize];
			for (int nByte = 0; nByte < nPacketSize; nByte++)
			{
				outBuffer[nByte] = buffer.get(nStartOffset + nByte);
			}

			if (!m_txChar.setValue(outBuffer))
			{
				return false;
			}

			// Set before the write call so a completion callback that arrives on another thread
			// before the call returns cannot be lost.
			m_bWriteBufferPending = true;
			if (!m_bluetoothGatt.writeCharacteristic(m_txChar))
			{
				m_bWriteBufferPending = false;
				return false;
			}

			// Wait for write to finish so we know if it failed or not,
			// time out after about 100ms
			int nCount = 0;
			// The callback clears the flag and stores the status. Exactly 100 polls still pending
			// counts as a failed write, and the bytes already sent stay sent.
			while (nCount < 100 && m_bWriteBufferPending)
			{
				try
				{
					Thread.sleep(1);
				} catch (Exception ex)
				{
				}
				nCount++;
			}

			if (m_bWriteBufferPending)
			{
				return false;
			}

			// Did the write succeed?
			if (m_bWriteBufferResult != BluetoothGatt.GATT_SUCCESS)
			{
				return false;
			}

			nStartOffset += nPacketSize;
			nBytesRemaining -= nPacketSize;
		}
		return true;
	}

	public int ReadBuffer(ByteBuffer buffer, int nMaxBytes, int nTimeout)
	{
		int nNumBytesRead = 0;
		long currentTime = System.currentTimeMillis();
		// Bytes are taken one at a time under the same lock the notification callback uses.
		// Returns the count read, which is 0 on timeout or when nTimeout is not positive.
		while (System.currentTimeMillis() - currentTime < nTimeout && nNumBytesRead < nMaxBytes)
		{
			m_lock.lock();
			if (m_readBuffer.size() > 0)
			{
				// Absolute put, so the buffer's position is left unchanged. The caller reads the
				// count from the return value.
				buffer.put(nNumBytesRead, m_readBuffer.get(0));
				m_readBuffer.remove(0);
				nNumBytesRead++;
			}
			m_lock.unlock();
			Thread.yield();
		}

		return nNumBytesRead;
	}

	public String GetDisplayName()
	{
		return "Android Bluetooth Low Energy";
	}

	public int GetErrorCode()
	{
		return 0;
	}

	public boolean WaitForConnection()
	{
		long currentTime = System.currentTimeMillis();
		// Polls every 50 ms for up to 4000 ms, counted from this call. The 125 ms delay in
		// OpenPort falls inside that time.
		while (System.currentTimeMillis() - currentTime < 4000)
		{
			if (m_connectionStatus == CONNECTION_STATUS_SUCCESS)
			{
				return true;
			} else if (m_connectionStatus == CONNECTION_STATUS_FAIL)
			{
				return false;
			}

			try
			{
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	public void ClosePort()
	{
		// Also reached from the disconnect callback and on failed discovery. After this
		// WriteBuffer returns false until the port is reopened.
		if (m_bluetoothGatt != null)
		{
			m_bluetoothGatt.disconnect();
			m_bluetoothGatt.close();
			m_gattCallback = null;
			m_bluetoothGatt = null;
		}
	}

	private void OpenPortImpl(String deviceAddress)
	{
		BluetoothDevice device = null;

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
		{
			device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
		}
		if (device == null)
		{
			m_connectionStatus = CONNECTION_STATUS_FAIL;
			return;
		}
		m_gattCallback = new BluetoothLowEnergyGattCallback();
		// The receive queue is created fresh for each connection. ReadBuffer relies on it
		// existing, so OpenPort must have run first.
		m_readBuffer = new ArrayList<Byte>();
		m_bluetoothGatt = device.connectGatt(m_context, false, m_gattCallback);

		m_bWriteBufferPending = false;
		return;
	}

	private class BluetoothLowEnergyGattCallback extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				ClosePort();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{

			// look for a service that matches to the UUIDs we are looking for
			for (int i = 0; i < DeviceServices.length; i++)
			{

				UUID uuid = UUID.fromString(DeviceServices[i].ServiceUUID);
				BluetoothGattService service = gatt.getService(uuid);
				if (service != null)
				{
					m_gattService = service;

					// this service is found, set transmitter id
					// and continue with getting characteristics
					m_txChar = null;
					m_rxChar = null;
					m_modeChar = null;

					List<BluetoothGattCharacteristic> serviceCharacteristics = m_gattService.getCharacteristics();
					for (int ichar = 0; ichar < serviceCharacteristics.size(); ichar++)
					{
						BluetoothGattCharacteristic characteristic = serviceCharacteristics.get(ichar);
						String charUUID = characteristic.getUuid().toString();
						if (charUUID.equalsIgnoreCase(DeviceServices[i].TxCharUUID))
						{
							m_txChar = characteristic;
						} else if (charUUID.equalsIgnoreCase(DeviceServices[i].RxCharUUID))
						{
							m_rxChar = characteristic;
						} else if ((DeviceServices[i].ModeCharUUID != null) &&
								charUUID.equalsIgnoreCase(DeviceServices[i].ModeCharUUID))
						{
							m_modeChar = characteristic;
							byte[] modeBuffer = new byte[1];
							modeBuffer[0] = KIWI3_STREAM_MODE;
							m_modeChar.setValue(modeBuffer);
							// Written without response. With a mode characteristic, notification
							// setup waits for onCharacteristicWrite.
							m_modeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							if (!m_bluetoothGatt.writeCharacteristic(m_modeChar))
							{
								m_modeChar = null;
							}
						}
					}

					// found all relevant info?
					if ((m_txChar != null) && (m_rxChar != null) && ((m_modeChar != null) || (DeviceServices[i].ModeCharUUID == null)))
					{
						// Index into DeviceServices of the matched description.
						DeviceType = i;

						// if no mode channel can be found, assume that we're done
						if (DeviceServices[i].ModeCharUUID == null)
						{

							// initialize rx characteristic; the status stays WAIT until
							// onDescriptorWrite reports the result

							// Turn on notifications for the RX characteristic
							if (!m_bluetoothGatt.setCharacteristicNotification(m_rxChar, true))
							{
								m_connectionStatus = CONNECTION_STATUS_FAIL;
								return;
							}

							// Notifications reach onCharacteristicChanged only after the
							// configuration descriptor on the device is written. onDescriptorWrite
							// then sets the final status.
							BluetoothGattDescriptor descriptor = m_rxChar.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							if (!m_bluetoothGatt.writeDescriptor(descriptor))
							{

								// Set a flag so that we know the notifications aren't setup
								m_connectionStatus = CONNECTION_STATUS_FAIL;
							}
						}
						//else: it will be written once onCharacteristicWrite is received for the mode
						return;
					}
				}
			}

			// if this point is reached none of the BLE devices that are supported is connected
			m_connectionStatus = CONNECTION_STATUS_FAIL;
			ClosePort();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			if (descriptor.getUuid().equals(CLIENT_CHAR_CONFIG_UUID))
			{
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					m_connectionStatus = CONNECTION_STATUS_SUCCESS;
				} else
				{
					m_connectionStatus = CONNECTION_STATUS_FAIL;
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if (characteristic == m_modeChar)
			{
				// Only acted on while the attempt is still waiting, so a later mode write does not
				// repeat the notification setup.
				if ((status == BluetoothGatt.GATT_SUCCESS) && (m_connectionStatus == CONNECTION_STATUS_WAIT))
				{
					// should be the response to the mode change,
					// to ensure that this is not something else -> check for matching characteristic
					// is this what we were writing?
					if (characteristic == m_modeChar)
					{
						// BLE mode change went through, lets run with it...
						if (!m_bluetoothGatt.setCharacteristicNotification(m_rxChar, true))
						{
							m_connectionStatus = CONNECTION_STATUS_FAIL;
							return;
						}

						BluetoothGattDescriptor descriptor = m_rxChar.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if (!m_bluetoothGatt.writeDescriptor(descriptor))
						{
							m_connectionStatus = CONNECTION_STATUS_FAIL;
						}
					}
				}
			}

			// Checked separately from the mode branch, so a transmit write always clears the
			// pending flag.
			if (characteristic == m_txChar)
			{
				// No longer pending
				m_bWriteBufferPending = false;
				m_bWriteBufferResult = status;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			m_lock.lock();
			// Appends the whole notification payload in order. ReadBuffer drains from the front.
			for (int nByteToCopy = 0; nByteToCopy < characteristic.getValue().length; nByteToCopy++)
			{
				m_readBuffer.add(characteristic.getValue()[nByteToCopy]);
			}
			m_lock.unlock();
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
		}
	}

	public void LogString(String strToPrint)
	{
		if (LoggingEnabled)
		{
			System.out.println(strToPrint);
		}
	}
}
