package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.XLog
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// A member of OrderSyncBackgroundTasks.kt of the first commit that nothing calls, word for word; it
// calls OrderSyncTaskService.requestMasterDataFromMasterIfNeeded, which no file of this build holds.


internal fun requestAdvertisementRefreshTask(
    context: DeviceControlRequestContext,
    syncManager: MasterSlaveSyncManager,
): suspend CoroutineScope.() -> BusinessMessageDispatchResult = {
    context.requireCurrent()
    val decision = context.readPublishedRole()
    val localProfile = decision?.localProfile
    if (localProfile != null && XLog.receivesHostAdvertisements(localProfile)) {
        // Runs only when a published role exists and its local profile receives host
        // advertisements. Otherwise an empty dispatch result is returned without any request.
        val result = OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
            syncManager,
            MasterDataTransferPurpose.LIVE_DATA_REFRESH,
            token = context.token,
            mode = MasterDataSyncMode.ADVERTISEMENT_ONLY,
        )
        // The context is checked again after the request, before its result is returned.
        context.requireCurrent()
        result
    } else {
        OrderSyncTaskService.emptyBusinessMessageDispatchResult()
    }
}
