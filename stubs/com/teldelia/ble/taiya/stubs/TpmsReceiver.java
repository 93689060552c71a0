/*
 * Stand-in for the TPMS receiver, a Bluetooth LE device, on Robolectric's Bluetooth shadows. It is
 * not the app's code: it advertises the receiver's service FFE0, takes the app's connection, checks
 * every frame written to FFE1 with its own frame code and answers over FFE1's notifications.
 */
package com.teldelia.ble.taiya.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.teldelia.ble.taiya.utils.UtilsConfig;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TpmsReceiver {
    private static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final Map<Integer, String> sensors = new HashMap<>();
    private final List<String> frames = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable study;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback app;
    private boolean notifying;

    /** A sensor that the receiver hears at that wheel: 1 lf, 2 rf, 3 lr, 4 rr. */
    public void putSensor(int position, String id) {
        sensors.put(position, id);
    }

    /** The frames received, in order, as upper-case hex. */
    public List<String> getFrames() {
        return frames;
    }

    /** Makes this the receiver that the app's scan finds and connects to. */
    public void attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:FF:E0");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // Advertising data: the complete list of 16-bit service UUIDs, holding FFE0.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, 0x03, (byte) 0xE0, (byte) 0xFF});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        // Sits between the shadow and the app's callback to see what the app writes.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
                app.onCharacteristicWrite(gatt, c, status);
            }
        });
        handler.post(gatt::connect);
    }

    private void receive(byte[] frame) {
        StringBuilder hex = new StringBuilder();
        byte check = 0;
        for (byte b : frame) {
            hex.append(String.format("%02X", b));
            check ^= b;
        }
        frames.add(hex.toString());
        // With the check byte included, a good frame's xor is 0.
        if (frame.length < 4 || frame[0] != (byte) 0xFC || frame[1] != frame.length - 2 || check != 0) {
            return;
        }
        int position = frame[3];
        switch (frame[2]) {
            case 4: // set: keeps the ID and confirms with the same frame
                handler.post(() -> send(frame));
                break;
            case 6: // study: reports the ID of the sensor heard at that wheel three seconds later
                study = () -> {
                    String id = sensors.get(position);
                    if (id != null) {
                        byte[] answer = {(byte) 0xFC, 7, 6, (byte) position, 0, 0, 0, 0, 0};
                        System.arraycopy(UtilsConfig.chatOrders(id), 0, answer, 4, 4);
                        for (int i = 0; i < 8; i++) {
                            answer[8] ^= answer[i];
                        }
                        send(answer);
                    }
                };
                handler.postDelayed(study, 3000);
                break;
            case 7: // cancel study
                handler.removeCallbacks(study);
                break;
            default: // D5: alarm off, no answer
                break;
        }
    }

    /** Notifies the app of a frame, as the receiver does once the app has turned notifications on. */
    public void send(byte[] frame) {
        if (notifying) {
            characteristic.setValue(frame);
            app.onCharacteristicChanged(gatt, characteristic, frame);
        }
    }
}
