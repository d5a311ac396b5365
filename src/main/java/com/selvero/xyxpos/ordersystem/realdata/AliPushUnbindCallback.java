/*
 * Push SDK callback for an account unbind that only logs the outcome under the
 * RealDataMqttRefreshService tag. A failure is logged as a warning with its code and message; a
 * success is logged as info with the account captured at construction.
 */
package com.selvero.xyxpos.ordersystem.realdata;

import com.alibaba.sdk.android.push.CommonCallback;
import com.selvero.xyxpos.core.log.CoreLogger;

public final class AliPushUnbindCallback implements CommonCallback {
    public final String account;

    public AliPushUnbindCallback(String account) {
        this.account = account;
    }

    public final void onFailed(String errorCode, String errorMessage) {
        CoreLogger.INSTANCE.w("RealDataMqttRefreshService", "ali push account unbind failed code=" + errorCode + " message=" + errorMessage);
    }

    public final void onSuccess(String response) {
        CoreLogger.INSTANCE.i("RealDataMqttRefreshService", "ali push account unbound account=" + account);
    }
}
