// Stand-in for the label-printer SDK (com.printer.sdk), not served by the registry: only the members the app calls.
package com.printer.sdk.utils;

import android.util.Log;

public final class XLog {
    private XLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
