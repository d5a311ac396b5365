package com.selvero.xyxpos.core.base

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueChange
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * One function object stands in for many lambdas. classId picks the body, and captured holds the
 * single value that body reads. Ids 0–14 are composable content called with (scope, composer,
 * changed). Any other id is the dining-queue write, called with (database, scope token, change).
 * Only the dining-queue write is constructed in this build; the composable kinds stand in
 * BaseActivityLambda9SpareBranches.
 */
class BaseActivityLambda9(
    private val captured: Any,
    private val classId: Int,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * Each cast of captured throws ClassCastException if its type does not match the classId it
     * was created with.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (classId) {
        else -> {
            @Suppress("UNCHECKED_CAST")
            val manager = captured as BusinessMessageManager
        val database = p1 as CoreRoomDatabase
        val expectedScopeToken = p2 as ShopDataScopeToken
        val payload = p3 as DiningQueueChange
        val shopId = expectedScopeToken.shopId
        // Both the sync manager and its current leader fence must be non-null. Otherwise
        // requireNotNull throws IllegalArgumentException before anything is written.
        val fence = requireNotNull(requireNotNull(OrderSyncTaskService.syncManager).currentLocalLeaderFenceToken())
        // Proceeds only when the fence is for the token's shop and the caller already holds a
        // database transaction. The clock bump and the message write then commit or roll back
        // together. Otherwise IllegalStateException is thrown.
        check(fence.shopId == shopId && database.inTransaction())
        // There is one counter per shop; shop 7, for example, uses "dining_queue:7:clock".
        val clockKey = "dining_queue:$shopId:clock"
        val dao = database.coreKeyValueDao()
        // A missing key counts from 0, so the first change gets sequence 1. A stored value that is
        // not a number throws NumberFormatException. addExact throws ArithmeticException instead
        // of wrapping past Long.MAX_VALUE.
        val nextSequence = Math.addExact(
            dao.getByKey(clockKey)?.value?.toLong() ?: 0L,
            1L,
        )
        // The incremented value is stored before the message is built, so the next change for this
        // shop reads a strictly larger base.
        dao.insertOrReplace(
            CoreKeyValueEntity(
                key = clockKey,
                value = nextSequence.toString(),
            ),
        )
        // The payload carries the fence, the sequence and the change together as one JSON object.
        manager.persistReliableMessage(
            database = database,
            message = manager.buildMessage(
                type = BusinessMessageType.DINING_QUEUE_CHANGED,
                body = JSON.toJSONString(
                    mapOf(
                        "fence" to fence,
                        "sequence" to nextSequence,
                        "change" to payload,
                    ),
                ),
                expectedShopId = shopId,
            ),
            expectedShopToken = expectedScopeToken,
        )
        // invoke must return Any?, so this branch returns Unit explicitly.
        Unit
        }
    }
}
