/*
 * Backs an Android list of BLE scan results. Each scan hit is passed to addDevice, which keeps
 * only the first report of a device. getView shows each device as a plain TextView with its name,
 * or its address when the device reports no name.
 */
package com.jaldator.robot.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The BLE devices found by a scan, each once.
 */
public class LeDeviceListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

    public LeDeviceListAdapter(Context context) {
        mContext = context;
    }

    public void addDevice(BluetoothDevice device) {
        // contains uses BluetoothDevice.equals, which compares addresses, so repeated scan reports
        // of one device add one row.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions; since devices are only ever appended, a device keeps its id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused only when it is a TextView; any other view is replaced by a
        // new one.
        TextView text = view instanceof TextView ? (TextView) view : new TextView(mContext);
        BluetoothDevice device = mLeDevices.get(i);
        text.setText(device.getName() != null ? device.getName() : device.getAddress());
        return text;
    }
}
