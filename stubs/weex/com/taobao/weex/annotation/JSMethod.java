/* Stand-in for the Weex host (no registry here serves its SDK): only what BleToolsWXMosdule uses. */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A module method that a Weex page may call, on the UI thread or not. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Weex's JSMethod also has an alias element, which this one lacks.
     */
    boolean uiThread() default true;
}
