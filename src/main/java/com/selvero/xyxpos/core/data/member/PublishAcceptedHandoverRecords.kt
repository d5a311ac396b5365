/*
 * Publishes each member recharge record of a handover as a business message after confirming the
 * shop token matches the shop. Records are read within the token's data scope, and each is
 * dispatched separately, so one failure does not stop the others. Failures are collected and
 * thrown together at the end, while cancellation ends the loop at once.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * 将交班内的会员充值记录逐条分发为业务消息，失败的记录汇总后一并抛出。
 */
suspend fun publishAcceptedHandoverRecords(
    shopToken: ShopDataScopeToken,
    shopId: Long,
    handoverId: Long
) {
    val tokenDeptId = shopToken.shopId
    // A token for a different shop throws IllegalArgumentException before any record is read.
    require(tokenDeptId == shopId) {
        "会员充值交班同步门店不匹配：expected=$shopId, actual=$tokenDeptId"
    }
    val records = ShopDataScope.withUnchanged(shopToken) {
        CoreDatabaseManager.getDatabase().memberRechargeRecordDao().getByHandoverId(handoverId, shopId)
    }
    val failures = mutableListOf<Exception>()
    records.forEach { record ->
        val payload = Trace.fromEntity(record)
        // A blank messageId fails the check inside runCatching, so an unsaved message counts as a
        // failed record.
        runCatching {
            OrderSyncBridge.dispatchBusinessMessage(
                type = BusinessMessageType.MEMBER_RECHARGE_CHANGED,
                payload = payload.encode(),
                businessKey = "member_recharge_${payload.id}_handover_$handoverId",
                shopId = shopId,
                scopeToken = shopToken
            ).also { result ->
                check(result.messageId.isNotBlank()) {
                    "会员充值交班通知尚未保存 rechargeId=${payload.id} handoverId=$handoverId"
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                // Cancellation is rethrown so that it stops the loop instead of being counted as a
                // record failure.
                throw error
            }
            // Throwables that are not Exceptions are rethrown at once rather than collected.
            val exception = error as? Exception ?: throw error
            failures.add(exception)
            CoreLogger.e(
                "MemberRechargeHandoverSyncPublisher",
                "会员充值交班归属分发失败 rechargeId=${payload.id} handoverId=$handoverId",
                exception
            )
        }
    }
    if (failures.isNotEmpty()) {
        // The first failure becomes the cause and the rest are suppressed, so three failures give
        // count=3 with two suppressed.
        throw SyncIsolatedRecordsException(
            "同步存在未完成的独立记录 count=${failures.size}",
            failures.first()
        ).also { exception ->
            failures.drop(1).forEach(exception::addSuppressed)
        }
    }
    // An empty handover logs nothing and returns normally.
    if (records.isNotEmpty()) {
        CoreLogger.i(
            "MemberRechargeHandoverSyncPublisher",
            "会员充值交班归属已提交分发 handoverId=$handoverId count=${records.size}"
        )
    }
}
