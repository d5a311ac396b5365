package com.selvero.xyxpos.core.util;

import kotlin.SynchronizedLazyImpl;
import kotlin.text.AppHexFormatKt;

public abstract class CateringXPaymentIds {
    /**
     * Built once on first access; the synchronized lazy gives concurrent first readers the same
     * instance.
     */
    public static final SynchronizedLazyImpl sequence$delegate = AppHexFormatKt.lazy(new OrderUtilDispatchAction(24));
}
