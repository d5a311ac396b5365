// Stand-in for the vendor system API service interface (com.fenravel.system.sysapiservice AIDL), not in the
// first commit: only the members the app calls. SysApi writes its Binder transactions through Stub.Proxy.mRemote.
package com.fenravel.system.sysapiservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ISysApiService extends IInterface {
    String DESCRIPTOR = "com.fenravel.system.sysapiservice.ISysApiService";

    abstract class Stub extends Binder implements ISysApiService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static final class Proxy implements ISysApiService {
            public IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
