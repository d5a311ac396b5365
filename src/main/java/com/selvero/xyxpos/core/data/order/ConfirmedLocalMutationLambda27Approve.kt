/*
 * Filters an approval detail before merging it into the approve queue. A detail that fails the
 * identity check or already existed is dropped. A detail hidden by its source is recorded but
 * removed from the queue. The rest is merged with its trusted source.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Offers an approval detail to the approve queue.
 *
 * Returns the result of merging it into the queue, or false when the detail is skipped or hidden by its source.
 */
internal fun offerApproveQueueChange(
    checkActive: () -> Unit,
    meta: ShopDataScopeToken,
    info: OrderInfoDetailEntity,
    existed: Boolean,
    board: Set<OrderReceiveSource>,
    pending: String?,
    pendingCheck: Boolean,
    source: OrderInfoEntity?,
    reliableSnapshot: Boolean,
): Boolean {
    checkActive()
    val infoSource = info.source
    val detailId = info.id
    // Trace.allows receives a detail id that may be null, and an accepted null id then makes
    // requireNotNull throw.
    if (!Trace.allows(meta.shopId, info.deptId, detailId, info.orderId, true, info.sourceSn)) {
        val orderId = info.orderId
        val deptId = info.deptId
        CoreLogger.w(
            "ApproveQueue",
            "忽略审核消息入队 reason=invalid_identity_or_shop detailId=$detailId orderId=$orderId deptId=$deptId expectedShopId=${meta.shopId}",
        )
        return false
    }
    val infoId = requireNotNull(detailId)
    // An existing detail returns false before it is recorded as a reliable snapshot.
    if (existed) return false
    // The id is recorded even when the detail turns out to be hidden below.
    OrderApproveQueueManager.reliableSnapshotDetailIds.add(infoId)
    if (!DpKt.isVisible(board, infoSource, pending)) {
        OrderApproveQueueManager.queue.remove(infoId)
        OrderApproveQueueManager.refreshCurrentAndCount()
        CoreLogger.i(
            "ApproveQueue",
            "审核消息已落库但按来源隐藏 detailId=$infoId source=${infoSource.orEmpty()} orderType=${pending.orEmpty()}",
        )
        return false
    }
    // The map is keyed by the source's id and is empty when there is no source; a source with a
    // null id throws.
    val trustedSources = source?.let { mapOf(requireNotNull(it.id) to it) } ?: emptyMap()
    return OrderApproveQueueManager.merge(info, pendingCheck, pending, board, trustedSources, reliableSnapshot)
}
