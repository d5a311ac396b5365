package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.sync.order.OrderPaymentResultDurabilityPolicy
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceInitialize21

/**
 * The registration of PosApplicationLambda0 id 15 that nothing reads, kept word for word: no file
 * reads HandlerCompat.recover or holds OrderSyncTaskServiceInitialize21 (written against another
 * version of the order-line rules).
 */
internal fun posApplicationLambda0InstallOrderRecover() {
                HandlerCompat.recover = OrderSyncTaskServiceInitialize21(4, null)
}

/**
 * The order-mutation coordinator registration of id 15, kept word for word: no file holds
 * OrderPaymentResultDurabilityPolicy.ORDER_MUTATION_COMMAND_COORDINATOR nor the local commit of an
 * OrderMutationRequest it would run (the master's commit step, LanSyncTransportTask kind 25, exists
 * nowhere); without it OrderSyncBridge.submitOrderMutation answers
 * ORDER_MUTATION_COORDINATOR_UNAVAILABLE.
 */
internal fun posApplicationLambda0InstallOrderMutationCoordinator() {
                OrderSyncBridge.orderMutationCommandCoordinator =
                    OrderPaymentResultDurabilityPolicy.ORDER_MUTATION_COMMAND_COORDINATOR
}
