package com.selvero.xyxpos.core.data.order;

import com.selvero.xyxpos.core.data.shop.ShopDataScope$$ExternalSyntheticLambda2;

import kotlin.SynchronizedLazyImpl;
import kotlin.text.AppHexFormatKt;

public abstract class OrderCloseRemoteRepository {
    /**
     * Built only on first access. SynchronizedLazyImpl guards that first initialization across
     * threads.
     */
    public static final SynchronizedLazyImpl api$delegate = AppHexFormatKt.lazy(new ShopDataScope$$ExternalSyntheticLambda2(3));
}
