/*
 * Implements IToast as a window-shown toast and hands display to ToastImpl. The Application and
 * Activity constructors each build a ToastImpl and a WindowLifecycle: the Application one sets
 * mGlobalShow true and gives the lifecycle the application, while the Activity one sets it false
 * and gives it the activity. The ContextWrapper constructor alone leaves mToastImpl null. setView
 * finds the message TextView that setText writes to, and show() runs ToastImpl's show runnable on
 * the main thread.
 */
package com.hjq.toast;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import android.app.Application;
import com.hjq.toast.config.IToast;

/**
 * desc   : Toast 处理类（悬浮窗实现）
 */
public final class GlobalToast implements IToast {

    public final ContextWrapper mContext;


    /** Toast 显示时长 */
    public int mDuration;

    /** Toast 重心 */
    public int mGravity;

    /** Toast 对象 */
    public ToastImpl mToastImpl;
    /** 吐司弹出 View */
    public View mView;

    /**吐司文本*/
    public TextView mMessageView;

    public GlobalToast(Application app) {
        this((ContextWrapper) app);
        mToastImpl = new ToastImpl(app, this);
        mToastImpl.mGlobalShow = true;
        mToastImpl.mWindowLifecycle = new WindowLifecycle();
        mToastImpl.mWindowLifecycle.mApplication = app;
    }

    public GlobalToast(Activity activity) {
        this((ContextWrapper) activity);
        mToastImpl = new ToastImpl(activity, this);
        mToastImpl.mGlobalShow = false;
        mToastImpl.mWindowLifecycle = new WindowLifecycle();
        mToastImpl.mWindowLifecycle.mActivity = activity;
    }

    public GlobalToast(ContextWrapper context) {
        mContext = context;
    }


    @Override
    public void setView(View view) {
        mView = view;
        if (view == null) {
            mMessageView = null;
            return;
        }
        mMessageView = IToast.findMessageView(view);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public void setDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        // The arguments are ignored, and gravity is always set to center.
        mGravity = Gravity.CENTER;
    }

    @Override
    public void setMargin(float horizontalMargin, float verticalMargin) {
    }

    @Override
    public void setText(CharSequence text) {
        // Text is dropped when no message view is held, for example after setView(null).
        if (mMessageView == null) {
            return;
        }
        mMessageView.setText(text);
    }

    @Override
    public void show() {
        Runnable showRunnable = mToastImpl.mShowRunnable;
        // Returns early when ToastImpl reports it is already showing, so repeated calls do not
        // show it again.
        if (mToastImpl.mShow) {
            return;
        }
        // 在主线程直接显示，否则投递到主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showRunnable.run();
        } else {
            Handler handler = ToastImpl.HANDLER;
            // Removing any queued copy first means that several calls from other threads post the
            // runnable only once.
            handler.removeCallbacks(showRunnable);
            handler.post(showRunnable);
        }
    }

    @Override
    public void cancel() {
        mToastImpl.cancel();
    }

    @Override
    public Context getContext() {
        return mContext;
    }
}
