package com.selvero.xyxpos.core.data.shop

/** When a scan order is paid: before the kitchen takes it, or after the meal (payModel values). */
enum class ShopScanConfigPayModel {
    BEFORE,
    AFTER,
}

/** The shop's scan-order rule for orders of [source] and [orderType], or null when none is set. */
fun List<*>.resolveScanOrderRule(source: ShopScanConfigSource, orderType: String?): ShopScanConfigEntity? =
    filterIsInstance<ShopScanConfigEntity>().firstOrNull { config ->
        ShopScanConfigSource.fromValue(config.source) == source && config.orderType == orderType
    }
