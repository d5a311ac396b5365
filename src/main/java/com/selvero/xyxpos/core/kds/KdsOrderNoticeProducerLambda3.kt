/*
 * Packs five unrelated deferred actions into one Function0: recording kitchen display items for an
 * approved order detail, logging an unavailable payment audit, resolving a single remote-bound
 * payment creation intent, merging restored staff login sessions into the shared registry, and
 * publishing a Wi-Fi signal level. Each constructor fixes classId and maps its arguments into the
 * four generic slots, and invoke casts them back in the matching branch. Slot order differs
 * between constructors, so value0 to value3 must be read through the mapping of the constructor
 * that built the instance. Only branch 2 returns a meaningful value; the others return Unit.
 */
package com.selvero.xyxpos.core.kds

import androidx.core.view.WindowInsetsControllerCompat

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentExecutor
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentState
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityRefreshController
import com.selvero.xyxpos.core.network.CoreWifiSignalLevel
import com.selvero.xyxpos.sync.pickup.PickupSyncLambda9

// One class backs several closures; classId picks the body that runs.
class KdsOrderNoticeProducerLambda3 private constructor(
    private val classId: Int,
    private val value0: Any?,
    private val value1: Long,
    private val value2: Any?,
    private val value3: Long,
) : Function0<Any?> {
    constructor(
        orderId: Long,
        detailId: Long,
        database: CoreRoomDatabase,
        scopeToken: ShopDataScopeToken,
    ) : this(0, database, orderId, scopeToken, detailId)

    constructor(
        sessionRegistryGeneration: Long,
        scopeToken: ShopDataScopeToken,
        loadedState: Pair<Map<String, PosStaffLoginSession>, Map<String, Long>>,
        targetShopId: Long,
    ) : this(3, loadedState, sessionRegistryGeneration, scopeToken, targetShopId)

    internal constructor(executor: PaymentCreationIntentExecutor, shopId: Long, paymentId: Long, isCurrentPayment: PickupSyncLambda9) : this(2, executor, shopId, isCurrentPayment, paymentId)

    internal constructor(rssiReader: () -> Int?, controller: CoreConnectivityRefreshController, generation: Long, signalGenerationSnapshot: Long) : this(4, rssiReader, generation, controller, signalGenerationSnapshot)

    constructor(shopId: Long, paymentId: Long, rawPayload: String?, exception: Exception) : this(1, rawPayload, shopId, exception, paymentId)

    /**
     * The branches for classIds 3 and 4 touch shared mutable state only inside a synchronized
     * block, so their check-then-write steps cannot interleave with other code holding the same
     * lock.
     */
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val database = value0 as CoreRoomDatabase
                val orderId = value1
                val scopeToken = value2 as ShopDataScopeToken
                val detailId = value3
                // Takes a fresh snapshot of the order and keeps only the items of detailId. It
                // records them with no previous state under an "approval_" source id.
                val current = KdsOrderNoticeProducer.capture(database, orderId, scopeToken)
                val duplicated = current.items.filter { it.detailId == detailId }
                KdsOrderNoticeProducer.recordDifference(
                    db = database,
                    baseline = null,
                    dirty = current.copy(items = duplicated),
                    eventId = "approval_${detailId}",
                    token = scopeToken,
                )
            }
            1 -> {
                val shopId = value1
                val paymentId = value3
                val rawPayload = value0 as String?
                val exception = value2 as Exception
                // The raw payload is interpolated as is, so a null payload appears as the text
                // null in the message.
                CoreLogger.e(
                    "PaymentAudit",
                    "\u672c\u673a\u652f\u4ed8\u5ba1\u8ba1\u4e0d\u53ef\u7528 shopId=$shopId paymentId=$paymentId raw=$rawPayload",
                    exception,
                )
            }
            2 -> {
                val executor = value0 as PaymentCreationIntentExecutor
                val shopId = value1
                val paymentId = value3
                val isCurrentPayment = value2 as PickupSyncLambda9
                val matches = executor.persistence.loadPending(shopId, paymentId).filter {
                    !it.isDeleted &&
                        it.intent.state == PaymentCreationIntentState.REMOTE_BOUND &&
                        it.operation.requestFingerprint == isCurrentPayment(it.operation)
                }
                // Zero matches yield null. One match yields a pair of the persisted remote payment
                // and the operation's channel snapshot. Two or more fail with an
                // IllegalStateException rather than picking one.
                if (matches.size > 1) error("PAYMENT_CREATION_IDENTITY_CONFLICT")
                return matches.singleOrNull()?.let { record ->
                    com.selvero.xyxpos.core.data.order.Impl23.requirePersistedRemotePayment(record) to record.operation.channelSnapshot
                }
            }
            3 -> {
                val sessionRegistryGeneration = value1
                val scopeToken = value2 as ShopDataScopeToken
                val loadedState = value0 as Pair<Map<String, PosStaffLoginSession>, Map<String, Long>>
                val targetShopId = value3
                synchronized(StaffLoginSessionRegistry.registryLock) {
                    if (StaffLoginSessionRegistry.initializationGeneration != sessionRegistryGeneration) {
                        // A newer initialization already ran; only a different scope is an error.
                        if (StaffLoginSessionRegistry.restoredScopeToken != scopeToken) {
                            error("\u5458\u5de5\u6ce8\u518c\u8868\u6062\u590d\u5df2\u5931\u6548")
                        }
                    } else {
                        // Removal markers from the loaded state and the in-memory registry are
                        // unioned, keeping the larger value per session id and treating an absent
                        // entry as 0. For example, loaded {a=5} and in-memory {a=7, b=2} give
                        // {a=7, b=2}.
                        val removed = (loadedState.second.keys + StaffLoginSessionRegistry.removedSessionIds.keys)
                            .associateWith { sessionId ->
                                maxOf(loadedState.second[sessionId] ?: 0L, StaffLoginSessionRegistry.removedSessionIds[sessionId] ?: 0L)
                            }
                        // On a duplicate serial number the in-memory session wins, since Map plus
                        // keeps the right-hand entry. Any session whose id is among the merged
                        // removal keys is then dropped, whichever side it came from.
                        StaffLoginSessionRegistry.sessionsBySn = (loadedState.first + StaffLoginSessionRegistry.sessionsBySn).filter { (_, session) ->
                            session.sessionId !in removed
                        }
                        // removedSessionIds is overwritten only after it has been read for both
                        // the union and the filter above.
                        StaffLoginSessionRegistry.removedSessionIds = removed
                        StaffLoginSessionRegistry.initializedShopId = targetShopId
                        StaffLoginSessionRegistry.initialized = true
                        StaffLoginSessionRegistry.restoredScopeToken = scopeToken
                    }
                }
            }
            else -> {
                val rssiReader = value0 as () -> Int?
                val controller = value2 as CoreConnectivityRefreshController
                val generation = value1
                val signalGenerationSnapshot = value3
                // Readings outside -126..-1, including 0 and null, fall through to UNKNOWN.
                val rssi = rssiReader()?.takeIf { it in -126..-1 }
                // For example, -60 is below -55 but at least -70, so it maps to GOOD, while -90
                // maps to VERY_WEAK.
                val level = rssi?.let { value ->
                    when {
                        value >= -55 -> CoreWifiSignalLevel.STRONG
                        value >= -70 -> CoreWifiSignalLevel.GOOD
                        value >= -85 -> CoreWifiSignalLevel.WEAK
                        else -> CoreWifiSignalLevel.VERY_WEAK
                    }
                } ?: CoreWifiSignalLevel.UNKNOWN
                synchronized(controller.publication) {
                    // The level is published only if neither the confirmed version nor the signal
                    // version has moved since this reading was scheduled, so a stale reading is
                    // dropped instead of overwriting newer state. The copy keeps all other state
                    // fields.
                    if (
                        controller.confirmedVersion == generation &&
                        controller.signalVersion == signalGenerationSnapshot
                    ) {
                        controller.publish(controller.state.value.copy(wifiSignalLevel = level))
                    }
                }
            }
        }
        return Unit
    }
}
