/* Replaces the com.clj.fastble BLE library, which no registry here serves: only what BleToolsWXMosdule calls. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** Packet current of total (counted from 1) is written; justWrite holds its bytes. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
