package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.message.BusinessMessage
import org.json.JSONObject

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

    /**
     * A DEVICE_UNBOUND notice of the shop of token (the body recordDeviceUnbindNoticeTask
     * writes): when it names this device, the operator is told that the device was unbound. A
     * notice of another shop or a malformed body throws, so its receipt is not committed.
     */
    fun showBlockingBanner(context: Context, message: BusinessMessage, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        val body = JSONObject(message.body)
        val notice = CoreDeviceUnbindNotice(
            body.getString("requestId"),
            body.getLong("shopId"),
            body.getString("targetSn"),
            body.optLong("targetDeviceId").takeIf { it > 0L },
        )
        require(notice.shopId == token.shopId)
        if (notice.targetSn != DeviceIdentifierUtils.cachedDeviceSn()) return
        CoreProminentNoticeManager.showWarning(context.getString(R.string.device_unbound_notice))
    }
}
