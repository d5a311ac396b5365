package com.selvero.xyxpos.core.kds

import java.math.BigDecimal

/** Baseline of one order's KDS notice. */
internal data class KdsOrderNoticeBaseline(
    val notice: KdsNotice,
    val families: List<KdsNoticeFamily>,
    val commandRemovalQuantities: Map<Long, BigDecimal>,
    val commandMoveTarget: KdsNoticeMoveTarget?,
)
