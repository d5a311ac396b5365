// Stand-in for com.hjq:toast (Toaster), not served by the registry: only the members the app calls.
package com.hjq.toast.config;

import android.app.Application;

public interface IToastStrategy {
    void registerStrategy(Application application);
}
