/*
 * Turns a GATT descriptor's permission bit mask into a space-separated list of the names of the
 * flags it contains.
 */
package com.jaldator.robot.android.bluetooth;

import android.bluetooth.BluetoothGattDescriptor;

public class Utils {

    /**
     * The names of the permission flags set in a GATT descriptor's permissions.
     */
    public static String getDescPermission(int permission) {
        // Each flag is tested on its own, so a mask with several bits lists each of them:
        // PERMISSION_READ | PERMISSION_WRITE gives "READ WRITE". Bits outside these flags are
        // ignored, and a mask of 0 gives an empty string.
        StringBuilder names = new StringBuilder();
        if ((permission & BluetoothGattDescriptor.PERMISSION_READ) != 0) names.append("READ ");
        if ((permission & BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED) != 0) names.append("READ_ENCRYPTED ");
        if ((permission & BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM) != 0) names.append("READ_ENCRYPTED_MITM ");
        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE) != 0) names.append("WRITE ");
        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED) != 0) names.append("WRITE_ENCRYPTED ");
        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) names.append("WRITE_ENCRYPTED_MITM ");
        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED) != 0) names.append("WRITE_SIGNED ");
        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM) != 0) names.append("WRITE_SIGNED_MITM ");
        // trim drops the space left after the last name.
        return names.toString().trim();
    }
}
