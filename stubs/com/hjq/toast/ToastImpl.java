// Stand-in for com.hjq:toast (Toaster), not served by the registry: only the members the app calls.
package com.hjq.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.toast.config.IToast;

/** Shows the text of an IToast as a system Toast and tracks whether it is showing. */
public final class ToastImpl {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context mContext;
    private final IToast mToast;
    private Toast mSystemToast;
    public boolean mGlobalShow;
    public boolean mShow;
    public WindowLifecycle mWindowLifecycle;

    public final Runnable mCancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    public final Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the message text reaches the screen, as a plain system toast; Toaster itself
            // shows the IToast's own view with its gravity and margins.
            CharSequence text = "";
            TextView messageView = mToast.getView() == null ? null : IToast.findMessageView(mToast.getView());
            if (messageView != null) {
                text = messageView.getText();
            }
            int duration = mToast.getDuration();
            mSystemToast = Toast.makeText(mContext, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            mSystemToast.show();
            mShow = true;
            HANDLER.postDelayed(mCancelRunnable, duration == Toast.LENGTH_LONG ? 3500L : 2000L);
        }
    };

    public ToastImpl(Context context, IToast toast) {
        mContext = context;
        mToast = toast;
    }

    public void cancel() {
        HANDLER.removeCallbacks(mShowRunnable);
        HANDLER.removeCallbacks(mCancelRunnable);
        if (mSystemToast != null) {
            mSystemToast.cancel();
            mSystemToast = null;
        }
        mShow = false;
    }
}
