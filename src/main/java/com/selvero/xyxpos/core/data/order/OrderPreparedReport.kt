/*
 * Pairs a non-null report body with an optional flow configuration.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPreparedReport(
    val body: String,
    val flowConfig: OrderFlowConfigEntity?,
)
