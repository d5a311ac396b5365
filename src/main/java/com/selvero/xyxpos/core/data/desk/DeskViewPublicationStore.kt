/*
 * Keeps a per-shop marker in the key-value table saying the desk view must be republished, and
 * removes it once publication succeeds. recordInTransaction writes the marker inside the caller's
 * open transaction. request hands the database and shop token to a MutationRecoveryWorker on an IO
 * coroutine scope, and that worker is built around recover. recover clears the cached desk
 * snapshot, invalidates the committed table snapshot, and publishes the committed desk projection.
 * It then deletes the marker only if the stored value is unchanged. Failures are logged, return
 * false and leave the marker in place.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.data.order.MutationRecoveryWorker
import com.selvero.xyxpos.core.data.order.Toaster
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object DeskViewPublicationStore {

    /**
     * The key is this prefix plus the shop id, so each shop holds at most one marker and a newer
     * write replaces the older one.
     */
    private const val KEY_PREFIX = "desk_view_publication:"

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope's work.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("DeskViewPublication"),
    )
    private val worker = MutationRecoveryWorker(
        scope,
        ::recover,
    )

    internal fun recordInTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        // Must run inside a transaction so the marker commits or rolls back together with the
        // caller's writes.
        check(database.inTransaction())
        ShopDataScope.requirePublishedBinding(token)
        val entity = CoreKeyValueEntity(
            key = "$KEY_PREFIX${token.shopId}",
            value = JSONObject().apply {
                put("shopId", token.shopId)
                // A fresh random version makes every write distinct, which lets recover's
                // compare-before-delete spare a marker rewritten while recovery was running.
                put("version", UUID.randomUUID().toString())
            }.toJSONString(),
        )
        database.coreKeyValueDao().insertOrReplace(entity)
    }

    fun request(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        try {
            worker.request(database, token)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Toaster.logSyncFailure(
                "DeskViewPublication",
                "桌台视图登记失败，保留原责任 token=$token",
                null,
                error,
            )
        }
    }

    // Returns true once no pending publication entry remains for the shop.
    internal fun recover(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ): Boolean {
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
        val dao = database.coreKeyValueDao()
        val entity = dao.getByKey("$KEY_PREFIX${token.shopId}")
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
        // No marker means nothing is left to publish, which counts as done.
        if (entity == null) return true
        return try {
            val payload = JSON.parseObject(entity.value)
                ?: throw IllegalArgumentException("Required value was null.")
            // A payload for another shop or with a blank version throws here and ends in the catch
            // below, keeping the marker and returning false.
            require(payload.getLong("shopId") == token.shopId && !payload.getString("version").isNullOrBlank())
            synchronized(DeskInfoUtil.cacheLock) {
                synchronized(ShopDataScope.bindingCoordinator.publishedIdentityLock) {
                    // The binding is checked again while both locks are held, so the snapshot is
                    // cleared only if the token is still the bound one.
                    ShopDataScope.requirePublishedBinding(token)
                    DeskInfoUtil.cachedDeskSnapshot = null
                }
            }
            OrderUtil.invalidateCommittedTableSnapshot(token)
            // If publishing returns false, check throws IllegalStateException, which the catch
            // turns into a logged failure with the marker kept.
            check(
                OrderSyncBridge.publishCommittedDeskProjection(token) {
                    validateExecution()
                    ShopDataScope.requirePublishedBinding(token)
                },
            ) { "桌台视图监听尚未全部完成" }
            val validateInTransaction = {
                validateExecution()
                ShopDataScope.requirePublishedBinding(token)
            }
            val removePublication = {
                if (dao.getByKey(entity.key)?.value == entity.value) {
                    dao.delete(entity)
                }
            }
            CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(database)}",
            ) {
                database.runInTransaction(
                    Runnable {
                        validateInTransaction()
                        removePublication()
                    },
                )
            }
            // A marker replaced during recovery is not deleted, so this read makes the result
            // false.
            val cleared = dao.getByKey(entity.key) == null
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
            cleared
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Toaster.logSyncFailure(
                "DeskViewPublication",
                "桌台视图发布失败，保留原责任 token=$token key=${entity.key}",
                entity.value,
                error,
            )
            false
        }
    }
}
