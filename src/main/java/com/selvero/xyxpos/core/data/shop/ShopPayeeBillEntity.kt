/*
 * Immutable record of a shop's bill header details; every field except id is nullable, so readers
 * must handle missing values.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopPayeeBillEntity(
    val id: Long,
    val logo: String?,
    val showNumber: Boolean?,
    val billName: String?,
    val companyName: String?,
    val companyAddress: String?,
    val taxNumber: String?,
    val phone: String?,
    val position: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?
)
