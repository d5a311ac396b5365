/*
 * Decides from a string resource id whether a management menu item is enabled. Nothing is enabled
 * when enabled is false, and the self-service item also needs allowSelfService.
 */
package com.selvero.xyxpos.pos.diningqueue;

import com.selvero.xyxpos.ordersystem.advertisement.R;

import kotlin.jvm.functions.Function1;

public final class DiningQueueManagementMenuLambda implements Function1 {
    public final boolean enabled;
    public final boolean allowSelfService;

    public DiningQueueManagementMenuLambda(boolean enabled, boolean allowSelfService) {
        this.enabled = enabled;
        this.allowSelfService = allowSelfService;
    }

    @Override
    public final Object invoke(Object p1) {
        // A null argument throws on unboxing, and any other non-Integer throws ClassCastException.
        int value = (Integer) p1;
        return this.enabled
                && (value != R.string.queue_self_service
                ? true
                : this.allowSelfService);
    }
}
