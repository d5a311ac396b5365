package com.selvero.xyxpos.core.data.realdata

/**
 * Tasks in rank order, with EMPLOYEE first and AD_SETTING last.
 */
val priority: List<RealDataSyncTask> = listOf(
    RealDataSyncTask.EMPLOYEE,
    RealDataSyncTask.GOODS_DATA,
    RealDataSyncTask.DESK_DATA,
    RealDataSyncTask.SHOP_SETTING,
    RealDataSyncTask.PAYMENT_SETTING,
    RealDataSyncTask.AD_SETTING
)
