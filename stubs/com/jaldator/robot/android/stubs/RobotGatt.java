package com.jaldator.robot.android.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The robot's end of a GATT connection: Robolectric's GATT, passing each value written to the
 * {@link Robot} stand-in connected.
 */
@Implements(BluetoothGatt.class)
public class RobotGatt extends ShadowBluetoothGatt {

    Robot robot;

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Hands the value straight to the Robot, whereas Android's BluetoothGatt sends the write
        // to the remote device.
        if (robot != null) {
            robot.written(characteristic);
        }
        return super.writeCharacteristic(characteristic);
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (robot != null) {
            robot.descriptorWritten(descriptor);
        }
        return super.writeDescriptor(descriptor);
    }
}
