/*
 * Builds suspend lambdas for order sync. One turns a device-unbind notice into a reliable outbound
 * business message, reusing an existing outbox entry for the same request once it is checked to
 * match. The other asks the master for advertisement-only master data when the local role receives
 * host advertisements. Both check the shop scope token or request context again after their main
 * work, before persisting or returning.
 */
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

/**
 * The token must still match, the notice's shopId must equal token.shopId, and requestId and
 * targetSn must be non-blank. A notice whose target is this device's own serial produces no
 * message.
 */
internal fun recordDeviceUnbindNoticeTask(
    token: ShopDataScopeToken,
    notice: CoreDeviceUnbindNotice,
): suspend CoroutineScope.() -> Unit = {
    val type = BusinessMessageType.DEVICE_UNBOUND
    ShopDataScope.requireUnchanged(token)
    val requestId = notice.requestId
    val targetSn = notice.targetSn
    val shopId = notice.shopId
    require(shopId == token.shopId && !targetSn.isBlank() && !requestId.isBlank())
    // Only notices aimed at another device are sent out
    if (targetSn != OrderSyncTaskService.currentLocalSn()) {
        val database = CoreDatabaseManager.getDatabase()
        // Keying the outbox by requestId means repeated calls for one request find the same entry
        // instead of creating a second message.
        val outboxKey = "device_unbind_$requestId"
        val outbox = database.syncLedgerDao().getOutbox(outboxKey)
        var message: BusinessMessage? = null
        if (outbox != null) {
            val decoded = BusinessMessageCodec.decode(shopId, outbox.payloadJson)
            // An existing outbox entry must describe exactly the same notice
            val sameNotice = outbox.shopId == shopId &&
                outbox.eventType == "DEVICE_UNBOUND" &&
                decoded.type == type &&
                decoded.sourceSn == OrderSyncTaskService.currentLocalSn() &&
                decoded.targetSns == setOf(targetSn) &&
                run {
                    // Rebuilds the notice from the stored body. optLong returns 0 for a missing
                    // targetDeviceId, and any value not above 0 becomes null, so it matches a
                    // notice with no device id.
                    val json = JSONObject(decoded.body)
                    val storedRequestId = json.getString("requestId")
                    val storedShopId = json.getLong("shopId")
                    val storedTargetSn = json.getString("targetSn")
                    val storedTargetDeviceId = json.optLong("targetDeviceId")
                    CoreDeviceUnbindNotice(
                        storedRequestId,
                        storedShopId,
                        storedTargetSn,
                        if (storedTargetDeviceId > 0L) storedTargetDeviceId else null,
                    ) == notice
                }
            // A stored entry under this key that describes a different notice throws
            // IllegalStateException instead of being reused or overwritten.
            check(sameNotice) {
                "\u89e3\u7ed1\u901a\u77e5\u8d23\u4efb\u8eab\u4efd\u51b2\u7a81 notice=$notice event=$outbox"
            }
            message = decoded
        }
        if (message == null) {
            val businessMessageManager = OrderSyncTaskService.businessMessageManager
            val body = JSONObject()
                .put("requestId", requestId)
                .put("shopId", shopId)
                .put("targetSn", targetSn)
                .put("targetDeviceId", notice.targetDeviceId)
                .toString()
            // A fresh message uses the outbox key as its dedupe key and targets only targetSn.
            message = businessMessageManager.buildMessage(
                type,
                outboxKey,
                body,
                null,
                null,
                "device_unbind_$requestId",
                setOf(targetSn),
            )
        }
        // The token is checked again just before persisting, because the outbox lookup and message
        // build ran in between.
        ShopDataScope.requireUnchanged(token)
        OrderSyncTaskService.businessMessageManager.persistReliableMessage(database, message, token)
    }
}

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
        result.dispatch
    } else {
        OrderSyncTaskService.emptyBusinessMessageDispatchResult()
    }
}
