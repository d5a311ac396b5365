/*
 * Maps the set of enabled KDS work responsibilities to the first KDS process stage a new order's
 * main record starts in.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.kds.KdsWorkResponsibility

/**
 * 新订单主单初始 KDS 位置由启用厨显承接责任决定。
 */
internal object OrderInitialKdsProcessPolicy {
    /**
     * The list order sets priority: the first listed responsibility that is present decides the
     * stage.
     */
    private val stages = listOf(
        KdsWorkResponsibility.PREP to OrderGoodsKdsProcess.WAIT_GARNISH,
        KdsWorkResponsibility.MAKE to OrderGoodsKdsProcess.WAIT_COOKING,
        KdsWorkResponsibility.PASS to OrderGoodsKdsProcess.WAIT_PASS,
    )

    /**
     * For example, {MAKE, PASS} gives WAIT_COOKING, while an empty set matches nothing and falls
     * back to COMPLETED.
     */
    fun resolve(responsibilities: Set<KdsWorkResponsibility>): OrderGoodsKdsProcess {
        return stages
            .mapNotNull { (responsibility, process) -> process.takeIf { responsibility in responsibilities } }
            .firstOrNull()
            ?: OrderGoodsKdsProcess.COMPLETED
    }
}
