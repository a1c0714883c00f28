/* Stand-in for the Weex host (no registry here serves its SDK): only what BleToolsWXMosdule uses. */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** A native module that a Weex page calls; the host sets its page. */
public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;
}
