/* Replaces the com.clj.fastble BLE library, which no registry here serves: only what BleToolsWXMosdule calls. */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Each advertisement heard that the scan rule lets through. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Each device, the first time it is heard. */
    public abstract void onScanning(BleDevice bleDevice);

    /** The scan stopped; these are the devices it found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
