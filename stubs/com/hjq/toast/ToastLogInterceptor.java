// Stand-in for com.hjq:toast (Toaster), not served by the registry: only the members the app calls.
package com.hjq.toast;

import android.util.Log;

import com.hjq.toast.config.IToastInterceptor;

/** Logs each toast's text and lets it show. */
public class ToastLogInterceptor implements IToastInterceptor {
    @Override
    public boolean intercept(ToastParams params) {
        Log.i("Toaster", String.valueOf(params.text));
        return false;
    }
}
