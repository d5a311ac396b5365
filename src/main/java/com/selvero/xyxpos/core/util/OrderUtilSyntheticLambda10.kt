/*
 * Runs one of two follow-up steps tied to an order, chosen by which public constructor built the
 * instance. One logs a failure while finishing a payment session. The other removes a staff login
 * session from an in-memory registry snapshot. The private constructor stores the arguments in the
 * shared first, orderId and second fields, and invoke casts them back according to classId.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.StaffLoginRegistryMemorySnapshot
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.pickup.PickupSyncSyntheticLambda3

// One class serves two lambdas; classId picks the body run by invoke.
class OrderUtilSyntheticLambda10 private constructor(
    val classId: Int,
    val first: Any?,
    val orderId: Long,
    val second: Any?,
) : Function1<Any?, Any> {

    /**
     * With classId 0, first holds the token and second holds the nullable paymentId.
     */
    constructor(orderId: Long, token: ShopDataScopeToken, paymentId: Long?) : this(0, token, orderId, paymentId)

    /**
     * With classId 1, first holds sn and second holds sessionId.
     */
    constructor(orderId: Long, sn: String, sessionId: String) : this(1, sn, orderId, sessionId)

    override fun invoke(arg: Any?): Any {
        when (classId) {
            0 -> {
                val token = first as ShopDataScopeToken
                val paymentId = second as Long?
                val failure = arg as Exception
                // The failure is only logged; it is not rethrown, and Unit is returned.
                CoreLogger.e("OrderUtil", "支付会话收尾失败 shopId=${token.shopId} orderId=$orderId paymentId=$paymentId", failure)
                return Unit
            }
            else -> {
                val sn = first as String
                val sessionId = second as String
                val snapshot = arg as StaffLoginRegistryMemorySnapshot
                var nextSessionsBySn = snapshot.sessionsBySn
                val removedSessionIds = snapshot.removedSessionIds
                // The sn entry is cleared only if it still points at this session. For example, a
                // stored sessionId B with argument A keeps the entry, and shouldClear is false.
                val shouldClear = nextSessionsBySn[sn]?.sessionId == sessionId
                if (shouldClear) {
                    nextSessionsBySn = nextSessionsBySn.toMutableMap().apply { 
                        remove(sn) 
                    }.toMap()
                }
                // Working on a copy leaves the snapshot's own maps untouched. sessionId is
                // recorded against orderId even when nothing was cleared, and entries matched by
                // PickupSyncSyntheticLambda3(5, orderId) are removed after the put.
                val nextRemovedSessionIds = removedSessionIds.toMutableMap().apply {
                    put(sessionId, orderId)
                    entries.removeAll(PickupSyncSyntheticLambda3(5, orderId))
                }.toMap()
                // The Boolean tells the caller whether the sn mapping was removed.
                return StaffLoginRegistryMemorySnapshot(
                    sessionsBySn = nextSessionsBySn,
                    removedSessionIds = nextRemovedSessionIds,
                ) to shouldClear
            }
        }
    }
}
