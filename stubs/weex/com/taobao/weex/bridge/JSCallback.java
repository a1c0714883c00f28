/* Stand-in for the Weex host (no registry here serves its SDK): only what BleToolsWXMosdule uses. */
package com.taobao.weex.bridge;

/** Hands a module's answer back to the page's JavaScript. */
public interface JSCallback {
    /**
     * Weex's JSCallback also has invokeAndKeepAlive, which is missing here.
     */
    void invoke(Object data);
}
