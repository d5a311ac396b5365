// Stand-in for com.hjq:toast (Toaster), not served by the registry: only the members the app calls.
package com.hjq.toast;

import android.app.Activity;
import android.app.Application;

/** The window owner a toast is shown in: an activity, or the application for global toasts. */
public final class WindowLifecycle {
    public Activity mActivity;
    public Application mApplication;
}
