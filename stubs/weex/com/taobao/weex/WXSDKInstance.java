/* Stand-in for the Weex host (no registry here serves its SDK): only what BleToolsWXMosdule uses. */
package com.taobao.weex;

import android.content.Context;

/** The Weex page that a module belongs to. */
public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
