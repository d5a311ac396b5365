/*
 * Tracks live activities and the most recently resumed one from lifecycle callbacks, and posts the
 * foreground-change callback to the main thread on each resume, pause or destroy. One shared
 * static instance holds this state, and start, stop and save-state events do nothing.
 */
package com.selvero.xyxpos.update.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivityManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds each activity from creation until destruction, once only because of the contains
     * check.
     */
    public LinkedList stack = new LinkedList();
    public Activity resumed;
    public Function0<Unit> foregroundChanged;
    public static final ActivityManager manager = new ActivityManager();

    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!this.stack.contains(activity)) {
            this.stack.add(activity);
        }
    }

    public final void onActivityDestroyed(Activity activity) {
        if (this.stack.contains(activity)) {
            this.stack.remove(activity);
        }

        if (this.resumed == activity) {
            this.resumed = null;
        }

        this.notifyForegroundChanged();
    }

    public final void onActivityPaused(Activity activity) {
        // Only clears the field when the paused activity is the tracked one, so a newer resumed
        // activity is not lost.
        if (this.resumed == activity) {
            this.resumed = null;
        }

        this.notifyForegroundChanged();
    }

    public final void onActivityResumed(Activity activity) {
        this.resumed = activity;
        this.notifyForegroundChanged();
    }

    /**
     * Posts the foreground-change callback on the main thread, creating the shared handler on first use.
     */
    public final void notifyForegroundChanged() {
        if (this.foregroundChanged != null) {
            // Created lazily on the main looper, then reused by later calls.
            if (SetsKt.handler == null) {
                SetsKt.handler = new Handler(Looper.getMainLooper());
            }

            final Function0<Unit> callback = this.foregroundChanged;
            // The method reference binds the current function, so later changes to the field do
            // not affect this post.
            SetsKt.handler.post(callback::invoke);
        }
    }

    public final void onActivityStarted(Activity activity) {
    }

    public final void onActivityStopped(Activity activity) {
    }

    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public final Activity resumedActivity() {
        Activity result;
        // Returns null while the tracked activity is finishing or destroyed, even before its pause
        // clears the field.
        if (this.resumed != null && !this.resumed.isFinishing() && !this.resumed.isDestroyed()) {
            result = this.resumed;
        } else {
            result = null;
        }

        return result;
    }
}
