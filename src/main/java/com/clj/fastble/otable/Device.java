/*
 * Sends a firmware image to one device over GATT, one packet at a time. connect opens the link and
 * starts service discovery, and the caller learns the services through onServicesDiscovered.
 * startOta then writes the first packet. Each onCharacteristicWrite for the write characteristic
 * counts that packet as acknowledged and sends the next, so only one packet is ever in flight. The
 * shared fields firmware, packets, acknowledged and updating drive both sendNext and
 * getOtaProgress, and every outcome reaches the caller through
 * DeviceStateCallback.onOtaStateChanged.
 */
package com.clj.fastble.otable;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.UUID;

/** A firmware update over a GATT link: packets of a 2-byte little-endian index and up to 16 firmware bytes. */
public class Device {

    public static final UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    /**
     * Firmware bytes per packet; with the 2-byte index, a packet is at most 18 bytes.
     */
    private static final int PACKET_DATA_SIZE = 16;

    /**
     * Values passed to onOtaStateChanged: FAILURE and SUCCESS end an update, and PROGRESS follows
     * each acknowledged packet.
     */
    public static final int STATE_FAILURE = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_PROGRESS = 2;

    /** The OTA service: this one until the caller sets the one that holds CHARACTERISTIC_UUID_WRITE. */
    public UUID SERVICE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");

    public interface DeviceStateCallback {
        void onConnected(Device device);

        void onDisconnected(Device device);

        void onServicesDiscovered(Device device, List<BluetoothGattService> services);

        void onOtaStateChanged(Device device, int state);
    }

    private final BluetoothDevice device;
    private DeviceStateCallback callback;
    private BluetoothGatt gatt;
    private byte[] firmware;
    /**
     * packets is the packet count of the firmware; acknowledged counts the packets the device
     * accepted and is also the index of the next one to send.
     */
    private int packets;
    private int acknowledged;
    /**
     * True from startOta until success or failure; while it is false, write answers are ignored.
     */
    private boolean updating;

    /** The update needs only the device, not what the scan saw. */
    public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
    }

    public void setDeviceStateCallback(DeviceStateCallback callback) {
        this.callback = callback;
    }

    public void connect(Context context) {
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Closing and clearing gatt makes a later sendNext fail at once instead of writing to a closed
     * link.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public void startOta(byte[] firmware) {
        this.firmware = firmware;
        // Rounds up: 18 bytes give (18 + 15) / 16 = 2 packets. Empty firmware gives 0, so sendNext
        // reports success at once. firmware must not be null.
        packets = (firmware.length + PACKET_DATA_SIZE - 1) / PACKET_DATA_SIZE;
        acknowledged = 0;
        updating = true;
        sendNext();
    }

    /** Percent of the firmware's packets that the device acknowledged. */
    public int getOtaProgress() {
        // Integer division rounds down: 1 of 3 packets gives 33.
        return packets == 0 ? 0 : acknowledged * 100 / packets;
    }

    private void sendNext() {
        if (acknowledged == packets) {
            updating = false;
            otaStateChanged(STATE_SUCCESS);
            return;
        }
        // Without a link, the service or the characteristic, the update fails before anything is
        // written, so SERVICE_UUID must name the right service before startOta.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID_WRITE);
        if (characteristic == null) {
            fail();
            return;
        }
        int offset = acknowledged * PACKET_DATA_SIZE;
        int length = Math.min(PACKET_DATA_SIZE, firmware.length - offset);
        byte[] packet = new byte[2 + length];
        // The index is sent in little-endian order; for example, packet 1 starts 01 00. Only its
        // low 16 bits are sent.
        packet[0] = (byte) acknowledged;
        packet[1] = (byte) (acknowledged >> 8);
        System.arraycopy(firmware, offset, packet, 2, length);
        characteristic.setValue(packet);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // A refused write ends the update, since no onCharacteristicWrite would come to send the
        // next packet.
        if (!gatt.writeCharacteristic(characteristic)) {
            fail();
        }
    }

    private void fail() {
        updating = false;
        otaStateChanged(STATE_FAILURE);
    }

    private void otaStateChanged(int state) {
        if (callback != null) {
            callback.onOtaStateChanged(this, state);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt answering, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (callback != null) {
                    callback.onConnected(Device.this);
                }
                // Discovery must finish before sendNext can find the OTA service.
                answering.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link lost mid-update reports failure first, then onDisconnected.
                if (updating) {
                    fail();
                }
                disconnect();
                if (callback != null) {
                    callback.onDisconnected(Device.this);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt answering, int status) {
            if (callback != null) {
                callback.onServicesDiscovered(Device.this, answering.getServices());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt answering, BluetoothGattCharacteristic characteristic, int status) {
            // Answers for other characteristics, or answers after the update ended, must not
            // advance the count.
            if (!updating || !CHARACTERISTIC_UUID_WRITE.equals(characteristic.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail();
                return;
            }
            acknowledged++;
            otaStateChanged(STATE_PROGRESS);
            sendNext();
        }
    };
}
