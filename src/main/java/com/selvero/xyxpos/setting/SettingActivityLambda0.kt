package com.selvero.xyxpos.setting

import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.ordersystem.device.DeviceDirectorySnapshot
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.Unit
import org.json.JSONObject

/**
 * Each classId selects one fixed action. Some actions return a value and some only act and return
 * Unit; ids not listed fall through to reading the pending print tasks. Only the kinds that are
 * constructed (1, 2, 8, 11, 16, 17) stand here; the first commit's other kinds stand in
 * SettingActivityLambda0SpareBranches.
 */
class SettingActivityLambda0(
    val classId: Int
) : () -> Any? {

    // The first argument is ignored.
    constructor(unused: Any?, classId: Int) : this(classId)

    /**
     * Callers get back Any?, so each must cast the result to the type its classId produces.
     */
    override fun invoke(): Any? {
        return when (classId) {
            1 -> OrderSyncTaskService.currentLocalSn()
            2 -> OrderSyncTaskService.currentLocalDeviceType()?.toBackendDeviceType()
            11 -> {
                // A missing leader, or a snapshot from another shop, leader or epoch, makes this
                // null rather than reporting a revision.
                val leader = OrderSyncTaskService.deviceDirectoryLeader()
                // Only report the revision of a snapshot published by the current leader.
                (DeviceDirectoryRepository.publication.delegate as DeviceDirectorySnapshot?)
                    ?.takeIf {
                        leader != null &&
                            it.shopId == leader.shopId &&
                            it.leader == leader.leaderSn &&
                            it.epoch == leader.epoch
                    }
                    ?.revision
            }
            // Null when no device control request is published. Otherwise the request's instance
            // id, token and master fence are bundled into one Triple.
            8 -> OrderSyncTaskService.publishedDeviceControlRequest()?.let { request ->
                Triple(request.runtimeInstanceId, request.token, request.readMasterFence())
            }
            16 -> {
                // Without a current shop there is nothing to check, so the answer is false.
                val shopId = ShopDataScope.currentShopIdOrNull()
                if (shopId != null) {
                    val reservations = DeviceMasterSwitchCoordinator.reservations
                    // True while the shop's stored reservation has not yet expired.
                    synchronized(reservations) {
                        // Reservations are keyed by the shop id in decimal text. A missing entry
                        // means no reservation.
                        val string = (reservations.delegate as SharedPreferences)
                            .getString(shopId.toLong().toString(), null)
                        // The expires field is compared with the wall clock in milliseconds. A
                        // value equal to the current time already counts as expired.
                        string != null &&
                            JSONObject(string).getLong("expires") > System.currentTimeMillis()
                    }
                } else {
                    false
                }
            }
            17 -> ShopDataScope.captureTokenOrNull()?.let {
                OrderSyncTaskService.currentLocalRuntimeState()?.isHost != true
            } ?: false
            else -> synchronized(PendingPrintTaskStore) {
                // Both the refresh and the read happen while holding the store's monitor.
                PendingPrintTaskStore.refreshPendingTasks()
                PendingPrintTaskStore.pendingTasks.value
            }
        }
    }
}
