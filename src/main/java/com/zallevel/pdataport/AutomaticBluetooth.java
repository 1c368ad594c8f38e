/*
 * Connects to a vehicle adapter through the Automatic SDK's ELM streaming service and presents it
 * as an Android accessory dataport. GetDeviceList logs in, binds the SDK service and waits up to 4
 * seconds for the connected adapter's MAC, then returns bonded devices. OpenPort logs in and
 * starts an asynchronous ELM connection. Its callback stores the socket and sets the status that
 * WaitForConnection polls. Callers must get a true result from WaitForConnection before
 * WriteBuffer or ReadBuffer, because the socket is null until authentication. The static init flag
 * and the login-in-progress flag are shared by all instances.
 */
package com.zallevel.pdataport;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.RemoteException;

import com.automatic.android.sdk.Automatic;
import com.automatic.android.sdk.AutomaticLoginCallbacks;
import com.automatic.android.sdk.ELMSocket;
import com.automatic.android.sdk.LogLevel;
import com.automatic.android.sdk.SdkError;
import com.automatic.android.sdk.events.AutomaticCoreAppQueryListener;
import com.automatic.net.Scope;
import com.automatic.net.events.BaseEvent;
import com.automatic.net.events.ConnectedAdapterInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;

public class AutomaticBluetooth extends AndroidAccessoryDataport implements AutomaticLoginCallbacks
{
    /**
     * WAIT is set by OpenPort; SUCCESS and FAIL are set by the ELM callback or by OpenPortImpl
     * when no device is found.
     */
    public static final int CONNECTION_STATUS_SUCCESS = 0x01;
    public static final int CONNECTION_STATUS_FAIL = 0x02;
    public static final int CONNECTION_STATUS_WAIT = 0x03;

    static private boolean s_initialized = false;
    /**
     * Login callbacks clear this while LoginWithAutomatic spins on it, so it is volatile to make
     * the change visible to the loop.
     */
    static private volatile boolean s_isLoggingIn = false;

    private String m_deviceAddress = null;
    private BluetoothSocket m_bluetoothSocket = null;
    private Context m_context;
    /**
     * Written by the ELM callback and read repeatedly by WaitForConnection, hence volatile.
     */
    private volatile int m_connectionStatus;
    private int m_error = 0;
    /**
     * Filled in by the core-app query listener and polled by GetDeviceList; null means no
     * connected adapter has been reported.
     */
    private volatile String m_connectedAdapterMac = null;

    /**
     * Codes returned by GetErrorCode; m_error keeps the last one set and is never reset, so 0 only
     * means none has been recorded yet.
     */
    public static final int ERROR_INITIALIZATION_FAILED = 1;
    public static final int ERROR_NO_BLUETOOTH = 2;
    public static final int ERROR_BLUETOOTH_DISABLED = 3;
    public static final int DEVICE_NOT_PAIRED = 4;
    public static final int ELM_SOCKET_CALLBACK_FAILURE = 5;

    /**
     * Returns null and records ERROR_NO_BLUETOOTH when there is no manager, or
     * ERROR_BLUETOOTH_DISABLED when the adapter is missing or switched off.
     */
    private BluetoothAdapter GetBluetoothAdapter()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
        {
            m_error = ERROR_NO_BLUETOOTH;
            return null;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            m_error = ERROR_BLUETOOTH_DISABLED;
            return null;
        }

        return bluetoothAdapter;
    }

    /**
     * Initialize runs only while the static flag is false, so after one success later instances
     * skip it; a failure records an error but the object is still built.
     */
    public AutomaticBluetooth(Context _context)
    {
        m_context = _context;
        if (!s_initialized)
            s_initialized = Initialize();

        if (!s_initialized)
        {
            m_error = ERROR_INITIALIZATION_FAILED;
        }
    }

    /**
     * Returns false only for a null context; otherwise the SDK is set up with service binding, no
     * logging and no automatic login.
     */
    private boolean Initialize()
    {
        Scope[] scopes = {Scope.Public, Scope.Trips, Scope.VehicleEvents, Scope.VehicleProfile, Scope.UserProfile, Scope.Behavior, Scope.AdapterBasic};

        if (m_context == null)
        {
            return false;
        }

        Automatic.initialize(new Automatic.Builder(m_context)
                .addScopes(scopes)
                .useServiceBinding()
                .logLevel(LogLevel.None)
                .autoLogIn(false)
        );

        return true;
    }

    /**
     * Returns false right away if another login is in progress, without waiting for its outcome;
     * otherwise it busy-waits with no timeout until a login callback clears the flag.
     */
    private boolean LoginWithAutomatic()
    {
        if (! s_initialized)
        {
            return false;
        }
        else if (Automatic.get().isLoggedIn())
        {
            return true;
        }
        else if (s_isLoggingIn)
        {
            // We're already performing a login transaction, so return.
            return false;
        }

        s_isLoggingIn = true;
        // The listener is set first, so a result that comes at once is not missed.
        Automatic.get().setLoginCallbackListener(this);
        // The context must be an Activity here, or the cast throws ClassCastException.
        Automatic.get().loginWithAutomatic((Activity)m_context);

        while (s_isLoggingIn)
        {
            Thread.yield();
        }

        return Automatic.get().isLoggedIn();
    }

    private ELMSocket.ElmSocketCallback mElmSocketCallback = new ELMSocket.ElmSocketCallback() {
        @Override
        public void onSocketAuthenticated(ELMSocket elmSocket) {
            // The socket is stored before the volatile status write, so a reader that sees SUCCESS
            // also sees the socket.
            m_bluetoothSocket = elmSocket.getSocket();
            m_connectionStatus = CONNECTION_STATUS_SUCCESS;
        }

        @Override
        public void onDisconnected(SdkError sdkError) {

        }

        @Override
        public void onFailure(SdkError sdkError) {
            m_connectionStatus = CONNECTION_STATUS_FAIL;
            m_error = ELM_SOCKET_CALLBACK_FAILURE;
        }
    };

    /*
     * Login Callbacks
     */
    public void onLoginSuccess(){
        // Clearing the flag releases the spin loop in LoginWithAutomatic, whether the login
        // succeeded or failed.
        s_isLoggingIn = false;
    }
    public void onLoginFailure(SdkError sdkError) {
        s_isLoggingIn = false;
    }

    private AutomaticCoreAppQueryListener	mAutomaticCoreAppQueryListener = new AutomaticCoreAppQueryListener() {
        public void onResponse(BaseEvent event) {

            // Only a connected report with a non-empty MAC is kept; other events leave the field
            // unchanged.
            if (	event instanceof ConnectedAdapterInfo) {

                ConnectedAdapterInfo connectedAdapterInfo = (ConnectedAdapterInfo) event;
                if (connectedAdapterInfo.connected && connectedAdapterInfo.mac != null && !connectedAdapterInfo.mac.isEmpty()) {
                    m_connectedAdapterMac = connectedAdapterInfo.mac;
                }
            }

        }
    };

    @Override
    public BluetoothDevice[] GetDeviceList()
    {
        if (LoginWithAutomatic())
        {
            boolean queryNeeded = true;

            Automatic.get().bindService();
            long endTime = System.currentTimeMillis() + 4000;
            // Cleared so that a MAC from an earlier call cannot end this wait at once.
            m_connectedAdapterMac = null;

            while (System.currentTimeMillis() < endTime)
            {
                if (	m_connectedAdapterMac != null)
                    break;
                // The query is sent only once, after the service reports bound; the listener is
                // set before the query so the reply is caught.
                if (queryNeeded && Automatic.get().isServiceBound())
                {
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    queryNeeded = false;
                    Automatic.get().setAutomaticCoreAppQueryListener(mAutomaticCoreAppQueryListener);
                    try
                    {
                        Automatic.get().queryConnectedAdapterInfo();
                    }
                    catch (RemoteException e)
                    {
                        // A remote failure ends the wait early, and the list that follows then
                        // holds every bonded device.
                        break;
                    }
                }
                Thread.yield();
            }
        }

        // Runs even when login failed, so bonded devices are still listed; a missing or disabled
        // adapter gives an empty array.
        BluetoothAdapter bluetoothAdapter = GetBluetoothAdapter();
        if (	bluetoothAdapter == null)
            return new BluetoothDevice[0];

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        BluetoothDevice[] deviceArray = new BluetoothDevice[pairedDevices.size()];

        int index = 0;
        // If a bonded device matches the reported MAC, only that device is returned. For example,
        // with three bonded devices where the second matches, the first is stored and the result
        // is then replaced by a one-element array. If none match, all of them are returned.
        for (BluetoothDevice device : pairedDevices)
        {
            if (	m_connectedAdapterMac != null && m_connectedAdapterMac.equals(device.getAddress())) {
                deviceArray = new BluetoothDevice[] { device };
                break;
            }

            deviceArray[index] = device;
            index++;
        }

        return deviceArray;
    }

    @Override
    public String GetDisplayName() {
        return "Automatic Adapter";
    }

    @Override
    public void OpenPort(String deviceAddress)
    {
        // Set before login so that WaitForConnection cannot see a SUCCESS left over from an
        // earlier connection; if login fails, the status stays WAIT and WaitForConnection returns
        // false after 4 seconds.
        m_connectionStatus = CONNECTION_STATUS_WAIT;
        if (LoginWithAutomatic())
        {
            m_deviceAddress = deviceAddress;
            OpenPortImpl();
        }
    }

    private void OpenPortImpl()
    {
        BluetoothAdapter bluetoothAdapter = GetBluetoothAdapter();
        BluetoothDevice remoteDevice = null;
        if (bluetoothAdapter != null)
        {
            remoteDevice = bluetoothAdapter.getRemoteDevice(m_deviceAddress);
        }

        // A missing or disabled Bluetooth adapter also ends up here and is reported as
        // DEVICE_NOT_PAIRED.
        if (remoteDevice == null)
        {
            m_error = DEVICE_NOT_PAIRED;
            m_connectionStatus = CONNECTION_STATUS_FAIL;
        }
        else {

            String mac = remoteDevice.getAddress();
            // Returns before the link is ready; the outcome arrives later through
            // mElmSocketCallback.
            Automatic.get().connectElmStreaming(mac, mElmSocketCallback, true);
        }
    }

    @Override
    public boolean WriteBuffer(ByteBuffer _byteBuffer, int bytes)
    {
        // Copies by absolute index, so the buffer's position is unchanged; any exception during
        // the write returns false.
        byte[] tmp = new byte[bytes];
        for (int i = 0; i < bytes; ++i)
        {
            tmp[i] = _byteBuffer.get(i);
        }

        try
        {
            m_bluetoothSocket.getOutputStream().write(tmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public int ReadBuffer(ByteBuffer _byteBuffer, int bufferSize, int timeOutInMS)
    {
        int bytes = 0;
        byte[] buffer = new byte[bufferSize];
        long endTime = System.currentTimeMillis() + timeOutInMS;
        try
        {
            // Reads only what is available, until the buffer is full or the timeout passes. Each
            // pass recopies every byte received so far into _byteBuffer. For example, with
            // bufferSize 8, receiving 3 bytes and then 5 returns 8 before the timeout.
            while (System.currentTimeMillis() < endTime && bytes < bufferSize)
            {
                if (m_bluetoothSocket.getInputStream().available() != 0)
                {
                    bytes += m_bluetoothSocket.getInputStream().read(buffer, bytes, bufferSize - bytes);
                }
                for (int i = 0; i < bytes; ++i)
                {
                    _byteBuffer.put(i, buffer[i]);
                }
                Thread.yield();
            }
        }
        catch (IOException e)
        {
            // An IOException returns 0 and drops the count of bytes already read.
            return 0;
        }
        return bytes;
    }

    @Override
    public boolean WaitForConnection()
    {
        // Polls the status for up to 4 seconds; a status still at WAIT when time runs out gives
        // false.
        long endTime = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < endTime)
        {
            int errorStatus = m_connectionStatus;
            if (errorStatus == CONNECTION_STATUS_SUCCESS)
            {
                return true;
            }
            else if (errorStatus == CONNECTION_STATUS_FAIL)
            {
                return false;
            }

            Thread.yield();
        }

        return false;
    }

    @Override
    public int GetErrorCode()
    {
        return m_error;
    }

    @Override
    public void ClosePort()
    {
        // Disconnects and closes the socket only when the SDK reports ELM streaming connected;
        // otherwise nothing happens.
        if (s_initialized && Automatic.get().isElmStreamingConnected()) {
            Automatic.get().disconnectElm();
            try
            {
                m_bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
