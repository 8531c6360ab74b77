package com.jaldator.robot.android.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the toy robot, a device that is not here. On Robolectric's Bluetooth shadows it is a
 * BLE device found by scans, accepts a GATT connection with one service (fff5 written to, fff4
 * notifying), keeps every value written to fff5 in order, and answers an action sequence as the
 * robot does: one notification per action, spaced like actions being carried out, then "end".
 */
public class Robot {

    public static final String NAME = "Cyber Robot";
    public static final String ADDRESS = "0C:B2:B7:10:20:30";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * How long the robot takes to carry out one action of a sequence.
     */
    public static final long ACTION_MS = 600;

    public final BluetoothDevice device;
    private final BluetoothLeScanner scanner;
    private final Set<ScanCallback> scansAnswered = new HashSet<>();
    private final List<byte[]> received = new ArrayList<>();
    private final LinkedList<Reply> replies = new LinkedList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private boolean connecting;
    private boolean notifying;
    private ByteArrayOutputStream sequence;
    private int sequenceLength;

    /**
     * A robot switched on near the phone: the phone's scans find it from now on.
     */
    public static Robot inRangeOf(Phone phone) {
        Robot robot = new Robot();
        phone.robot = robot;
        return robot;
    }

    private Robot() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            RobotGatt robotGatt = Shadow.extract(newGatt);
            robotGatt.robot = this;
            robotGatt.addDiscoverableService(service());
            connecting = true;
        });
        scanner = adapter.getBluetoothLeScanner();
    }

    private BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /**
     * Runs on the phone's main thread once a frame: advertises to each scan begun, completes a
     * connection asked for, and sends the replies that are due.
     */
    void tick() {
        Set<ScanCallback> scans = shadowOf(scanner).getScanCallbacks();
        scansAnswered.retainAll(scans);
        for (ScanCallback scan : scans) {
            if (scansAnswered.add(scan)) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
            }
        }
        if (connecting) {
            connecting = false;
            shadowOf(gatt).notifyConnection(ADDRESS);
        }
        long now = SystemClock.uptimeMillis();
        while (true) {
            byte[] reply;
            synchronized (this) {
                if (replies.isEmpty() || replies.getFirst().at > now) return;
                reply = replies.removeFirst().value;
            }
            if (notifying && shadowOf(gatt).isConnected()) {
                notify.setValue(reply);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        }
    }

    void descriptorWritten(BluetoothGattDescriptor descriptor) {
        if (descriptor.getUuid().equals(CLIENT_CONFIG) && descriptor.getCharacteristic().getUuid().equals(NOTIFY)) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * A value written to a characteristic: fff5 values are kept; sequence packets (0x33 0x34 and
     * 18 bytes, the first byte of a sequence its length) are gathered until the sequence is whole.
     */
    synchronized void written(BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getUuid().equals(WRITE)) return;
        byte[] value = characteristic.getValue().clone();
        received.add(value);
        if (value.length != 20 || value[0] != 0x33 || value[1] != 0x34) return;
        if (sequence == null) {
            if (value[2] == 0) return;
            sequence = new ByteArrayOutputStream();
            sequenceLength = (value[2] & 0xff) + 1;
        }
        sequence.write(value, 2, Math.min(18, sequenceLength - sequence.size()));
        if (sequence.size() == sequenceLength) {
            carryOut(sequence.toByteArray());
            sequence = null;
        }
    }

    /**
     * Schedules one reply per action of the sequence (bytes after the length; 0x34 separates LED
     * entries and is no action) as each one ends, then "end".
     */
    private void carryOut(byte[] cmd) {
        long at = SystemClock.uptimeMillis();
        for (int i = 1; i < cmd.length; i++) {
            if (cmd[i] == 0x34) continue;
            at += ACTION_MS;
            replies.add(new Reply(at, String.valueOf(cmd[i]).getBytes(StandardCharsets.US_ASCII)));
        }
        replies.add(new Reply(at + 50, "end".getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * A notification due at an uptime.
     */
    private record Reply(long at, byte[] value) {
    }

    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /**
     * The values written to fff5, as text.
     */
    public synchronized List<String> receivedText() {
        List<String> text = new ArrayList<>();
        for (byte[] value : received) {
            text.add(new String(value, StandardCharsets.ISO_8859_1));
        }
        return text;
    }

    /**
     * The robot drops the connection by itself (switched off, out of range) with the given GATT
     * status, as the phone's Bluetooth stack reports it.
     */
    public void dropConnection(int status) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }
}
