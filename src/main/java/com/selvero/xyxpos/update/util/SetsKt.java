package com.selvero.xyxpos.update.util;

import android.os.Handler;

/**
 * The main-thread handler that {@link ActivityManager} posts its foreground-change callback on;
 * created on first use.
 */
public final class SetsKt {
    public static Handler handler;

    private SetsKt() {
    }
}
