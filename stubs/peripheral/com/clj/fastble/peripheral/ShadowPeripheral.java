/* Stand-in for the BLE devices (a device is not rebuilt): a Robolectric shadow named in robolectric.properties.
 * Robolectric's GATT shadow acknowledges writes; this one posts each answer on the main looper and prints writes. */
package com.clj.fastble.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.otable.Device;
import com.clj.fastble.utils.HexUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPeripheral extends ShadowBluetoothDevice {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid("2902");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String model;
    private String revision;

    /** The peripheral comes into range: a scan hears it from now on. */
    public static void add(String address, String name, String model, String revision) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowPeripheral peripheral = Shadow.extract(device);
        peripheral.setName(name);
        peripheral.model = model;
        peripheral.revision = revision;
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // Every device is heard at a fixed RSSI of -60 with no advertisement bytes, whereas a real
        // scan reports the measured strength and the advertised data.
        scanner.addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** The peripheral sends these bytes on each characteristic whose notifications are on. */
    public static void notify(String address, byte[] value) {
        ShadowPeripheral peripheral = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        // Every characteristic whose notifications are on gets the same bytes at once, unlike a
        // real peripheral, which notifies one characteristic at a time.
        for (BluetoothGatt gatt : peripheral.getBluetoothGatts()) {
            BluetoothGattCallback callback = ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (config != null && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        characteristic.setValue(value);
                        callback.onCharacteristicChanged(gatt, characteristic);
                    }
                }
            }
        }
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return link(super.connectGatt(context, autoConnect, callback));
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                        int transport, int phy, Handler handler) {
        return link(super.connectGatt(context, autoConnect, callback, transport, phy, handler));
    }

    private BluetoothGatt link(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new Answers(callback));
        MAIN.post(() -> {
            if (model == null) {
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            // Every added device offers the same fixed services and characteristics, with model
            // and revision as the values of two readable ones, whereas a real device offers its
            // own table.
            BluetoothGattService service = service(shadow, uuid("fff0"));
            characteristic(shadow, service, uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            characteristic(shadow, service, uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            service = service(shadow, uuid("180a"));
            characteristic(shadow, service, uuid("2a24"), BluetoothGattCharacteristic.PROPERTY_READ, model);
            characteristic(shadow, service, uuid("2a28"), BluetoothGattCharacteristic.PROPERTY_READ, revision);
            service = service(shadow, uuid("180d"));
            characteristic(shadow, service, uuid("2a37"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            service = service(shadow, UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912"));
            characteristic(shadow, service, Device.CHARACTERISTIC_UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
            shadow.notifyConnection(gatt.getDevice().getAddress());
        });
        return gatt;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadow.addDiscoverableService(service);
        return service;
    }

    private static void characteristic(ShadowBluetoothGatt shadow, BluetoothGattService service, UUID uuid, int properties, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(characteristic);
        }
        if (value != null) {
            characteristic.setValue(value);
        }
        service.addCharacteristic(characteristic);
    }

    /** Hands the GATT shadow's answers to the app's callback later, on the main looper. */
    private static class Answers extends BluetoothGattCallback {

        private final BluetoothGattCallback app;

        Answers(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Answers reach the app on the main looper, whereas Android calls
            // BluetoothGattCallback on a binder thread unless connectGatt was given a Handler.
            MAIN.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            MAIN.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MAIN.post(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each write is also printed to standard output, which Android does not do.
            System.out.println(gatt.getDevice().getAddress() + " " + characteristic.getUuid() + " <- "
                    + HexUtil.formatHexString(characteristic.getValue(), false));
            MAIN.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MAIN.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            MAIN.post(() -> app.onCharacteristicChanged(gatt, characteristic));
        }
    }
}
