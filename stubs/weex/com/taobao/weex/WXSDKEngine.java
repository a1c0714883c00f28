/* Stand-in for the Weex host (no registry here serves its SDK): only what BleToolsWXMosdule uses. */
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    /** A module that the host tells when its page goes away. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
