package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive

import kotlin.coroutines.coroutineContext

internal object DatabaseBootstrapExchange {
    private data class ServingScope(
        val peer: String,
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val authority: String,
    )

    private data class VerifiedSnapshotOffer(
        val version: DatabaseSnapshotVersion,
        val coveredEvents: List<String>,
        val chunkSha256: String,
        val exchangeNonce: String,
        val databaseDigest: String,
        val successor: DataNodeSuccessor? = null,
        val offeredToken: ShopDataScopeToken,
        val validateOrigin: () -> Unit,
    )

    private data class Pending(
        val peer: String,
        val token: ShopDataScopeToken,
        val validateOrigin: () -> Unit,
        val offer: CompletableDeferred<VerifiedSnapshotOffer>,
        val imported: CompletableDeferred<DatabaseSnapshotVersion>,
    )

    private data class Receipt(
        val version: DatabaseSnapshotVersion,
        val localRevision: Long,
        val localCoveredEvents: List<String>,
        val master: String,
        val session: String,
        val token: ShopDataScopeToken,
        val validateOrigin: () -> Unit,
    ) {
        suspend fun complete() {
            val database = CoreDatabaseManager.database
            // Captured so the non-suspending lambdas below, including the one run inside the
            // transaction, can still check for cancellation.
            val context = coroutineContext
            val checkActive = {
                context.ensureActive()
                validateOrigin()
            }
            checkActive()
            // The token must be the published binding before anything is written to the shop
            // database.
            ShopDataScope.requirePublishedBinding(token)
            checkActive()
            val roomDatabase = CoreDatabaseManager.database
            val writableDatabase = roomDatabase.openHelper.writableDatabase
            // Records the imported snapshot boundary inside the shop transaction.
            val recordImport = {
                recordImportedSnapshot(writableDatabase, token, version, localRevision)
            }
            CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(roomDatabase)}",
            ) {
                // Rechecking inside the transaction lets cancellation or a rejected origin throw
                // before the import record is written, so the transaction does not commit.
                roomDatabase.runInTransaction {
                    checkActive()
                    recordImport()
                }
            }
            // Readiness is published only after the import record has committed, and its guard
            // also requires the scope token to be unchanged.
            val readyTask =
                ReplicaSnapshotDelivery.publishReady(master, token, localCoveredEvents, session) {
                    validateOrigin()
                    ShopDataScope.requireUnchanged(token)
                }
            SnapshotDeliveryCleanup.schedule(
                database,
                master,
                token,
                localCoveredEvents,
                session,
                readyTask,
                validateOrigin,
            ) {
                ShopDataScope.requireUnchanged(token)
            }
            // The import is marked confirmed only after readiness is published and cleanup is
            // scheduled.
            InitialDataImportStore.completeConfirmed(
                CoreDatabaseManager.applicationContext,
                token.shopId,
                "version=$version localRevision=$localRevision localCoveredEvents=$localCoveredEvents " +
                    "master=$master session=$session token=$token",
            ) {
                validateOrigin()
                ShopDataScope.requireUnchanged(token)
            }
            BootstrapImageWarmup.refresh(token)
        }
    }

    private data class Prepared(
        val peer: String,
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val validateOrigin: () -> Unit,
        val version: DatabaseSnapshotVersion,
        val createdAt: Long,
        val coveredEvents: List<String>,
    )

    private class SharedSnapshot(
        val preparation: SnapshotPreparation,
        val database: File,
        val version: DatabaseSnapshotVersion,
        val databaseDigest: String,
    ) {
        /**
         * Starts at 1, so a newly built snapshot already counts one holder.
         */
        @Volatile
        var users: Int = 1
    }

    /**
     * Means the master data changed during the transfer and a full snapshot must be fetched again.
     */
    private class SnapshotChangedException :
        RetryableSnapshotException(
            "主 POS 数据在文件传输期间变化，需要重新获取完整快照",
        )

    /**
     * Extends IllegalStateException, so handlers for that type also catch retryable snapshot
     * failures.
     */
    private open class RetryableSnapshotException(
        message: String,
        cause: Throwable? = null,
    ) : IllegalStateException(message, cause)
}
