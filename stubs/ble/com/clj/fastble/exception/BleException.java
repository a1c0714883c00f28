/* Replaces the com.clj.fastble BLE library, which no registry here serves: only what BleToolsWXMosdule calls. */
package com.clj.fastble.exception;

/** What failed. */
public class BleException extends Exception {

    /**
     * Only a message here; FastBle's BleException carries a code and a description.
     */
    public BleException(String message) {
        super(message);
    }
}
