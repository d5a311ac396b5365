package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.log.CoreLogger
import org.json.JSONArray
import kotlin.coroutines.cancellation.CancellationException

/**
 * Outbox delivery-state checks and the diagnostics guard of the sync ledger. (The first commit
 * kept these in io.reactivex.plugins.RxJavaPlugins.)
 */
object RxJavaPlugins {
    /**
     * Reads an outbox row's delivery state and refuses a corrupt one: targets and acknowledged
     * peers must be non-blank, distinct JSON arrays, every acknowledged peer a target, a row marked
     * peer-acknowledged must have every target acknowledged, and rejection metadata must decode
     * strictly.
     */
    @JvmStatic
    fun validate(entity: SyncOutboxEntity): ValidatedSyncOutboxDeliveryState {
        val targets = strictSet(entity.targetSnsJson, "targetSns")
        val acknowledged = strictSet(entity.acknowledgedSnsJson, "acknowledgedSns")
        require(targets.containsAll(acknowledged)) { "Outbox 确认节点不在目标中 eventId=${entity.eventId}" }
        require(!entity.peerAcknowledged || acknowledged.containsAll(targets)) {
            "Outbox 设备确认状态与确认节点不一致 eventId=${entity.eventId}"
        }
        val rejections = decodeTerminalMetadataStrict(entity.lastError).orEmpty()
        return ValidatedSyncOutboxDeliveryState(targets, acknowledged, rejections, entity.peerAcknowledged)
    }

    /**
     * A retry is scheduled only for a live event (not completed, not under review, no terminal
     * rejection) that still owes a peer or the backend a delivery.
     */
    @JvmStatic
    fun canScheduleRetry(entity: SyncOutboxEntity, state: ValidatedSyncOutboxDeliveryState): Boolean {
        if (entity.state == SyncOutboxState.COMPLETED.name || entity.state == SyncOutboxState.NEEDS_REVIEW.name) {
            return false
        }
        if (state.terminalRejections.isNotEmpty()) return false
        val peerOwed = !state.peerDeliverySatisfied && (state.targetSns - state.acknowledgedSns).isNotEmpty()
        val backendOwed = entity.backendRequired && !entity.backendAcknowledged
        return peerOwed || backendOwed
    }

    /**
     * Runs diagnostic work that must never break the caller: a failure is logged under [label]
     * and gives null; cancellation is rethrown.
     */
    @JvmStatic
    inline fun <T> diagnosticOrNull(label: String, block: () -> T): T? =
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            CoreLogger.w("SyncDiagnostic", "诊断记录失败 label=$label\n${error.stackTraceToString()}")
            null
        }

    private fun strictSet(json: String, field: String): Set<String> {
        val array = runCatching { JSONArray(json) }
            .getOrElse { error -> throw IllegalArgumentException("Outbox $field JSON 损坏", error) }
        val values = (0 until array.length()).map { index -> array.getString(index).trim() }
        require(values.none { it.isBlank() }) { "Outbox $field 包含空节点" }
        require(values.distinct().size == values.size) { "Outbox $field 包含重复节点" }
        return values.toSet()
    }
}
