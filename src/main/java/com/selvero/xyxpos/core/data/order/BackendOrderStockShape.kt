/*
 * Holds the goods and package stock rows that equality checks compare.
 */
package com.selvero.xyxpos.core.data.order

data class BackendOrderStockShape(
    val goods: List<GoodsStockShape>,
    val packages: List<PackageStockShape>,
)
