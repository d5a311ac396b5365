/*
 * Wraps three per-shop persistence steps as function objects: finishing a rebind cleanup, reading
 * the order source filter, and clearing sync configuration on device unbind.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferences

import retrofit2.SyncLocalConfigPrefs

/** 完成指定店铺的换店清理：从待清理集合中移除该店铺并同步提交。 */
class CompleteRebindCleanup(
    private val context: Context,
    private val shopId: Long
) : () -> Unit {
    override fun invoke() {
        // Uses the store's lock, so editing the pending set cannot interleave with a save that
        // merges into it; the literal names must match the store's constants.
        synchronized(DeviceBindingStore.boundShopIdSnapshotLock) {
            val prefs = context.applicationContext
                .getSharedPreferences("remote_device_binding_info", Context.MODE_PRIVATE)
            // Removing a shop that is not in the set leaves it unchanged, but it is still
            // committed.
            val remaining = DeviceBindingStore.readRebindCleanupShops(prefs) - shopId
            val committed = prefs.edit()
                .putStringSet(
                    "pending_rebind_cleanup_shops",
                    remaining.map { it.toString() }.toSet()
                )
                .commit()
            // A failed commit throws IllegalStateException, so the cleanup is not treated as done.
            check(committed) { "换店清理责任提交失败 shopId=$shopId" }
        }
    }
}

/** 读取店铺的订单来源筛选，无有效选项或包含全部时只返回全部。 */
class LoadOrderReceiveSourcePreferences(
    private val context: Context,
    private val shopId: Long
) : () -> OrderReceiveSourcePreferences {
    override fun invoke(): OrderReceiveSourcePreferences {
        val preferences = OrderReceiveSourcePreferenceStore.preferences(context, shopId)
        val storedValues = preferences.getStringSet("order_source_options", emptySet()) ?: emptySet()
        val sources = LinkedHashSet<OrderReceiveSource>()
        for (value in storedValues) {
            // Stored names that match no entry are ignored.
            val source = OrderReceiveSource.entries.firstOrNull { it.persistedName == value }
            if (source != null) {
                sources.add(source)
            }
        }
        val all = OrderReceiveSource.ALL
        // Example: {ALL, X} gives {ALL}, an empty set gives {ALL}, and {X, Y} stays {X, Y}.
        val selected = if (!sources.contains(all) && sources.isNotEmpty()) {
            sources.toSet()
        } else {
            setOf(all)
        }
        return OrderReceiveSourcePreferences(selected)
    }
}

/** 设备解绑时清除指定店铺的同步配置。 */
class DeviceUnbindSyncPersistence(
    private val context: Context,
    private val shopId: Long
) : () -> Any? {
    /**
     * Returns whatever clearForDeviceUnbind returns for this shop.
     */
    override fun invoke(): Any? = SyncLocalConfigPrefs(context).clearForDeviceUnbind(shopId)
}
