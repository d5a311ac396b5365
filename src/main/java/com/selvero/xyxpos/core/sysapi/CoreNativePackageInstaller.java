/*
 * Shared static state: a main-thread handler, and a concurrent map of pending runnables keyed by
 * package name.
 */
package com.selvero.xyxpos.core.sysapi;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CoreNativePackageInstaller {

    static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static final ConcurrentHashMap<String, Runnable> PENDING = new ConcurrentHashMap<>();

}
