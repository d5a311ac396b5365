/*
 * Schedules a background pass that finishes per-peer delivery for outbox events a snapshot already
 * covered. The caller's list is copied, then handed with an Identity to the shared task launcher.
 * The launched block walks the events in order: it re-reads each outbox entity and completes
 * delivery for every acknowledged peer. Before each event and inside each completion, it re-checks
 * that the job is active, the shop binding is still published, the caller's origin check passes,
 * and the current authority key equals the captured one.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.order.Logger
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive

/** 收尾已被快照覆盖的旧投递；每一步都先确认协程、店铺绑定、来源与权威仍然有效。 */
internal object SnapshotDeliveryCleanup {
    private data class Identity(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val peer: String,
        val session: String,
        val authority: String?
    )

    private val tasks = Logger(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("SnapshotDeliveryCleanup"))
    )

    fun schedule(
        database: CoreRoomDatabase,
        peer: String,
        token: ShopDataScopeToken,
        captured: List<SnapshotCoveredEvent>,
        session: String,
        authority: String?,
        validateOrigin: () -> Unit,
        acknowledgedPeers: (SnapshotCoveredEvent) -> Iterable<String>
    ) {
        /**
         * Nothing is launched for an empty list.
         */
        if (captured.isEmpty()) return
        val events = captured.toList()
        val identity = Identity(database, token, peer, session, authority)
        fun validate() {
            ShopDataScope.requirePublishedBinding(token)
            validateOrigin()
            check(ReplicaSnapshotDelivery.authorityKey == authority) {
                "快照收尾权威已变化 identity=$identity events=$events"
            }
        }
        tasks.launch("snapshotCleanup:$peer", identity, ::validate, detail = { "identity=$identity events=$events" }) {
            val executionContext = coroutineContext
            // Captures this job's context so that the callback passed into the ledger completion
            // can still detect cancellation of this job.
            fun validateExecution() {
                executionContext.ensureActive()
                validate()
            }
            for (event in events) {
                validateExecution()
                var entity: SyncOutboxEntity? = null
                try {
                    entity = SyncEventLedger.outgoing(token.shopId, database, token, event.eventId)
                    // Skips events whose outbox row is gone or no longer matches the captured
                    // event, so a rewritten row is left untouched.
                    if (entity == null || !event.matches(entity)) continue
                    for (acknowledgedPeer in acknowledgedPeers(event)) {
                        SyncEventLedger.completeSnapshotPeerDelivery(
                            database,
                            entity,
                            acknowledgedPeer,
                            token,
                            ::validateExecution
                        )
                    }
                } catch (cause: CancellationException) {
                    // Rethrows cancellation so the job stops instead of logging it as a per-event
                    // failure.
                    throw cause
                } catch (cause: Exception) {
                    CoreLogger.e(
                        "ReplicaSnapshot",
                        "全库覆盖投递收尾失败 identity=$identity captured=$event event=$entity，保留原责任",
                        cause
                    )
                    // Re-checks after a logged failure: a lost binding or changed authority throws
                    // and ends the loop, otherwise the next event is tried.
                    validateExecution()
                }
            }
        }
    }
}
