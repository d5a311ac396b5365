package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType

/** 主数据刷新的工作作用域。 */
internal data class MasterDataRefreshWorkScope(
    val token: ShopDataScopeToken,
    val managerInstanceId: String,
    val localSn: String,
    val isHost: Boolean,
    val deviceType: SyncDeviceType,
    val localTerm: Long,
    val masterSn: String?,
    val masterTerm: Long,
)
