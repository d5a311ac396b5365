// Stand-in for the vendor system API SDK's callback binder (com.fenravel.sdk.sysapi), not in the first
// commit: only the members the app calls. The service's callbacks reach the app's SysApiCallback.
package com.fenravel.sdk.sysapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class SysApiCallbackImpl extends Binder implements IInterface {
    /** The app's SysApiManager.SysApiCallback (kept untyped: the stand-in compiles without the app). */
    public Object mCalllback;

    @Override
    public IBinder asBinder() {
        return this;
    }
}
