/*
 * Fixed set of lifecycle statuses blocking dish addition: settle, refuse, cancel, return and void.
 * The set is built once when the class loads, and lookups match by enum constant.
 */
package com.selvero.xyxpos.core.data.order;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class OrderAddDishEligibilityPolicy {
    public static final Set<OrderLifecycleStatus> blockingLifecycleStatuses = ArraysKt.toSet(new OrderLifecycleStatus[]{
            OrderLifecycleStatus.SETTLE,
            OrderLifecycleStatus.REFUSE,
            OrderLifecycleStatus.CANCEL,
            OrderLifecycleStatus.RETURN,
            OrderLifecycleStatus.VOID
    });
}
