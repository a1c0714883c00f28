/* Replaces the com.clj.fastble BLE library, which no registry here serves: only what BleToolsWXMosdule calls. */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A device that a scan heard. */
public class BleDevice {

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    /** Tells devices apart: the address. */
    public String getKey() {
        // Only the address here, while FastBle's key joins the name and the address.
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
