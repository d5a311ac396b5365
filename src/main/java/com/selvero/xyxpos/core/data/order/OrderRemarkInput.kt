/*
 * Carries remark text for a target given by a type and an id.
 */
package com.selvero.xyxpos.core.data.order

data class OrderRemarkInput(
    val targetType: OrderRemarkTargetType,
    val targetId: Long,
    val text: String,
)
