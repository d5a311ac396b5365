package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import org.json.JSONObject
import retrofit2.SyncLocalConfigPrefs

/*
 * The stores and steps DeviceShopBindingReconciler goes through when this device is activated for
 * a shop or moves to another one.
 */

/**
 * The device's sync channel as the local sync config stores it ("sync_local_device_config"). A
 * device is bound only in local mode: its sync runs over the LAN, and no remote (broker) channel
 * is configured; an older config that named one must be saved again first.
 */
internal object DeviceRemoteStore {
    private const val PREFS_NAME = "sync_local_device_config"

    /** Fails unless the sync config of [context]'s app is in local (LAN) mode. */
    fun requireLocalMode(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val channel = prefs.getString("channel_type", null)
        val brokerUri = prefs.getString("broker_uri", null)
        check((channel == null || channel == SyncChannelType.LAN.name) && brokerUri.isNullOrBlank()) {
            "DEVICE_NOT_IN_LOCAL_MODE channel=$channel broker=$brokerUri"
        }
    }

    /** As [requireLocalMode], for a caller that holds the binding generation (no context at hand). */
    fun requireLocalModeRequiredLocked() {
        requireLocalMode(checkNotNull(CoreDatabaseManager.applicationContext) { "DEVICE_CONTEXT_MISSING" })
    }
}

/**
 * Whether this device is in the middle of moving to another shop: marked when a fresh activation
 * has bound the new shop, cleared when it failed.
 */
internal object DeviceBootstrapStore {
    private const val PREFS_NAME = "device_bootstrap_state"
    private const val KEY_SHOP_SWITCHED = "shop_switched"

    /**
     * A switch is under way when the stored binding still names a shop or an earlier switch is
     * marked. With [clearSyncConfig], the bound shop's sync config (device type, master record) is
     * cleared, so the new shop assigns them again from its initial sync; answers whether it was.
     */
    fun detectRemoteSwitch(context: Context, clearSyncConfig: Boolean): Boolean {
        val appContext = context.applicationContext
        val boundShopId = DeviceBindingStore.load(appContext)?.deptId?.takeIf { it > 0L }
        val marked = prefs(appContext).getBoolean(KEY_SHOP_SWITCHED, false)
        CoreLogger.i("ShopContext", "shop switch detect boundShopId=$boundShopId marked=$marked")
        if (boundShopId == null || !clearSyncConfig) return false
        return SyncLocalConfigPrefs(appContext).clearForDeviceUnbind(boundShopId)
    }

    fun markShopSwitched(context: Context) {
        check(prefs(context).edit().putBoolean(KEY_SHOP_SWITCHED, true).commit()) { "SHOP_SWITCH_MARK_FAILED" }
    }

    fun clearShopSwitched(context: Context) {
        check(prefs(context).edit().remove(KEY_SHOP_SWITCHED).commit()) { "SHOP_SWITCH_CLEAR_FAILED" }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

/** The record, kept in the shop database, that this device's switch to a shop is ready. */
internal object DeviceShopStartupRecord {
    fun key(shopId: Long): String = "device_shop_switch_ready:$shopId"

    /** Stores the record for [shopId] (when it was written) while [assignmentGuard] passes. */
    fun writeSwitchReady(shopId: Long, assignmentGuard: () -> Unit) {
        require(shopId > 0L) { "invalid shop id $shopId" }
        val record = JSONObject().put("shopId", shopId).put("readyAt", System.currentTimeMillis())
        assignmentGuard()
        CoreDatabaseManager.getDatabase().coreKeyValueDao()
            .insertOrReplace(CoreKeyValueEntity(key(shopId), record.toString(), System.currentTimeMillis()))
        assignmentGuard()
    }
}

/**
 * The device's print execution: print work runs as a child of [job]. Before the bound shop's data
 * changes, the running work is cancelled and waited for, and later work runs under a new job.
 */
internal object OrderPrintRunner {
    @Volatile
    var job: Job = SupervisorJob()
        private set

    suspend fun cancelAndDrainDevicePrintRunner() {
        val running = synchronized(this) { job.also { job = SupervisorJob() } }
        running.cancelAndJoin()
    }
}

/** Drops the shop's cached print work: its background print queue and its pending reprints. */
internal fun OrderSyncTaskService.clearAllPrinterCachesForShop(
    context: Context,
    shopId: Long,
    expectedBindingGeneration: Long,
    onCleared: () -> Unit,
) {
    ShopDataScope.withActiveBindingGeneration(expectedBindingGeneration) {
        for (name in listOf("print_background_queue_$shopId", "pending_print_tasks_$shopId")) {
            check(context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()) {
                "PRINTER_CACHE_CLEAR_FAILED shop=$shopId file=$name"
            }
        }
        onCleared()
    }
}

/** Points the shop holder at [shopId], which the scope must already have: its caches are loaded again. */
internal fun ShopInfoManager.switchToShopUntil(shopId: Long) {
    ShopDataScope.requireUnchanged(shopId)
    clear()
    refreshCacheFromDatabase(CoreDatabaseManager.getDatabase())
    shopContextChangedListener?.invoke(shopId, peekShopInfo()?.name)
}
