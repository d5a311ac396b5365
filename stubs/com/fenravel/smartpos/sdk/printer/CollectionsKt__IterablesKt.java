// Stand-in for the vendor SmartPOS SDK's printer power GPIO helpers (com.fenravel.smartpos.sdk), not in the
// first commit: only the members the printer manager calls, over the SDK's native GPIO entry points.
package com.fenravel.smartpos.sdk.printer;

import com.fenravel.smartpos.sdk.DeviceNative;

import java.lang.reflect.Method;

public final class CollectionsKt__IterablesKt {
    /** The reflective GPIO release of old system images; none on this build. */
    public static Method deInit = null;

    private CollectionsKt__IterablesKt() {
    }

    public static void init(int gpio) {
        DeviceNative.nativeGpioInit(gpio);
    }

    /** Output mode. */
    public static void setMode(int gpio) {
        DeviceNative.nativeGpioSetMode(gpio, 1);
    }

    public static void setValue(int gpio, int value) {
        DeviceNative.nativeGpioSetValue(gpio, value);
    }
}
