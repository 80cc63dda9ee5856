// Replacement of the Bluetooth SPP library, which no registry serves here, written from its callers:
// a serial-port (RFCOMM) link to one device over android.bluetooth, in lines ended by CR LF.
// Listeners are called on the main thread.
package app.akexorcist.bluetotohspp.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothSPP {
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnDataReceivedListener mDataReceivedListener = null;
    private BluetoothConnectionListener mBluetoothConnectionListener = null;
    private boolean mServiceAvailable = false;
    private volatile int mState = BluetoothState.STATE_NONE;
    private BluetoothSocket mSocket = null;
    private String mDeviceName = null;

    public BluetoothSPP(Context context) {
        mContext = context;
    }

    public boolean isBluetoothAvailable() {
        return mBluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /** Asks the user to turn Bluetooth on; the answer comes with BluetoothState.REQUEST_ENABLE_BT. */
    public void enable() {
        ((Activity) mContext).startActivityForResult(
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BluetoothState.REQUEST_ENABLE_BT);
    }

    public boolean isServiceAvailable() {
        return mServiceAvailable;
    }

    public void setupService() {
        mServiceAvailable = isBluetoothAvailable();
    }

    /**
     * isAndroid is ignored and no server socket is opened, so LISTEN only names the state; the
     * library's startService starts listening for incoming links, with a UUID chosen by isAndroid.
     */
    public void startService(boolean isAndroid) {
        if (mServiceAvailable && mState == BluetoothState.STATE_NONE)
            mState = BluetoothState.STATE_LISTEN;
    }

    public void stopService() {
        disconnect();
        mState = BluetoothState.STATE_NONE;
        mServiceAvailable = false;
    }

    public int getServiceState() {
        return mState;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        mBluetoothConnectionListener = listener;
    }

    public String[] getPairedDeviceName() {
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
            names.add(device.getName());
        return names.toArray(new String[0]);
    }

    public String[] getPairedDeviceAddress() {
        List<String> addresses = new ArrayList<>();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
            addresses.add(device.getAddress());
        return addresses.toArray(new String[0]);
    }

    public String getConnectedDeviceName() {
        return mDeviceName;
    }

    /** Connects to the device that DeviceList returned. */
    public void connect(Intent data) {
        connect(data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS));
    }

    public synchronized void connect(String address) {
        disconnect();
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mState = BluetoothState.STATE_CONNECTING;
        new Thread(new Runnable() {
            public void run() {
                BluetoothSocket socket;
                try {
                    // Always the standard serial-port UUID, whereas the library chooses between
                    // its Android and other-device UUIDs by the isAndroid flag.
                    socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
                    socket.connect();
                } catch (IOException e) {
                    mState = BluetoothState.STATE_LISTEN;
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mBluetoothConnectionListener != null)
                                mBluetoothConnectionListener.onDeviceConnectionFailed();
                        }
                    });
                    return;
                }
                connected(socket, device);
            }
        }).start();
    }

    private void connected(final BluetoothSocket socket, final BluetoothDevice device) {
        synchronized (this) {
            mSocket = socket;
            mDeviceName = device.getName();
            mState = BluetoothState.STATE_CONNECTED;
        }
        mHandler.post(new Runnable() {
            public void run() {
                if (mBluetoothConnectionListener != null)
                    mBluetoothConnectionListener.onDeviceConnected(device.getName(), device.getAddress());
            }
        });
        try {
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = input.read()) != -1) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                byte[] data = line.toByteArray();
                line.reset();
                int length = data.length > 0 && data[data.length - 1] == '\r' ? data.length - 1 : data.length;
                final byte[] received = new byte[length];
                System.arraycopy(data, 0, received, 0, length);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mDataReceivedListener != null)
                            mDataReceivedListener.onDataReceived(received, new String(received));
                    }
                });
            }
        } catch (IOException e) {
            // the link is gone
        }
        closed(socket);
    }

    /** Ends the link once, whoever notices first: the reader or disconnect(). */
    private synchronized void closed(BluetoothSocket socket) {
        if (socket == null || socket != mSocket)
            return;
        mSocket = null;
        mDeviceName = null;
        mState = mServiceAvailable ? BluetoothState.STATE_LISTEN : BluetoothState.STATE_NONE;
        try {
            socket.getOutputStream().close();
            socket.close();
        } catch (IOException e) {
        }
        mHandler.post(new Runnable() {
            public void run() {
                if (mBluetoothConnectionListener != null)
                    mBluetoothConnectionListener.onDeviceDisconnected();
            }
        });
    }

    public void disconnect() {
        closed(mSocket);
    }

    public void send(String data, boolean CRLF) {
        BluetoothSocket socket = mSocket;
        if (mState != BluetoothState.STATE_CONNECTED || socket == null)
            return;
        try {
            socket.getOutputStream().write((CRLF ? data + "\r\n" : data).getBytes());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            closed(socket);
        }
    }
}
