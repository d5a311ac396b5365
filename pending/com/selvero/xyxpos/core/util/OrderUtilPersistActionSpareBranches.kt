// Spare copy, word for word, of the first commit's OrderUtilPersistAction (class renamed). Kind 1
// (a per-id value under HandlerCompat.prefix with HandlerCompat.markPublication) is constructed by
// nothing and names a keyed store no file holds; src/main's OrderUtilPersistAction keeps kind 0.
package com.selvero.xyxpos.core.util

import androidx.core.os.HandlerCompat
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The two public constructors differ only in argument order. That order selects classId 0 or 1.
 */
class OrderUtilPersistActionSpareBranches private constructor(
    private val classId: Int,
    private val id: Long,
    private val token: ShopDataScopeToken,
    private val value: String?,
) : () -> Any? {

    constructor(
        id: Long,
        token: ShopDataScopeToken,
        value: String?
    ) : this(0, id, token, value)

    constructor(
        token: ShopDataScopeToken,
        id: Long,
        value: String?
    ) : this(1, id, token, value)

    override fun invoke(): Any? {
        when (classId) {
            // 在事务中完成审核续跑凭据
            0 -> {
                val database = CoreDatabaseManager.database
                val dao = database.orderApprovalContinuationDao()
                // The whole continuation check and update runs inside one Room transaction.
                database.runInTransaction(OrderUtilTaskRunnable(dao, id, token, value))
            }

            // 值有变化时才写入并标记发布
            else -> {
                CoreDatabaseManager.database.coreKeyValueDao().let { dao ->
                    val scopedKey = HandlerCompat.prefix(token.shopId) + id
                    if (dao.getByKey(scopedKey)?.value != value) {
                        dao.insertOrReplace(CoreKeyValueEntity(scopedKey, value))
                        HandlerCompat.markPublication(token)
                    }
                }

            }
        }
        return Unit
    }
}
