/*
 * Stores a remote payment result as a master payment receipt in the core key-value table, keyed by
 * shop id and payment id. The token must pass the master check first, then the payment's shop id
 * must match the token's and the payment id must be non-null and positive. The receipt JSON is
 * written inside one Room transaction that re-checks the shop scope and the master role before
 * writing. The whole transaction runs inside CoreAppUpdateBusinessWork.track, labelled with the
 * token and the database instance.
 */
@file:JvmName("ClosedDoubleRange")

package com.selvero.xyxpos.sync.recovery

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.key
import com.selvero.xyxpos.core.data.order.requireMaster
import com.selvero.xyxpos.core.data.order.requireReceipt
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.recordQuery
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork

fun record(
    payment: RemotePaymentResult,
    channel: OrderPaymentChannelSnapshot,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
) {
    requireMaster(token)
    val shopId = token.shopId
    // A payment from another shop fails here with IllegalArgumentException, before any key is
    // built or anything is written.
    require(payment.shopId == shopId)
    val paymentId = requireNotNull(payment.id)
    // A null id fails in requireNotNull and an id of 0 or less fails here, so a stored key never
    // ends in such an id.
    require(paymentId > 0L)
    // This key format is shared with recordQuery and requireReceipt. All three must stay
    // identical.
    val receiptKey = "master_payment_receipt:v1:$shopId:$paymentId"
    // The master check runs again inside the transaction, so the write happens only if this device
    // is still the local authority at that point.
    val guard = { requireMaster(token) }
    // The receipt holds the id, the encoded payment and the channel's transaction code. Because
    // the write uses insertOrReplace, recording the same payment again overwrites the earlier
    // receipt under the same key.
    val write = {
        val receipt = org.json.JSONObject()
            .put("paymentId", paymentId)
            .put("payment", PayStatus.encodeResult(payment))
            .put("channelCode", channel.transactionChannelCode)
        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(receiptKey, receipt.toString()))
    }
    // identityHashCode names the database instance in the label without relying on its toString.
    CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}") {
        database.runInTransaction(Runnable {
            // If this scope check throws, the transaction is abandoned before guard and write run,
            // so Room commits nothing.
            ShopDataScope.requireUnchanged(token)
            guard()
            write()
        })
    }
}
