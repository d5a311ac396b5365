/*
 * Binds to a system service in another package and forwards device operations to it as raw Binder
 * transactions. bind() resolves and starts the service, then binds through mServiceConnection.
 * onServiceConnected stores the binder and registers a callback object with the service, and only
 * then sets mIsConnected and notifies the caller's SysApiCallback. Each operation checks
 * mIsConnected, gets the proxy through getService(), writes the interface token and any arguments
 * into a Parcel and transacts a fixed code. unbind() unregisters that same callback object before
 * releasing the binding.
 */
package com.fenravel.sdk.sysapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.fenravel.system.sysapiservice.ISysApiService;

public final class SysApi {

    /**
     * Raw binder from the latest onServiceConnected; getService() wraps it lazily and caches the
     * wrapper in mService.
     */
    public IBinder mBinder;
    public final Context mContext;
    /**
     * Becomes true only after callback registration succeeds in onServiceConnected; each operation
     * rejects calls while it is false.
     */
    public boolean mIsConnected;
    /**
     * Callback object registered with the service on connect; unbind() sends this same instance to
     * unregister it.
     */
    public SysApiCallbackImpl mServiceCallbackImpl;
    /**
     * Listener saved by bind(); it may be null, so each notification checks it first.
     */
    public SysApiManager.SysApiCallback mSysApiCallback;
    public ISysApiService mService;
    public final ServiceConnection mServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            mBinder = ibinder;
            // Drops any proxy cached from an earlier connection, so that getService() wraps the
            // new binder rather than the old one.
            mService = null;
            SysApiCallbackImpl callbackImpl = new SysApiCallbackImpl();
            // Attaching itself under the callback descriptor makes queryLocalInterface on this
            // binder return the object itself.
            callbackImpl.attachInterface(callbackImpl, "com.fenravel.system.sysapiservice.ISysApiServiceCallback");
            callbackImpl.mCalllback = mSysApiCallback;
            mServiceCallbackImpl = callbackImpl;

            try {
                // If the service package is not installed, the lookup fails and the connection
                // callback throws a RuntimeException before any registration.
                Log.d("SysApi", (new StringBuilder("service version ")).append(mContext.getPackageManager().getPackageInfo("com.fenravel.system.sysapiservice", 0).versionName).toString());
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            try {
                // 注册回调（Binder 事务 44）
                ISysApiService.Stub.Proxy proxy = (ISysApiService.Stub.Proxy) getService();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Every transaction in this class writes this same interface token before its
                    // arguments.
                    data.writeInterfaceToken("com.fenravel.system.sysapiservice.ISysApiService");
                    data.writeStrongInterface(mServiceCallbackImpl);
                    proxy.mRemote.transact(44, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply, so a
                    // remote failure surfaces here.
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they are returned to the pool even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }

            // Set only after registration, so operations cannot run while the callback is not yet
            // in place.
            mIsConnected = true;
            if (mSysApiCallback != null) {
                mSysApiCallback.onConnectedCallback();
            }
        }


        public final void onServiceDisconnected(ComponentName componentname) {
            Log.d("SysApi", "disconnected");
            if (mSysApiCallback != null) {
                mSysApiCallback.onDisconnectCallback();
            }
            // The flag is cleared after the listener runs, so during onDisconnectCallback
            // mIsConnected still reads true.
            mIsConnected = false;
        }

    };

    public SysApi(Context context) {
        mIsConnected = false;
        // The application context is kept so the binding does not depend on the lifetime of the
        // passed Activity or Service.
        mContext = context.getApplicationContext();
    }

    public final void bind(SysApiManager.SysApiCallback syscallback) {
        mSysApiCallback = syscallback;

        Intent serviceIntent = new Intent("fenravel.intent.action.SYS_API_SERVICE_BIND");
        serviceIntent.setPackage("com.fenravel.system.sysapiservice");

        // Starts and binds only if the package manager resolves the intent; otherwise it only logs
        // an error, and the listener is never called.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            // Starting the service before binding keeps it running even after this binding is
            // released.
            mContext.startService(serviceIntent);
            mContext.bindService(serviceIntent, mServiceConnection, 4);
            Log.d("SysApi", "bind");
        } else {
            Log.e("SysApi", "service no found");
        }
    }


    /**
     * Throws a plain Exception when not connected; a RemoteException is turned into an Exception
     * that keeps only its message and loses its cause.
     */
    public final String getSerialNo() throws Exception {
        String s;
        if (!mIsConnected) {
            throw new Exception("service not connected");
        }
        try {
            // 读取序列号（Binder 事务 1）
            ISysApiService.Stub.Proxy proxy = (ISysApiService.Stub.Proxy) getService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.fenravel.system.sysapiservice.ISysApiService");
                proxy.mRemote.transact(1, data, reply, 0);
                reply.readException();
                s = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
        return s;
    }

    /**
     * Wraps mBinder once and caches the result in mService; later calls reuse it until
     * onServiceConnected clears it. Each call checks that the remote binder is alive and throws a
     * RuntimeException if it has died, so callers fail before transacting.
     */
    public final ISysApiService getService() {
        if (mService == null) {
            ISysApiService service;
            if (mBinder == null) {
                service = null;
            } else {
                // 同进程时直接使用本地接口，否则通过代理访问
                IInterface localInterface = mBinder.queryLocalInterface("com.fenravel.system.sysapiservice.ISysApiService");
                if (localInterface instanceof ISysApiService) {
                    service = (ISysApiService) localInterface;
                } else {
                    ISysApiService.Stub.Proxy proxy = new ISysApiService.Stub.Proxy();
                    proxy.mRemote = mBinder;
                    service = proxy;
                }
            }
            mService = service;
        }
        if (!((ISysApiService.Stub.Proxy) mService).mRemote.isBinderAlive()) {
            throw new RuntimeException("service die");
        } else {
            return mService;
        }
    }

    /**
     * Declares no checked exception, yet the not-connected and remote failures still escape as
     * checked Exceptions through sneakyThrow.
     */
    public final void reboot() {
        try {
            if (!mIsConnected) {
                throw new Exception("service not connected");
            }
            try {
                // 重启设备（Binder 事务 40）
                ISysApiService.Stub.Proxy proxy = (ISysApiService.Stub.Proxy) getService();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.fenravel.system.sysapiservice.ISysApiService");
                    proxy.mRemote.transact(40, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                throw new Exception(e.getMessage());
            }
        } catch (Throwable t) {
            // sneakyThrow throws t itself; the outer throw only marks this path as ending.
            throw sneakyThrow(t);
        }
    }

    /**
     * Sets the device's system locale. Throws if not connected; a RemoteException becomes a plain
     * Exception carrying only its message.
     */
    public final void setSystemLocale(String language, String country) throws Exception {
        if (!mIsConnected) {
            throw new Exception("service not connected");
        }
        try {
            // 设置系统语言（Binder 事务 41）
            ISysApiService.Stub.Proxy proxy = (ISysApiService.Stub.Proxy) getService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.fenravel.system.sysapiservice.ISysApiService");
                // Arguments go in as language, then country; this order must match what the
                // receiving side reads.
                data.writeString(language);
                data.writeString(country);
                proxy.mRemote.transact(41, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    public final void unbind() {
        // Does nothing unless connected. Unregister failures are only printed so unbindService()
        // still runs. mIsConnected is reset before unbinding.
        if (mIsConnected) {
            Log.d("SysApi", "unbind");
            try {
                if (mServiceCallbackImpl != null) {
                    // 注销回调（Binder 事务 45）
                    ISysApiService.Stub.Proxy proxy = (ISysApiService.Stub.Proxy) getService();
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.fenravel.system.sysapiservice.ISysApiService");
                        // Passes the same object that onServiceConnected registered.
                        data.writeStrongInterface(mServiceCallbackImpl);
                        proxy.mRemote.transact(45, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIsConnected = false;
            // unbindService does not trigger onServiceDisconnected, so the listener gets no
            // disconnect notice from unbind().
            mContext.unbindService(mServiceConnection);
        }
    }

    // 不声明 throws 而抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Throwable is rethrown
        // unchanged even when it is a checked exception.
        throw (T) thrown;
    }

}
