package com.selvero.xyxpos.core.kds

/** Baseline of one order's KDS notice. */
internal data class KdsOrderNoticeBaseline(
    val notice: KdsNotice,
    val families: List<KdsNoticeItem>,
    val commandRemovalQuantities: Map<Long, Int>,
    val commandMoveTarget: KdsNoticeMoveTarget?,
)
