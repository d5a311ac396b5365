/*
 * OkHttp event listener that sets a flag once request headers start sending, so callers can tell
 * whether sending began.
 */
package com.selvero.xyxpos.core.network;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.EventListener;
import okhttp3.Call;

public final class CoreRequestTransmission extends EventListener {
    public final AtomicBoolean started = new AtomicBoolean(false);

    @Override // okhttp3.EventListener
    public final void requestHeadersStart(Call call) {
        this.started.set(true);
    }
}
