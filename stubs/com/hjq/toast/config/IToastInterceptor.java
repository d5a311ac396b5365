// Stand-in for com.hjq:toast (Toaster), not served by the registry: only the members the app calls.
package com.hjq.toast.config;

import com.hjq.toast.ToastParams;

public interface IToastInterceptor {
    /** True stops the toast from showing. */
    boolean intercept(ToastParams params);
}
