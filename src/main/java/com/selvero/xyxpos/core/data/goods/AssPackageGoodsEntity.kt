/*
 * Immutable record of one goods entry inside a package; packageId, goodsId, quantity, price and
 * stallId may all be null.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class AssPackageGoodsEntity(
    val id: Long,
    val deptId: Long,
    val packageId: Long?,
    val goodsId: Long?,
    val quantity: Int?,
    val price: BigDecimal?,
    val goodsName: String?,
    val stallId: Long?
)
