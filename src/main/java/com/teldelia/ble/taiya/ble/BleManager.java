package com.teldelia.ble.taiya.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.teldelia.ble.taiya.provider.DevicesProvider;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Queue;
import java.util.UUID;

/**
 * The app's one Bluetooth LE link to the TPMS receiver: finds it by its service, connects, writes
 * frames one at a time and reads the IDs that the receiver reports.
 */
public class BleManager {
    private static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final Queue<byte[]> frames = new ArrayDeque<>();
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private boolean writing;

    public BleManager(Context context) {
        this.context = context;
    }

    /** Scans for the receiver and connects to the first one found; nothing while already under way. */
    public void connect() {
        if (scanner != null || gatt != null) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = manager.getAdapter().getBluetoothLeScanner();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    /** Frames go out in the order written; those written before the link is ready wait for it. */
    public synchronized void write(byte[] frame) {
        frames.add(frame);
        writeNext(gatt);
    }

    private synchronized void writeNext(BluetoothGatt gatt) {
        if (characteristic == null || writing || frames.isEmpty()) {
            return;
        }
        writing = true;
        characteristic.setValue(frames.poll());
        if (!gatt.writeCharacteristic(characteristic)) {
            writing = false;
        }
    }

    /**
     * A frame counts when its header is FC, its length byte is the count of the bytes after it and
     * its last byte is the xor of those before. Order 4 (set) or 6 (study) with a position 1..4 and
     * four ID bytes reports the ID the receiver holds for that wheel.
     */
    private void read(byte[] frame) {
        byte check = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        if (frame.length != 9 || frame[0] != (byte) 0xFC || frame[1] != 7 || frame[8] != check
                || (frame[2] != 4 && frame[2] != 6) || frame[3] < 1 || frame[3] > 4) {
            return;
        }
        String id = String.format("%02X%02X%02X%02X", frame[4], frame[5], frame[6], frame[7]);
        ContentValues values = new ContentValues();
        values.put("id" + frame[3], id);
        context.getContentResolver().update(DevicesProvider.DevicesColumns.CONTENT_URI, values, null, null);
        if (frame[2] == 6) {
            context.sendBroadcast(new Intent("com.teldelia.ble.taiya.studysuccess").putExtra("id", id));
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanner == null) {
                return;
            }
            scanner.stopScan(this);
            scanner = null;
            gatt = result.getDevice().connectGatt(context, false, gattCallback);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic found = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
            gatt.setCharacteristicNotification(found, true);
            BluetoothGattDescriptor descriptor = found.getDescriptor(CLIENT_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            characteristic = descriptor.getCharacteristic();
            writeNext(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            synchronized (BleManager.this) {
                writing = false;
                writeNext(gatt);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            read(c.getValue());
        }
    };
}
