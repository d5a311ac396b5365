package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity

/**
 * The package rows of an order as the settlement prices them: one goods line per package at the
 * package's price and count (its id, batch, name, category and kitchen state kept), so the
 * settlement calculator sums packages beside the dishes.
 */
internal fun OrderUtil.toSettlementGoodsItems(packages: List<OrderPackageItemEntity>): List<OrderGoodsItemEntity> =
    packages.map { item ->
        OrderGoodsItemEntity(
            id = item.id, detailId = item.detailId, goodsId = item.packageId, name = item.name,
            categoryId = item.categoryId, code = item.code, price = item.price, discountPrice = null,
            vipPrice = null, discountStatus = false, discountRate = null, unitId = null, stallId = null,
            hasSpecification = false, hasIngredient = false, ingredientLimit = false, hasPractice = false,
            requiredPractice = false, practiceMultiple = false, weightDishes = false, exclusive = false,
            ingredientItems = null, practiceItems = null, remark = item.remark, makeTime = null,
            maxCount = null, dateRange = null, weekRange = null, timeRange = null, tempPriceChange = false,
            usedDiscount = false, minCount = null, incrementCount = null, description = null,
            orderId = item.orderId, categoryName = item.categoryName, unitName = null,
            serveMeal = item.serveMeal, kdsProcess = item.kdsProcess, mealEndTime = item.mealEndTime,
            quantity = item.quantity?.toBigDecimal(), mealedCount = item.mealedCount?.toBigDecimal(),
            refundCount = item.refundCount?.toBigDecimal(), deptId = item.deptId, createBy = item.createBy,
            createTime = item.createTime, updateBy = item.updateBy, updateTime = item.updateTime,
            cover = item.cover, specId = null, practiceAmount = null, ingredientAmount = null,
            rushStatus = null, rushTime = null, specName = null,
        )
    }
