/*
 * Tests of the parts that talk to outside servers and hardware: the Innova subscription screen
 * against local HTTP servers, the SDK login button, and the BluetoothLowEnergy port against
 * Robolectric's Bluetooth shadows. Each test starts from a reset Engine and a running
 * MainActivity, whose context supplies the Bluetooth adapter. The Innova tests wait for the
 * screen's own background work by polling the main looper. The BLE tests call the GATT callbacks
 * by hand, so that the connection, discovery and descriptor-write answers arrive in the order each
 * test chooses.
 */
package com.telnero.DashCommand;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.automatic.android.sdk.LoginButton;
import com.pelrino.quicklink.InnovaSubscriptionActivity;
import com.sun.net.httpserver.HttpServer;
import com.telnero.DashCommand.host.Engine;
import com.telnero.DashCommand.host.InnovaServer;
import com.zallevel.pdataport.BluetoothLowEnergy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutsidePartsTest
{
	/**
	 * The activity started before each test; the BLE helpers use it as their context and to reach
	 * the Bluetooth service.
	 */
	private MainActivity main;

	@Before
	public void startApp()
	{
		Engine.reset();
		main = Host.startApp();
	}

	/**
	 * Waits for the Innova client's answer: the page, or an error dialog.
	 */
	private static String subscriptionsPage(InnovaSubscriptionActivity screen) throws InterruptedException
	{
		// The loop stops at whichever comes first: page data loaded into the WebView, any dialog
		// shown, or 200 rounds of 20 ms, about four seconds. Idling the main looper each round
		// runs what the worker posted to the UI thread. A null return means no page was loaded, so
		// the error tests look at the dialog instead.
		ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webview));
		for (int i = 0; i < 200 && web.getLastLoadDataWithBaseURL() == null && ShadowDialog.getLatestDialog() == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return web.getLastLoadDataWithBaseURL() == null ? null : web.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void subscriptionsShowActiveBeforeInactiveRepairBeforeManagementWithASlotRowEach() throws Exception
	{
		// InnovaServer serves subscription data on a local port. Its url is stored as the setting
		// before the screen opens, so the screen's request goes to that server.
		InnovaServer innova = new InnovaServer();
		try
		{
			MainActivity.SetSettingCurrentValue("innova_server_url", innova.url());
			String page = subscriptionsPage(Host.open(InnovaSubscriptionActivity.class, null));
			// The page must list the active repair plan (with a start date) before the inactive
			// one (with an empty start date), and both before the management plan. Because
			// activeRepair must be positive and the others must come after it, all three must be
			// found.
			int activeRepair = page.indexOf("Start Date: 2025-02-01");
			int inactiveRepair = page.indexOf("Start Date: <br>");
			int management = page.indexOf("Vehicle Management Plan");
			assertTrue(activeRepair > 0 && activeRepair < inactiveRepair && inactiveRepair < management);
			// Rows are counted by splitting on "<tr><td>", since n rows give n+1 pieces. The
			// active repair plan shows three rows: slot 1 holds a vehicle and slot 3 is blank
			// (&nbsp;), so each slot gets a row whether it is used or not. The management plan
			// shows two rows.
			String activeRepairTable = page.substring(activeRepair, inactiveRepair);
			assertEquals(3, activeRepairTable.split("<tr><td>").length - 1);
			assertTrue(activeRepairTable.contains("<td>1</td><td>1FA6P8CF5F5300001</td><td>2015 Ford Mustang GT</td>"));
			assertTrue(activeRepairTable.contains("<td>3</td><td>&nbsp;</td>"));
			assertEquals(2, page.substring(management).split("<tr><td>").length - 1);
		}
		finally
		{
			innova.stop();
		}
	}

	@Test
	public void subscriptionErrorsShowTheBadResponseMessage() throws Exception
	{
		InnovaServer innova = new InnovaServer();
		// A second server, bound to port 0 so the system picks a free port, answers every path
		// with a plan that carries only a TypeName.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", exchange -> {
			byte[] reply = "[{\"TypeName\":\"Vehicle Repair Plan\"}]".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		bad.start();
		try
		{
			// The first bad case is a path that InnovaServer does not serve. Both bad answers must
			// produce the same invalid-response message.
			MainActivity.SetSettingCurrentValue("innova_server_url", innova.url() + "missing/");
			subscriptionsPage(Host.open(InnovaSubscriptionActivity.class, null));
			assertTrue(Host.message(ShadowDialog.getLatestDialog()).startsWith("The Innova server returned an invalid response."));

			// Clearing the shadow's dialog record lets the next wait stop on the new error dialog,
			// not on the one left over from the first case.
			ShadowDialog.reset();
			MainActivity.SetSettingCurrentValue("innova_server_url", "http://127.0.0.1:" + bad.getAddress().getPort() + "/");
			subscriptionsPage(Host.open(InnovaSubscriptionActivity.class, null));
			assertTrue(Host.message(ShadowDialog.getLatestDialog()).startsWith("The Innova server returned an invalid response."));
		}
		finally
		{
			innova.stop();
			bad.stop(0);
		}
	}

	@Test
	public void automaticLoginStartsTheSdkLoginAndLogsTheOutcome()
	{
		// Set-up alone logs one onLoginFailure under the PPE tag, and a click on the SDK's button
		// logs a second one, so the count goes from 1 to 2. The button is found by its class,
		// searching the decor view depth first.
		AutomaticLoginActivity login = Robolectric.buildActivity(AutomaticLoginActivity.class).setup().get();
		assertEquals(1, count("onLoginFailure"));
		LoginButton button = Host.find(login.getWindow().getDecorView(), LoginButton.class);
		button.performClick();
		assertEquals(2, count("onLoginFailure"));
	}

	private static int count(String message)
	{
		// Counts the log entries under the PPE tag whose message equals the given text exactly,
		// across everything logged so far in the test.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PPE"))
			n += item.msg.equals(message) ? 1 : 0;
		return n;
	}

	private BluetoothAdapter adapter()
	{
		// The adapter comes from the app's BluetoothManager and is switched on in the shadow,
		// because the device-list test shows that GetDeviceList finds nothing while it is off.
		BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	private static ScanResult advertising(BluetoothAdapter adapter, String address, String service)
	{
		// Builds a scan record with one advertising structure: a length byte of 17 (the type byte
		// plus 16 UUID bytes), the 128-bit service-UUID list type, then the UUID's low 64 bits
		// before its high 64 bits, as the little-endian order requires.
		UUID uuid = UUID.fromString(service);
		ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), -50, 0);
	}

	@Test
	public void bleDeviceListHoldsTheDevicesAdvertisingASupportedService() throws Exception
	{
		// Three devices advertise: ...:01 the KIWI3 service, ...:02 a service the library does not
		// look for, and ...:03 the generic service. The scan must run with three filters and keep
		// only ...:01 and ...:03.
		BluetoothAdapter adapter = adapter();
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		scanner.addScanResult(advertising(adapter, "00:11:22:33:44:01", BluetoothLowEnergy.KIWI3_SERVICE_UUID));
		scanner.addScanResult(advertising(adapter, "00:11:22:33:44:02", "0000180d-0000-1000-8000-00805f9b34fb"));
		scanner.addScanResult(advertising(adapter, "00:11:22:33:44:03", BluetoothLowEnergy.GENERIC_SERVICE_UUID));

		BluetoothDevice[] found = new BluetoothLowEnergy(main).GetDeviceList();
		assertEquals(3, scanner.getActiveScans().get(0).scanFilters().size());
		assertEquals(2, found.length);
		java.util.Set<String> addresses = new java.util.HashSet<String>();
		for (BluetoothDevice device : found)
			addresses.add(device.getAddress());
		assertTrue(addresses.contains("00:11:22:33:44:01") && addresses.contains("00:11:22:33:44:03"));

		// Once the adapter is off, a new instance must return an empty list rather than reuse the
		// earlier scan.
		shadowOf(adapter).setEnabled(false);
		assertEquals(0, new BluetoothLowEnergy(main).GetDeviceList().length);
	}

	private static BluetoothGattCharacteristic characteristic(String uuid, int properties)
	{
		// Every test characteristic gets both read and write permission, so the tx, rx and mode
		// characteristics differ only in their properties.
		return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
			BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	/**
	 * Opens the port to a device that offers the given service, as the engine does. With a list for
	 * held, the device's successful answers to descriptor writes wait there until run.
	 */
	private BluetoothGatt open(BluetoothLowEnergy ble, BluetoothGattService service, BluetoothGattCharacteristic rx,
		java.util.List<Runnable> held)
	{
		// OpenPort starts the connection through the device. Idling the main looper for 125 ms
		// runs work the port posted with a delay, after which the device's first GATT is the one
		// the port opened.
		BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:01");
		ble.OpenPort(device.getAddress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// Discovery will return the given service. allowCharacteristicNotification lets the port
		// turn notifications on for rx.
		shadowOf(gatt).addDiscoverableService(service);
		if (rx != null)
			shadowOf(gatt).allowCharacteristicNotification(rx);
		// The port's own callback is kept as stack. When held is given, a wrapper passes discovery
		// straight through but queues each descriptor-write answer, to be reported as success, so
		// the test decides when the device confirms notifications.
		BluetoothGattCallback stack = shadowOf(gatt).getGattCallback();
		if (held != null)
			shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
			{
				@Override
				public void onServicesDiscovered(BluetoothGatt g, int status)
				{
					stack.onServicesDiscovered(g, status);
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
				{
					held.add(() -> stack.onDescriptorWrite(g, descriptor, BluetoothGatt.GATT_SUCCESS));
				}
			});
		// The stack's connection report. Robolectric's own (notifyConnection) would also answer
		// ClosePort's disconnect at once, inside ClosePort, which the stack never does.
		stack.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Runs what the connection report posted to the main looper, so the port's follow-up steps
		// have happened before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
		return gatt;
	}

	@Test
	public void bleConnectsToAKiwiWritesItsModeAndMovesData() throws Exception
	{
		// A KIWI3 service is built with tx for writes, rx for notifications (carrying the client
		// configuration descriptor the port writes) and a mode characteristic written without
		// response.
		BluetoothGattService kiwi = new BluetoothGattService(UUID.fromString(BluetoothLowEnergy.KIWI3_SERVICE_UUID), 0);
		BluetoothGattCharacteristic tx = characteristic(BluetoothLowEnergy.KIWI3_TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
		BluetoothGattCharacteristic rx = characteristic(BluetoothLowEnergy.KIWI3_RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattCharacteristic mode = characteristic(BluetoothLowEnergy.KIWI3_MODE_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		rx.addDescriptor(new BluetoothGattDescriptor(BluetoothLowEnergy.CLIENT_CHAR_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		kiwi.addCharacteristic(tx);
		kiwi.addCharacteristic(rx);
		kiwi.addCharacteristic(mode);

		BluetoothLowEnergy ble = new BluetoothLowEnergy(main);
		BluetoothGatt gatt = open(ble, kiwi, rx, null);
		// Once connected, the port must have written KIWI3_STREAM_MODE to the mode characteristic
		// and the enable-notification value to rx's descriptor.
		assertTrue(ble.WaitForConnection());
		assertArrayEquals(new byte[] { BluetoothLowEnergy.KIWI3_STREAM_MODE }, mode.getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(BluetoothLowEnergy.CLIENT_CHAR_CONFIG_UUID).getValue());

		// The buffer holds 45 bytes valued 0 to 44. The latest write holds only 40 to 44, so the
		// buffer went out in more than one write, the last carrying five bytes.
		ByteBuffer out = ByteBuffer.allocate(45);
		for (int i = 0; i < 45; i++)
			out.put(i, (byte) i);
		assertTrue(ble.WriteBuffer(out, 45));
		assertArrayEquals(new byte[] { 40, 41, 42, 43, 44 }, shadowOf(gatt).getLatestWrittenBytes());

		// Acts as the device notifying three bytes. ReadBuffer, given room for 8, returns the 3
		// bytes that arrived, with '>' last.
		rx.setValue(new byte[] { 'O', 'K', '>' });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
		ByteBuffer in = ByteBuffer.allocate(8);
		assertEquals(3, ble.ReadBuffer(in, 8, 50));
		assertEquals('>', in.get(2));
	}

	@Test
	public void bleFailsTheConnectionForAnUnknownService()
	{
		// Only a service with none of the supported UUIDs is offered, so WaitForConnection must
		// report failure.
		BluetoothGattService other = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), 0);
		BluetoothLowEnergy ble = new BluetoothLowEnergy(main);
		open(ble, other, null, null);
		assertFalse(ble.WaitForConnection());
	}

	@Test
	public void bleWithoutAModeIsConnectedOnlyOnceTheDeviceTurnsNotificationsOn()
	{
		BluetoothGattService generic = new BluetoothGattService(UUID.fromString(BluetoothLowEnergy.GENERIC_SERVICE_UUID), 0);
		BluetoothGattCharacteristic rx = characteristic(BluetoothLowEnergy.GENERIC_RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		rx.addDescriptor(new BluetoothGattDescriptor(BluetoothLowEnergy.CLIENT_CHAR_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		generic.addCharacteristic(characteristic(BluetoothLowEnergy.GENERIC_TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
		generic.addCharacteristic(rx);

		BluetoothLowEnergy ble = new BluetoothLowEnergy(main);
		// The held list must catch exactly one descriptor write, the one that turns on rx
		// notifications. Until it runs the port is not connected, and running it with success
		// completes the connection.
		java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
		open(ble, generic, rx, held);
		assertEquals(1, held.size());
		assertFalse(ble.WaitForConnection());
		held.get(0).run();
		assertTrue(ble.WaitForConnection());
	}
}
