package com.selvero.xyxpos.core.data.order

/** No batch of the order still waits for an approval decision (INIT); batches without approval pass. */
internal fun List<String?>.approvalComplete(): Boolean =
    none { OrderApprovalStatus.fromValue(it) == OrderApprovalStatus.INIT }
