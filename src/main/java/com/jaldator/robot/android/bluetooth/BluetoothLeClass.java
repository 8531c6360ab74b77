/*
 * Wraps one Android GATT client connection. initialize fetches the adapter from the system
 * BluetoothManager, and connect opens a connection by address. The single callback object forwards
 * connection, service discovery, read and notification events to whichever listeners are set at
 * that moment. The read, write and notification methods act only while a GATT is open, between
 * connect and the close that follows a disconnect, and do nothing otherwise. Listeners are called
 * on the thread Android delivers GATT callbacks on.
 */
package com.jaldator.robot.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * One GATT connection to a BLE device, reporting its events to the listeners set on it.
 */
public class BluetoothLeClass {

    private final static String TAG = "BluetoothLeClass";

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    /**
     * status is the GATT status Android passes with the state change; when this runs, the GATT has
     * already been closed.
     */
    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt, int status, int newState);
    }

    /**
     * Called only after a successful discovery; a failed discovery reports nothing.
     */
    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        /**
         * The result of readCharacteristic, with Android's status passed on unchecked.
         */
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        /**
         * A value the device sent: a notification of a characteristic.
         */
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The open connection, or null before connect and after close; every read and write method
     * checks it first.
     */
    private BluetoothGatt mBluetoothGatt;

    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;

    public BluetoothLeClass(Context context) {
        mContext = context;
    }

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    /**
     * One callback serves every connection this object opens. It reads the listener fields at each
     * event, so a listener set or replaced later takes effect from the next event on.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnect(gatt);
                }
                // Discovery starts as soon as the link is up, after the connect listener has run;
                // the logged value only says whether the request was accepted, and its result
                // arrives in onServicesDiscovered.
                Log.i(TAG, "Connected; discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing first releases the GATT even when no listener is set, and clears
                // mBluetoothGatt, so later reads and writes are no-ops until the next connect.
                close();
                if (mOnDisconnectListener != null) {
                    mOnDisconnectListener.onDisconnect(gatt, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mOnDataAvailableListener != null) {
                // A notification from the device reaches the listener through its
                // onCharacteristicWrite method; completed writes are not reported to any listener.
                mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
            }
        }
    };

    /**
     * Returns false when the system has no Bluetooth service or no adapter; connect refuses to run
     * until this has returned true.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Any earlier connection is closed first, so at most one GATT is open per object. With
     * autoConnect false, Android tries to connect at once. A true result only means the attempt
     * started; the outcome arrives in onConnectionStateChange. An address that is not a valid
     * Bluetooth address makes getRemoteDevice throw IllegalArgumentException.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Asks the device to disconnect but keeps the GATT; it is closed when the disconnected state
     * arrives in the callback.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Once the field is cleared, further calls do nothing until connect opens a new GATT.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Like the write methods below, this ignores the boolean Android returns, so a request Android
     * rejects (for example while another GATT operation is pending) goes unnoticed by the caller.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Only switches local delivery of notifications; the device side is switched by writing its
     * descriptor with writeDescriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    /**
     * Returns null when no connection is open; otherwise the services found so far, which stay
     * empty until discovery has completed.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }
}
