/*
 * Holds one goods record as an immutable value; apart from the required id, every field is
 * nullable, so readers must handle missing values.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * As a data class, equality, hashCode, toString and copy use every listed property; price, taxes
 * and vipPrice are BigDecimal, while the create and update times and the date, week and time
 * ranges stay unparsed strings.
 */
data class GoodsInfoEntity(
    val id: Long,
    val categoryId: Long?,
    val cover: String?,
    val name: String?,
    val code: String?,
    val price: BigDecimal?,
    val taxes: BigDecimal?,
    val vipPrice: BigDecimal?,
    val discountStatus: Boolean?,
    val discountRate: Int?,
    val unitId: Long?,
    val stallId: Long?,
    val status: Boolean?,
    val hasSpecification: Boolean?,
    val hasIngredient: Boolean?,
    val ingredientLimit: Boolean?,
    val hasPractice: Boolean?,
    val requiredPractice: Boolean?,
    val practiceMultiple: Boolean?,
    val weightDishes: Boolean?,
    val exclusive: Boolean?,
    val remark: String?,
    val makeTime: Int?,
    val ingredientMaxCount: Int?,
    val dateRange: String?,
    val weekRange: String?,
    val timeRange: String?,
    val tempPriceChange: Boolean?,
    val usedDiscount: Boolean?,
    val minCount: Int?,
    val incrementCount: Int?,
    val description: String?,
    val stockStrategy: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
)
