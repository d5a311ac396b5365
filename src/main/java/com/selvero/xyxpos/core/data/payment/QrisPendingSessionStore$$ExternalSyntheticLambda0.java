/*
 * Three-argument callback that logs a retained QRIS session at error level under tag mPayment,
 * building its message from the captured shopId, the first argument cast to String as key and the
 * second as raw, attaching the third as an Exception, and returning Unit.
 */
package com.selvero.xyxpos.core.data.payment;

import com.selvero.xyxpos.core.log.CoreLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final /* synthetic */ class QrisPendingSessionStore$$ExternalSyntheticLambda0
        implements Function3 {
    public final /* synthetic */ long f$0;

    public /* synthetic */ QrisPendingSessionStore$$ExternalSyntheticLambda0(long j) {
        this.f$0 = j;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        StringBuilder sb = new StringBuilder("QRIS 会话隔离保留 shopId=");
        sb.append(this.f$0);
        sb.append(" key=");
        sb.append((String) obj);
        sb.append(" raw=");
        sb.append(obj2);
        CoreLogger.INSTANCE.e("mPayment", sb.toString(), (Exception) obj3);
        return Unit.INSTANCE;
    }
}
