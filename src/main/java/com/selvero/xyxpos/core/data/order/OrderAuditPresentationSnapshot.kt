/*
 * Carries an order's type, table name and take number, each of which may be null.
 */
package com.selvero.xyxpos.core.data.order

data class OrderAuditPresentationSnapshot(
    val orderType: String?,
    val tableName: String?,
    val takeNo: String?,
)
