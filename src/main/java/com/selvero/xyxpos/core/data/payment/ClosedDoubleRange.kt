/*
 * Records a scan payment's latest query status in the shop's stored master payment receipt, under
 * key master_payment_receipt:v1:<shopId>:<paymentId>, by reading and rewriting that row inside one
 * Room transaction.
 */
@file:JvmName("ClosedDoubleRange")

package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.requireMaster
import com.selvero.xyxpos.core.data.order.requireReceipt
import com.selvero.xyxpos.core.data.payment.ScanPaymentQueryStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork

fun recordQuery(
    paymentId: Long,
    status: ScanPaymentQueryStatus,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
) {
    // requireMaster runs here, before the transaction, and again inside it.
    requireMaster(token)
    val guard = { requireMaster(token) }
    // Replaces only queryStatus with the status's string form and writes the whole receipt back
    // under the same key, so its other fields stay as they were read.
    val write = {
        val receipt = requireReceipt(paymentId, database, token)
        receipt.put("queryStatus", status.toString())
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity("master_payment_receipt:v1:${token.shopId}:$paymentId", receipt.toString(), 0L)
        )
    }
    CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}") {
        database.runInTransaction(Runnable {
            // The shop scope and then requireMaster are checked inside the transaction, before the
            // receipt is read.
            ShopDataScope.requireUnchanged(token)
            guard()
            write()
        })
    }
}
