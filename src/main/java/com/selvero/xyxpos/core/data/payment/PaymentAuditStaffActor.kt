/*
 * Holds the staff id, name and source sn recorded for a payment audit.
 */
package com.selvero.xyxpos.core.data.payment

data class PaymentAuditStaffActor(
    val staffId: Long,
    val staffName: String,
    val sourceSn: String,
)
