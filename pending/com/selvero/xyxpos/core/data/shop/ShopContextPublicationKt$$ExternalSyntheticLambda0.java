/*
 * Runs one of two no-argument actions, chosen by classId, and always returns Unit. With classId 0
 * it calls the wrapper in firstArg, then the Function0 in secondArg, then the wrapper again. With
 * any other value it first checks that the coroutine context in firstArg is still active. It then
 * runs the origin check of the receipt in secondArg and passes that receipt's token to
 * ShopDataScope.requirePublishedBinding.
 */
package com.selvero.xyxpos.core.data.shop;

import com.selvero.xyxpos.core.util.DeskInfoUtil$$ExternalSyntheticLambda2;
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange$Receipt;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.JobKt;

public final class ShopContextPublicationKt$$ExternalSyntheticLambda0 implements Function0 {


    /**
     * Picks the branch in invoke and so fixes what firstArg and secondArg must hold; a mismatched
     * pair fails with ClassCastException at the casts.
     */
    public final int classId;
    public final Object firstArg;
    public final Object secondArg;

    public ShopContextPublicationKt$$ExternalSyntheticLambda0(Object firstArg, int classId, Object secondArg) {
        this.classId = classId;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override  // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int id = this.classId;
        Unit unit = Unit.INSTANCE;
        Object second = this.secondArg;
        Object first = this.firstArg;
        switch (id) {
            case 0: {
                DeskInfoUtil$$ExternalSyntheticLambda2 wrapper = (DeskInfoUtil$$ExternalSyntheticLambda2) first;
                Function0 action = (Function0) second;
                wrapper.invoke();
                action.invoke();
                // The wrapper runs again only if action returns normally, because an exception
                // from action skips this call.
                wrapper.invoke();
                return unit;
            }
            default: {
                CoroutineContext coroutineContext = (CoroutineContext) first;
                DatabaseBootstrapExchange$Receipt receipt = (DatabaseBootstrapExchange$Receipt) second;
                // Throws CancellationException once the context's job is cancelled or finished, so
                // the origin check and binding check never run after cancellation.
                JobKt.ensureActive(coroutineContext);
                receipt.validateOrigin.invoke();
                ShopDataScope scope = ShopDataScope.INSTANCE;
                ShopDataScope.requirePublishedBinding(receipt.token);
                return unit;
            }
        }
    }
}
