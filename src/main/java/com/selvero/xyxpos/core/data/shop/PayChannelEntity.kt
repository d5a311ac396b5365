/*
 * Immutable record for a payment channel row; every field except id is nullable.
 */
package com.selvero.xyxpos.core.data.shop

data class PayChannelEntity(
    val id: Long,
    val name: String?,
    val icon: String?,
    val status: Boolean?,
    val code: String?,
    val createBy: String?,
    val createTime: String?,
)
