/*
 * Completes an approval continuation in one transaction. invoke() runs a kind 0
 * OrderUtilTaskRunnable through runInTransaction, so its read, state check and update commit or
 * roll back together. invoke() then returns Unit.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Kind 0 only: kind 1 (constructed by nothing) stands in OrderUtilPersistActionSpareBranches
 * (pending/).
 */
class OrderUtilPersistAction private constructor(
    private val classId: Int,
    private val id: Long,
    private val token: ShopDataScopeToken,
    private val value: String?,
) : () -> Any? {

    /**
     * The only public constructor, so classId is always 0.
     */
    constructor(
        id: Long,
        token: ShopDataScopeToken,
        value: String?
    ) : this(0, id, token, value)

    override fun invoke(): Any? {
        when (classId) {
            // 在事务中完成审核续跑凭据
            0 -> {
                val database = CoreDatabaseManager.database
                val dao = database.orderApprovalContinuationDao()
                // An exception from the runnable rolls the transaction back and reaches the
                // caller.
                database.runInTransaction(OrderUtilTaskRunnable(dao, id, token, value))
            }
        }
        return Unit
    }
}
