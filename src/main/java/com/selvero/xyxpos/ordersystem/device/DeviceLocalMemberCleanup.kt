/*
 * Deletes one device's local records for a caller-captured shop scope in a fixed order, then
 * notifies directory listeners; the three read helpers list the serial numbers still held by the
 * roster, the known devices and the pending purpose uploads.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import org.json.JSONArray
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * 设备成员的本地清理入口。
 *
 * 先校验调用方捕获的店铺范围，再删除同步路由、设备远端信息、设备详情、
 * 设备类型上传记录和设备目录中的该设备。
 */
object DeviceLocalMemberCleanup {
    /**
     * 按序列号删除单个设备的本地缓存，完成后通知设备目录变更。
     */
    suspend fun remove(context: Context, scope: ShopDataScopeToken, sn: String) {
        // A blank serial number fails with IllegalArgumentException before any store is touched.
        require(sn.isNotBlank())
        ShopDataScope.requireUnchanged(scope)

        OrderSyncTaskService.removeDeviceMemberRoutesBySn(context, scopeToken = scope, sn = sn)
        // 顶层函数，与本对象的 remove 同名，因此写全包名
        com.selvero.xyxpos.ordersystem.device.remove(context, scope, setOf(sn))
        // removeKnownDevice takes no token, so it is wrapped in withUnchanged to bind that step to
        // the captured scope.
        ShopDataScope.withUnchanged(scope) {
            CoreDeviceOnlineStore.removeKnownDevice(context, sn)
        }

        // Only this device's pending records, matched on the sn field, are passed to acknowledge.
        val relationTypeIds = DeviceTypeUploadStore.read(context, scope).records
            .filter { it.getString("sn") == sn }
        DeviceTypeUploadStore.acknowledge(
            context = context,
            token = scope,
            records = relationTypeIds
        )

        DeviceDirectoryRepository.purgeDevicesBySnInScope(
            scope = scope,
            snSet = setOf(sn)
        )
        // Reached only if no earlier step threw, so listeners are not notified after a partial
        // removal.
        CoreDeviceDirectory.notifyChanged()
    }

    /** The serial numbers in [scope]'s runtime roster (the rows [remove] edits). */
    fun rosterSns(context: Context, scope: ShopDataScopeToken): List<String> {
        ShopDataScope.requireUnchanged(scope)
        // Reads the JSON array stored under the shop id in the roster preferences; a missing entry
        // defaults to "[]", which gives an empty list.
        val rows = JSONArray(
            context.applicationContext
                .getSharedPreferences(CoreSyncEnvironment.preferencesName("device_runtime_roster"), Context.MODE_PRIVATE)
                .getString(scope.shopId.toString(), "[]"),
        )
        return (0 until rows.length()).map { rows.getJSONObject(it).getString("sn") }
    }

    /** The serial numbers of the current shop's known devices (the list removeKnownDevice edits). */
    fun knownDeviceSns(context: Context): List<String> =
        synchronized(CoreDeviceOnlineStore.knownDevicesLock) {
            // Keyed by the current shop id, not a token; loading holds knownDevicesLock, and the
            // mapping to sn runs after the lock is released.
            CoreDeviceOnlineStore.loadKnownDevicesLocked(context, ShopDataScope.requireCurrentShopId())
        }.map { it.sn }

    /** The serial numbers with a device-purpose record still to upload in [scope]. */
    suspend fun pendingPurposeSns(context: Context, scope: ShopDataScopeToken): List<String> =
        DeviceTypeUploadStore.read(context, scope).records.mapNotNull { it.getString("sn") }
}
