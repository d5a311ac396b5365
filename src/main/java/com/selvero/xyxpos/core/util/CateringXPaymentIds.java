/*
 * Builds a value lazily from OrderUtilDispatchAction(24) on first access, then reuses it.
 */
package com.selvero.xyxpos.core.util;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class CateringXPaymentIds {
    public static final Lazy sequence$delegate = LazyKt.lazy(new OrderUtilDispatchAction(24));
}
