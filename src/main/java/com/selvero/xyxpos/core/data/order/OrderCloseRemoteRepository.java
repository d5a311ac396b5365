/*
 * Holds a Kotlin Lazy whose value is built from ShopDataScopeAction(3) on first read and then
 * reused.
 */
package com.selvero.xyxpos.core.data.order;

import com.selvero.xyxpos.core.data.shop.ShopDataScopeAction;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class OrderCloseRemoteRepository {
    public static final Lazy api$delegate = LazyKt.lazy(new ShopDataScopeAction(3));
}
