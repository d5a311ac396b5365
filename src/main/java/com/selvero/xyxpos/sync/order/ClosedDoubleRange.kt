/*
 * Shop-scoped helpers for inventory and payment sync. They read the inventory version accepted
 * under the current master fence, and tell whether a desk request follows from the orders settled
 * before it. They also write an inventory row inside an open transaction, and match a pending QRIS
 * session's remote payment by id or by transaction id.
 */
@file:JvmName("ClosedDoubleRange")

package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.key
import com.selvero.xyxpos.core.data.goods.row
import com.selvero.xyxpos.core.data.order.isDerivedDeskRequest
import com.selvero.xyxpos.core.data.order.settledOrders
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope

fun acceptedVersion(
    database: CoreRoomDatabase,
    shopId: Long,
    type: String,
    targetId: Long,
    specId: Long,
    authority: GoodsInventoryWriteAuthority,
): Int {
    ShopDataScope.requireUnchanged(shopId)
    require(authority is GoodsInventoryWriteAuthority.ServingMaster && authority.shopId == shopId)
    val raw = database.coreKeyValueDao().getByKey(key(shopId, targetId, specId, type))
        ?.value ?: return 0
    val node = JSON.parseObject(raw)
        ?: return 0
    // The stored version counts only under the same fence: same leader serial, epoch equal to the
    // revision, and lease id equal to the proof digest. Otherwise, as with a missing or unparsable
    // row, the result is 0.
    return if (node.getString("leaderSn") == authority.leaderSn &&
        node.getLongValue("epoch") == authority.revision &&
        node.getString("leaseId") == authority.proofDigest
    ) {
        node.getIntValue("version")
    } else {
        0
    }
}

fun hasConfirmedDeskRemainder(requests: ArrayList<JSONObject>, index: Int, shopId: Long): Boolean {
    val request = requests.getOrNull(index)
    if (request == null || request.getString("kind") != "DESK") {
        return false
    }
    // Only requests before index count as settled, so the answer depends on list order.
    return isDerivedDeskRequest(request, settledOrders(shopId, requests.take(index)), shopId)
}

fun recordInTransaction(
    db: CoreRoomDatabase,
    entity: GoodsInventoryEntity,
    authority: GoodsInventoryWriteAuthority,
) {
    ShopDataScope.requireUnchanged(entity.deptId)
    check(db.inTransaction())
    db.coreKeyValueDao().insertOrReplace(row(entity, authority))
}

fun QrisPendingSession.resolveRemotePayment(paymentId: Long?, transactionId: String?): RemotePaymentResult? {
    val payment = remotePayment
    // A given paymentId decides alone and the transaction id is ignored; a non-positive id matches
    // nothing.
    if (paymentId != null) {
        if (paymentId <= 0L) {
            return null
        }
        return if (payment.id == paymentId) payment else null
    }
    // Both sides are trimmed, so " T1 " matches "T1"; a blank transaction id gives null.
    val normalized = transactionId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return if (payment.transactionId?.trim() == normalized) payment else null
}
