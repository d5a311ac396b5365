/*
 * Pairs a boundary type and its triggering process id with the order ids it covers.
 */
package com.selvero.xyxpos.core.data.order

data class PreparedProcessBoundary(
    val type: OrderProcessUploadBoundaryType,
    val triggerProcessId: Long,
    val orderIds: List<Long>,
)
