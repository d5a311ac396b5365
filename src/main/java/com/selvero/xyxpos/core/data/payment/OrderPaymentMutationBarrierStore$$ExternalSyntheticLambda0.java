/*
 * Holds a CoreRoomDatabase, a ShopDataScopeToken and a long so
 * PayStatus.captureOrderSnapshotInCurrentTransaction can run later as a Callable, with null for
 * its last two arguments; call returns that result unchanged.
 */
package com.selvero.xyxpos.core.data.payment;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase;
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken;

import java.util.concurrent.Callable;

public final /* synthetic */ class OrderPaymentMutationBarrierStore$$ExternalSyntheticLambda0
        implements Callable {
    public final /* synthetic */ CoreRoomDatabase f$0;
    public final /* synthetic */ ShopDataScopeToken f$1;
    public final /* synthetic */ long f$2;

    /**
     * The long is the first constructor parameter but is stored last, in f$2, so callers must pass
     * it first.
     */
    public /* synthetic */ OrderPaymentMutationBarrierStore$$ExternalSyntheticLambda0(
            long j,
            CoreRoomDatabase coreRoomDatabase,
            ShopDataScopeToken shopDataScopeToken) {
        this.f$0 = coreRoomDatabase;
        this.f$1 = shopDataScopeToken;
        this.f$2 = j;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        return PayStatus.captureOrderSnapshotInCurrentTransaction(
                this.f$0, this.f$1, this.f$2, null, null);
    }
}
