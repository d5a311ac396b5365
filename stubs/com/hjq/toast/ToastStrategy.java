// Stand-in for com.hjq:toast (Toaster), not served by the registry: only the members the app calls.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.hjq.toast.config.IToastStrategy;

/** Shows each toast as a system Toast with the application context. */
public class ToastStrategy implements IToastStrategy {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private Application mApplication;
    private Toast mToast;

    @Override
    public void registerStrategy(Application application) {
        mApplication = application;
    }

    public final class ShowRunnable implements Runnable {
        private final ToastParams mParams;

        public ShowRunnable(ToastParams params) {
            mParams = params;
        }

        @Override
        public void run() {
            if (mApplication == null) {
                return;
            }
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(mApplication, String.valueOf(mParams.text),
                    mParams.duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            mToast.show();
        }
    }
}
