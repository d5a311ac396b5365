// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog.printer;

import android.util.Log;

/** Prints to logcat, splitting messages longer than logcat's line limit. */
public class AndroidPrinter implements Printer {
    static final int MAX_LENGTH = 4000;

    @Override
    public void println(int logLevel, String tag, String msg) {
        String text = msg == null ? "null" : msg;
        int level = Math.max(Log.VERBOSE, Math.min(Log.ASSERT, logLevel));
        for (int start = 0; start < text.length() || start == 0; start += MAX_LENGTH) {
            Log.println(level, tag, text.substring(start, Math.min(text.length(), start + MAX_LENGTH)));
            if (text.isEmpty()) {
                break;
            }
        }
    }
}
