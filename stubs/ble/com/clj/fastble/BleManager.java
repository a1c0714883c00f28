/* Replaces the com.clj.fastble BLE library, which no registry here serves: only what BleToolsWXMosdule calls,
 * doing the work through android.bluetooth. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class BleManager {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private Application context;
    private boolean enableLog;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only stores the application; the library's init also gets the Bluetooth manager and adapter.
     */
    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    /** A link that fails is tried again count times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /** How long a read, write or notify set-up waits for the device's answer. */
    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    private void log(String message) {
        if (enableLog) {
            Log.i("FastBle", message);
        }
    }

    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null || scan != null) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        UUID[] uuids = scanRuleConfig.getServiceUuids();
        for (int i = 0; uuids != null && i < uuids.length; i++) {
            if (uuids[i] != null) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids[i])).build());
            }
        }
        scan = new Scan(scanner, callback);
        callback.onScanStarted(true);
        scanner.startScan(filters.isEmpty() ? null : filters, new ScanSettings.Builder().build(), scan);
        if (scanRuleConfig.getScanTimeOut() > 0) {
            handler.postDelayed(scan, scanRuleConfig.getScanTimeOut());
        }
    }

    /** Stops the scan, which reports the devices it found. */
    public void cancelScan() {
        Scan stopped = scan;
        if (stopped == null) {
            return;
        }
        scan = null;
        handler.removeCallbacks(stopped);
        stopped.scanner.stopScan(stopped);
        stopped.callback.onScanFinished(new ArrayList<>(stopped.found.values()));
    }

    /**
     * This stub does not check whether Bluetooth is on; the library answers onConnectFail at once
     * when Bluetooth is disabled.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        if (bleDevice == null || bleDevice.getDevice() == null) {
            callback.onConnectFail(bleDevice, new BleException("Not Found Device Exception Occurred!"));
            return;
        }
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getKey(), link);
        callback.onStartConnect();
        link.connect();
    }

    public boolean isConnected(BleDevice bleDevice) {
        return link(bleDevice) != null;
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = link(bleDevice);
        if (link != null) {
            link.activeDisconnect = true;
            link.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.bleDevice);
        }
    }

    /** Forgets the device's notify callbacks. */
    public void clearCharacterCallback(BleDevice bleDevice) {
        // Clears only the notify callbacks; the library's version also drops the device's
        // indicate, write and read callbacks.
        Link link = link(bleDevice);
        if (link != null) {
            link.notifyCallbacks.clear();
        }
    }

    /** Stops the scan and closes every link; nothing more is reported. */
    public void destroy() {
        cancelScan();
        for (Link link : links.values()) {
            link.close();
        }
        links.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(link, uuid_service, uuid_notify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("no characteristic to notify"));
            return;
        }
        link.notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        link.send(link.notifying, characteristic.getUuid(), callback, () -> link.gatt.writeDescriptor(descriptor),
                callback::onNotifyFailure);
    }

    /** Writes the data in packets of 20 bytes, each after the device acknowledged the one before. */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(link, uuid_service, uuid_write);
        if (data == null || data.length == 0 || characteristic == null) {
            callback.onWriteFailure(new BleException("no data or no characteristic"));
            return;
        }
        link.writeNext(characteristic, new Write(data, callback));
    }

    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, BleReadCallback callback) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(link, uuid_service, uuid_read);
        if (characteristic == null) {
            callback.onReadFailure(new BleException("no characteristic to read"));
            return;
        }
        link.send(link.reads, characteristic.getUuid(), callback, () -> link.gatt.readCharacteristic(characteristic),
                callback::onReadFailure);
    }

    /** The device's link, when it is up. */
    private Link link(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getKey());
        return link != null && link.connected ? link : null;
    }

    private static BluetoothGattCharacteristic characteristic(Link link, String uuid_service, String uuid_characteristic) {
        if (link == null) {
            return null;
        }
        for (BluetoothGattService service : link.gatt.getServices()) {
            if (service.getUuid().toString().equalsIgnoreCase(uuid_service)) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().toString().equalsIgnoreCase(uuid_characteristic)) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }

    private static BleException gattException(int status) {
        return new BleException("Gatt Exception Occurred! status " + status);
    }

    /** A scan under way; it stops itself when the scan rule's time-out runs out. */
    private class Scan extends ScanCallback implements Runnable {

        final BluetoothLeScanner scanner;
        final BleScanCallback callback;
        final Map<String, BleDevice> found = new LinkedHashMap<>();

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
            if (!scanRuleConfig.accepts(bleDevice.getName(), bleDevice.getDevice().getAddress())) {
                return;
            }
            callback.onLeScan(bleDevice);
            if (found.put(bleDevice.getKey(), bleDevice) == null) {
                callback.onScanning(bleDevice);
            }
        }

        @Override
        public void run() {
            cancelScan();
        }
    }

    /** Data being written packet by packet. */
    private static class Write {

        final byte[] data;
        final BleWriteCallback callback;
        int sent;

        Write(byte[] data, BleWriteCallback callback) {
            this.data = data;
            this.callback = callback;
        }
    }

    /** One device's GATT link and the operations waiting on it; its answers come on the main looper. */
    private class Link extends BluetoothGattCallback implements Runnable {

        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, BleNotifyCallback> notifying = new HashMap<>();
        final Map<UUID, BleReadCallback> reads = new HashMap<>();
        final Map<UUID, Write> writes = new HashMap<>();
        BluetoothGatt gatt;
        int retries = reConnectCount;
        boolean connected;
        boolean activeDisconnect;

        Link(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void connect() {
            gatt = bleDevice.getDevice().connectGatt(context, scanRuleConfig.isAutoConnect(), this,
                    BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
            handler.postDelayed(this, connectOverTime);
        }

        void close() {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        /** Whether an answer comes from this link as it is now, not closed or replaced. */
        boolean current(BluetoothGatt answering) {
            return links.get(bleDevice.getKey()) == this && answering == gatt;
        }

        /** The connect over-time ran out. */
        @Override
        public void run() {
            close();
            fail(new BleException("Timeout Exception Occurred!"));
        }

        void fail(BleException exception) {
            links.remove(bleDevice.getKey());
            log("connect failed: " + exception.getMessage());
            callback.onConnectFail(bleDevice, exception);
        }

        /** The link could not be made: it is closed and tried again after the interval while retries are left. */
        void lost(int status) {
            close();
            handler.removeCallbacks(this);
            if (retries-- > 0) {
                handler.postDelayed(this::connect, reConnectInterval);
            } else {
                fail(gattException(status));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt answering, int status, int newState) {
            if (!current(answering)) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                answering.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!connected) {
                    lost(status);
                    return;
                }
                close();
                links.remove(bleDevice.getKey());
                log("disconnected, status " + status);
                callback.onDisConnected(activeDisconnect, bleDevice, answering, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt answering, int status) {
            if (!current(answering)) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lost(status);
                return;
            }
            handler.removeCallbacks(this);
            connected = true;
            callback.onConnectSuccess(bleDevice, answering, status);
        }

        /** Sends a request; fails when it is refused or no answer comes within the operate time-out. */
        <T> void send(Map<UUID, T> waiting, UUID uuid, T operation, BooleanSupplier request, Consumer<BleException> failure) {
            waiting.put(uuid, operation);
            handler.postAtTime(() -> {
                if (waiting.remove(uuid, operation)) {
                    failure.accept(new BleException("Timeout Exception Occurred!"));
                }
            }, operation, SystemClock.uptimeMillis() + operateTimeout);
            if (!request.getAsBoolean() && answer(waiting, uuid) == operation) {
                failure.accept(new BleException("the request is refused"));
            }
        }

        /** The operation that waited for this answer, or null; it waits no more. */
        <T> T answer(Map<UUID, T> waiting, UUID uuid) {
            T operation = waiting.remove(uuid);
            if (operation != null) {
                handler.removeCallbacksAndMessages(operation);
            }
            return operation;
        }

        void writeNext(BluetoothGattCharacteristic characteristic, Write write) {
            characteristic.setValue(Arrays.copyOfRange(write.data, write.sent, Math.min(write.data.length, write.sent + PACKET_SIZE)));
            send(writes, characteristic.getUuid(), write, () -> gatt.writeCharacteristic(characteristic), write.callback::onWriteFailure);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt answering, BluetoothGattCharacteristic characteristic, int status) {
            Write write = answer(writes, characteristic.getUuid());
            if (write == null || !current(answering)) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                write.callback.onWriteFailure(gattException(status));
                return;
            }
            byte[] justWrite = characteristic.getValue();
            write.sent += justWrite.length;
            int total = (write.data.length + PACKET_SIZE - 1) / PACKET_SIZE;
            write.callback.onWriteSuccess((write.sent + PACKET_SIZE - 1) / PACKET_SIZE, total, justWrite);
            if (write.sent < write.data.length) {
                writeNext(characteristic, write);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt answering, BluetoothGattCharacteristic characteristic, int status) {
            BleReadCallback read = answer(reads, characteristic.getUuid());
            if (read == null || !current(answering)) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                read.onReadSuccess(characteristic.getValue());
            } else {
                read.onReadFailure(gattException(status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt answering, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = answer(notifying, descriptor.getCharacteristic().getUuid());
            if (notify == null || !current(answering)) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notify.onNotifySuccess();
            } else {
                notify.onNotifyFailure(gattException(status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt answering, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback notify = notifyCallbacks.get(characteristic.getUuid());
            if (notify != null && current(answering)) {
                notify.onCharacteristicChanged(characteristic.getValue());
            }
        }
    }
}
