package com.selvero.xyxpos.core.data.realdata

/**
 * The backend data-push routes, in the order MasterDataDistributionScopes.forRoute switches on.
 * Routes that [affectsDeskRuntime] carry one desk's runtime state (status, open-desk records) and
 * never go into a master-data table snapshot.
 */
enum class RealDataPushApiRoute(val affectsDeskRuntime: Boolean = false) {
    EMPLOYEE_INFO,
    SHOP_SETTING,
    SHOP_TAX_FEE,
    SHOP_STALL,
    SHOP_SERVICE_FEE,
    SHOP_SCAN_CONFIG,
    PICKUP_CALL_SETTING,
    DINING_QUEUE_SETTING,
    SHOP_PAYEE_BILL,
    SHOP_INFO,
    SHOP_ERASE_CONFIG,
    SHOP_ADDITIONAL_FEE,
    SHOP_NOTES,
    SHOP_CASH_DENOMINATION,
    AD_PLAN,
    AD_MATERIAL,
    PAYMENT_CHANNEL,
    MEMBER_PROMOTIONS,
    GOODS_TYPE_INFO,
    GOODS_SUPPLIES_INFO,
    GOODS_PACKAGE_INFO,
    GOODS_LABEL,
    GOODS_PRACTICE_CATEGORY,
    GOODS_INGREDIENT_CATEGORY,
    GOODS_UNIT,
    GOODS_PACKAGE,
    GOODS_INFO,
    GOODS_ENTITY,
    GOODS_PACKAGE_ENTITY,
    GOODS_CATEGORY,
    GOODS_SPECIFICATION,
    GOODS_PRACTICE,
    GOODS_INGREDIENT,
    GOODS_INVENTORY,
    DESK_BASE,
    DESK_AREA,
    DESK_MODEL,
    DESK_INFO,
    DESK_STATUS(affectsDeskRuntime = true),
    DESK_RECORD(affectsDeskRuntime = true),
}
