// Stand-in for the vendor's system API service (package com.fenravel.system.sysapiservice), which no
// registry serves: a Binder on this machine that answers the transactions SysApi sends (1 serial
// number, 40 reboot, 41 system locale, 44/45 callback registration) and keeps what it is sent.
package com.fenravel.system.sysapiservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SysApiServiceStandIn extends Binder {
    public volatile String serialNo;
    public volatile IBinder callback;
    /** The calls received, in order: "serialNo", "reboot", "locale zh_CN", "register", "unregister". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public SysApiServiceStandIn(String serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 1 || code > 45) {
            return false;
        }
        data.enforceInterface(ISysApiService.DESCRIPTOR);
        switch (code) {
            case 1:
                calls.add("serialNo");
                reply.writeNoException();
                reply.writeString(serialNo);
                return true;
            case 40:
                calls.add("reboot");
                reply.writeNoException();
                return true;
            case 41:
                String language = data.readString();
                String country = data.readString();
                calls.add("locale " + language + "_" + country);
                reply.writeNoException();
                return true;
            case 44:
                callback = data.readStrongBinder();
                calls.add("register");
                reply.writeNoException();
                return true;
            case 45:
                callback = null;
                calls.add("unregister");
                reply.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
