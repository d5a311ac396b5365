package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object DeviceUnbindNoticeCoordinator {
    val recovery =
        Logger(CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("DeviceUnbindNotice")))

    fun resume(context: Context, token: ShopDataScopeToken) {
        // repairAttempted turns true only once the block has run. The first condition stays false
        // until the upload has been scheduled, and both also require the shop scope to still
        // match.
        var repairAttempted = false
        recovery.launch(
            "confirmedLocalDeviceUnbind",
            token,
            { repairAttempted && ShopDataScope.captureTokenOrNull() == token },
            { ShopDataScope.captureTokenOrNull() == token },
        ) {
            repairAttempted = true
            DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(context)
        }
    }
}
