package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONObject

/**
 * After a switch to fence, asks each remote member in sns which master it acknowledges (PING, the
 * reply MasterSwitchConfirmation.decode reads) on the current device-control request. Throws
 * MASTER_SWITCH_MEMBERS_UNCONFIRMED when any member does not answer or names another master, so
 * the recovery step that runs this is tried again.
 */
internal suspend fun OrderSyncTaskService.confirmMasterSwitchMembers(
    sns: List<String>,
    fence: SyncLeaderFenceToken,
) {
    val context = captureDeviceControlRequest(null)
    check(context.token.shopId == fence.shopId) { "MASTER_SWITCH_SHOP_CHANGED fence=$fence" }
    val unconfirmed = sns.filterNot { sn ->
        val confirmed = runCatching {
            val body = requestDeviceControl(sn, "PING", JSONObject(), context)
            MasterSwitchConfirmation.decode(body, fence.shopId) == MasterSwitchConfirmation(fence, sn)
        }
        confirmed.exceptionOrNull()?.let { error ->
            if (error is kotlinx.coroutines.CancellationException) throw error
            CoreLogger.e("DeviceMasterSwitch", "切主成员确认失败 sn=$sn fence=$fence", error)
        }
        confirmed.getOrDefault(false)
    }
    check(unconfirmed.isEmpty()) { "MASTER_SWITCH_MEMBERS_UNCONFIRMED sns=$unconfirmed fence=$fence" }
}
