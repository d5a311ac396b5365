/*
 * Holds one shop currency record; every field is nullable, compared by value.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopCurrencyType(
    val createBy: String?, val createTime: String?, val id: Long?,
    val countryId: Long?, val name: String?, val originCurrency: String?,
    val standardCurrency: String?, val chineseName: String?
)
