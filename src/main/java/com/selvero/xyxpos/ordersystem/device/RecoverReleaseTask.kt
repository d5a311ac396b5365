/*
 * Handles one stored release row within a recover round. It waits for a semaphore permit, checks
 * that the request is still current and that the row belongs to this shop, source device and
 * environment. It skips the row while its transaction is still active, asks ReleaseMasterAction to
 * release the target, and on success runs tracked shop-transaction work built from the database,
 * token, check and row.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.OutboxEntryLambda
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

internal class RecoverReleaseTask(
    private val permits: Semaphore,
    private val row: CoreKeyValueEntity,
    private val token: ShopDataScopeToken,
    private val source: String,
    private val validate: () -> Unit,
    private val isActive: (String) -> Boolean,
    private val release: ReleaseMasterAction,
    private val database: CoreRoomDatabase
) {
    suspend operator fun invoke() {
        // Acquired outside the try, so the finally block only returns a permit that was actually
        // taken.
        permits.acquire()
        try {
            validate()
            val value = JSONObject(row.value)
            val transactionId = value.getString("transactionId")
            val targetSn = value.getString("targetSn")
            // The key is rebuilt from the row's own fields and must equal the stored key; any
            // mismatch lands in the generic catch and is logged.
            require(
                value.getLong("shopId") == token.shopId &&
                    value.getString("sourceSn") == source &&
                    value.getString("environment") == CoreSyncEnvironment.current &&
                    row.key == key(token.shopId, transactionId, source, targetSn)
            ) {
                "切主释放归属不匹配 row=$row token=$token source=$source"
            }
            // The follow-up work runs only when the transaction is not active and the target
            // reported the release.
            if (!isActive(transactionId) && release(transactionId, targetSn)) {
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}",
                    ADManagerUtilLambda10(database, token, validate, OutboxEntryLambda(database, row), 1)
                )
            }
        } catch (exception: CancellationException) {
            // Rethrown so cancelling the round stops the task instead of being logged as a
            // failure.
            throw exception
        } catch (exception: Exception) {
            // Other failures are logged, not thrown, so the rest of the round keeps going.
            CoreLogger.e(
                "MasterSwitchRelease",
                "原准备释放未完成，等待下次真实恢复 token=$token row=$row",
                exception
            )
        } finally {
            permits.release()
        }
    }
}
