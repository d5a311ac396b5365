/*
 * Loads every employee row for a shop scope inside one database transaction and publishes the
 * result as a volatile snapshot. It also stores a per-shop ready flag in the key-value table. Each
 * read takes a number from readSequence. Publication happens under publicationLock and compares
 * that number with clearedSequence, so a read that finishes after a clear cannot overwrite the
 * cleared state.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong

/**
 * 员工列表快照缓存，按门店作用域 token 发布。
 */
object EmployeeInfoManager {

    /**
     * Incremented once per read inside the transaction, so a later read carries a larger number
     * than an earlier one.
     */
    internal val readSequence = AtomicLong()
    internal val publicationLock = Any()

    internal var clearedSequence: Long = 0L

    @Volatile
    internal var snapshot: Snapshot? = null

    internal data class Snapshot(
        val token: ShopDataScopeToken,
        val sequence: Long,
        val employees: ArrayList<EmployeeUserEntity>,
        val ready: Boolean
    )

    /** Drops the snapshot; a read that started before the clear can no longer publish. */
    fun clear() {
        synchronized(publicationLock) {
            clearedSequence = readSequence.get()
            snapshot = null
        }
    }

    fun markSnapshotCommitted(
        database: CoreRoomDatabase,
        shopId: Long,
    ) {
        ShopDataScope.requireUnchanged(shopId)
        /**
         * The key embeds shopId, so each shop keeps its own flag, and writing it again replaces
         * the previous value.
         */
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key = "employee.snapshot.ready.$shopId",
                value = "true",
            ),
        )
    }

    fun refreshCache(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        ShopDataScope.requireUnchanged(token)
        val refreshed = database.runInTransaction(Callable {
            // 事务内再确认 token，保证本次 DAO 读取不会跨越生命周期切换。
            ShopDataScope.requireUnchanged(token)
            Snapshot(
                token,
                readSequence.incrementAndGet(),
                ArrayList(database.employeeUserDao().getAll(token.shopId)),
                true,
            )
        })
        ShopDataScope.withUnchanged(token) {
            synchronized(publicationLock) {
                // 缓存清空之后才完成的旧读取不能替换新的缓存或空态。
                if (refreshed.sequence > clearedSequence) {
                    snapshot = refreshed
                }
            }
        }
    }
}
