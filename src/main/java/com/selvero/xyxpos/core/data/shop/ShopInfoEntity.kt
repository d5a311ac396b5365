/*
 * Holds one shop's settings as immutable values, with times and dates kept as unparsed strings and
 * only the id required.
 */
package com.selvero.xyxpos.core.data.shop

/**
 * Being a data class, equals, hashCode and copy cover every property, so two instances match only
 * when all fields agree; any field except id may be null.
 */
data class ShopInfoEntity(
    val id: Long,
    val name: String?,
    val currencyId: Long?,
    val currencyPoint: Int?,
    val currencyCalculation: String?,
    val locationId: Long?,
    val address: String?,
    val businessStatus: Boolean?,
    val businessTime: String?,
    val controlPassword: String?,
    val startDate: String?,
    val endDate: String?,
    val status: Boolean?,
    val delFlag: String?,
    val logo: String?,
    val number: String?,
    val code: String?,
    val taxNumPrefix: String?,
    val timeZone: String?,
    val productTax: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val managePassword: String?,
    val sysUser: String?,
    val currencyType: ShopCurrencyType?,
    val currencyFormat: String?
)
