/*
 * Small internal helpers: a Recomposer shutdown check, an ad-cache refresh wrapped in Result, a
 * handover-report request, an import-ack confirmation wrapper and a SharingCommand start check.
 */
@file:JvmName("AppRecomposerKt")

package androidx.compose.runtime

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.handover.HandoverReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.ADTargetCache
import com.selvero.xyxpos.sync.order.OrderCommandMemoryConfirmation
import com.selvero.xyxpos.sync.order.OrderTaskImportAck
import kotlinx.coroutines.flow.SharingCommand
import java.util.concurrent.CancellationException

/**
 * Only ShutDown matches, so ShuttingDown gives false.
 */
internal fun Recomposer.State.isShutDown(): Boolean = this == Recomposer.State.ShutDown

internal fun refreshAdCache(): Result<List<ADTargetCache>> = try {
    Result.success(ADManagerUtil.refreshCache())
} catch (e: Throwable) {
    // Cancellation must propagate instead of being wrapped as a failure
    if (e is CancellationException) {
        throw e
    }
    // Every other Throwable, including Errors, becomes a failed Result instead of propagating.
    Result.failure(e)
}

internal fun ShopDataScopeToken.requestHandoverReport() {
    // Fetches the database on every call and queues a report for this token.
    HandoverReportQueue.request(CoreDatabaseManager.getDatabase(), this)
}

internal fun OrderTaskImportAck.confirmOrderImport(): OrderCommandMemoryConfirmation =
    OrderCommandMemoryConfirmation(this)

/**
 * Any command other than START, such as STOP, gives false.
 */
internal fun SharingCommand.isStarted(): Boolean = this == SharingCommand.START
