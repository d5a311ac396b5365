// Stand-in for the label-printer SDK (com.printer.sdk), not served by the registry: only the members the app calls.
package com.printer.sdk;

import android.os.Handler;

/** A byte link to a printer: open, write, close. write returns the count written or -1. */
public abstract class BasePrinterPort {
    public Handler mHandler;
    public int mState;

    public abstract boolean open();

    public abstract void close();

    public abstract int write(byte[] data);

    protected void notifyState(int state) {
        mState = state;
        if (mHandler != null) {
            mHandler.obtainMessage(state).sendToTarget();
        }
    }
}
