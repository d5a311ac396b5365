/*
 * Result of an audit call; construction rejects non-terminal statuses.
 */
package com.selvero.xyxpos.core.data.order

data class OrderDetailAuditOutcome(
    val status: OrderApprovalStatus,
    val alreadyFinal: Boolean,
) {
    init {
        require(status.isTerminal) { "审核接口结果不能为 INIT" }
    }
}
