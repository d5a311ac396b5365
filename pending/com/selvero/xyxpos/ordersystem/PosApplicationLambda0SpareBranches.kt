package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceInitialize21

/**
 * The registration of PosApplicationLambda0 id 15 that nothing reads, kept word for word: no file
 * reads HandlerCompat.recover or holds OrderSyncTaskServiceInitialize21 (written against another
 * version of the order-line rules).
 */
internal fun posApplicationLambda0InstallOrderRecover() {
                HandlerCompat.recover = OrderSyncTaskServiceInitialize21(4, null)
}

