/*
 * Top-level helpers for the settings component: they open screens (the DMS permission activity,
 * activation, and settings routes through JumpCenter), watch network changes, and read or clear
 * device state kept in shared preferences and CorePreferenceCache. Several helpers share the
 * "sync_local_device_config" file and its "device_type" entry, and they differ only in how a
 * failed synchronous commit is reported. Some return the commit result, and others throw
 * IllegalStateException so the caller's flow stops. The preference helpers in this file open their
 * files through the application context.
 */
package com.selvero.xyxpos.setting.component

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.isSelfService
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.router.JumpCenter

/**
 * 打开 DMS 主包内的权限启动页。
 *
 * 若组件不存在或系统拒绝启动，记录日志并在当前页提示失败。
 */
internal fun openDmsHome(
    context: android.content.Context,
) {
    // An explicit ComponentName targets an activity in another package, so no intent resolution
    // takes place and a missing package fails at startActivity.
    val intent = android.content.Intent().apply {
        component = android.content.ComponentName(
            "com.selvero.xyxpos.dms",
            "com.selvero.xyxpos.dms.ui.DMSPermissionActivity",
        )
        // A non-Activity context, such as an application or service, has no task to join, and
        // Android rejects the start unless FLAG_ACTIVITY_NEW_TASK is set.
        if (context !is android.app.Activity) {
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
    // ActivityNotFoundException and SecurityException both extend RuntimeException, so an absent
    // package or a denied start is logged and shown as a notice instead of crashing.
    try {
        context.startActivity(intent)
    } catch (error: RuntimeException) {
        com.selvero.xyxpos.core.log.CoreLogger.e("CoreDmsNavigation", "打开 DMS 首页失败 intent=$intent", error)
        com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager.showError(context.getString(R.string.core_dms_open_failed))
    }
}

/**
 * 注册系统网络回调，网络变化时请求 Core 重新检查网络状态；连接服务不可用时返回 false。
 */
internal fun registerConnectivityCallback(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    // All three callbacks share this lambda and discard the Network argument, so every event only
    // asks Core to re-check the whole state.
    val onChange = { requestConnectivityRefresh(context) }
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onChange()

        override fun onLost(network: Network) = onChange()

        // Capability changes can arrive many times for the same network, and each one requests
        // another refresh.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = onChange()
    }
    // 去掉默认附带的能力要求，使受限、非信任和 VPN 网络也会回调
    manager.registerNetworkCallback(
        NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build(),
        callback,
    )
    // A true result means only that the registration call returned. It says nothing about the
    // current network.
    return true
}

/**
 * 读取当前 Wi-Fi 连接的信号强度（RSSI），无法读取时返回 null。
 */
internal fun readWifiRssi(context: android.content.Context): Int? {
    val wifiManager = context.getSystemService(android.content.Context.WIFI_SERVICE)
            as? android.net.wifi.WifiManager
    // Null comes only from a missing WifiManager or a null connectionInfo. Any Int the platform
    // reports is passed through unchanged.
    return wifiManager?.connectionInfo?.rssi
}

/**
 * 请求 Core 重新检查一次网络状态。
 */
internal fun requestConnectivityRefresh(context: android.content.Context) {
    com.selvero.xyxpos.core.network.CoreConnectivityMonitor.requestRefresh(context)
}

/**
 * 读取设备换绑后待清理的门店。
 */
internal fun loadRebindCleanupShops(context: Context) =
    DeviceBindingStore.readRebindCleanupShops(
        context.applicationContext.getSharedPreferences("remote_device_binding_info", Context.MODE_PRIVATE),
    )

/**
 * 清除同步端保存的设备用途，返回是否写入成功。
 */
internal fun removeSyncDeviceType(context: Context): Boolean {
    val preferencesContext = context.applicationContext
    val sharedPreferences = preferencesContext.applicationContext
        .getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
    // commit writes synchronously and returns false on failure. Removing a key that is already
    // absent still counts as a successful write.
    return sharedPreferences.edit().remove("device_type").commit()
}

/**
 * 同步保存已激活状态，保存失败时抛出异常。
 */
internal fun saveActivatedStatus(context: android.content.Context) {
    // The committed variant is used so that a failed write is detected here. The exception then
    // aborts the caller before it continues as if the device were activated.
    if (!com.selvero.xyxpos.core.preference.CorePreferenceCache.saveCachedActivationStatusCommitted(context, true)) {
        throw IllegalStateException("设备绑定信息保存失败")
    }
}

/**
 * 读取本机设备绑定信息。
 */
internal fun loadDeviceBinding(context: Context) = DeviceBindingStore.load(context)

/**
 * 同步保存未激活状态，保存失败时抛出异常。
 */
internal fun saveDeactivatedStatus(context: android.content.Context) {
    if (!com.selvero.xyxpos.core.preference.CorePreferenceCache.saveCachedActivationStatusCommitted(context, false)) {
        throw IllegalStateException("设备绑定信息保存失败")
    }
}

/**
 * 清除缓存的激活状态。
 */
internal fun clearActivationStatus(context: Context) {
    CorePreferenceCache.clearCachedActivationStatus(context)
}

/**
 * 清除同步端保存的设备用途，写入失败时抛出异常。
 */
internal fun removeSyncDeviceTypeCommitted(context: Context) {
    val preferencesContext = context.applicationContext
    val sharedPreferences = preferencesContext.applicationContext
        .getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
    // Same removal as removeSyncDeviceType, but a failed commit throws instead of returning false.
    if (!sharedPreferences.edit().remove("device_type").commit()) {
        throw IllegalStateException("设备绑定信息保存失败")
    }
}

/**
 * 保存缓存的激活状态。
 */
internal fun saveActivationStatus(context: Context) {
    CorePreferenceCache.saveCachedActivationStatus(context)
}

/** 后台吊销激活后清除同步端设备用途。 */
internal fun removeSyncDeviceTypeAfterRevoke(context: android.content.Context) {
    val preferencesContext = context.applicationContext
    val sharedPreferences = preferencesContext.applicationContext
        .getSharedPreferences("sync_local_device_config", 0)
    if (!sharedPreferences.edit().remove("device_type").commit()) {
        // A distinct message separates the background-revoke path from the other failures in logs.
        throw IllegalStateException("后台撤销激活后清除同步设备用途失败")
    }
}

/**
 * 清除已保存的应用语言并重新应用语言设置。
 */
internal fun resetAppLanguage(context: Context) {
    val applicationContext = context.applicationContext
    // Clearing runs first so that the update that follows no longer sees a saved language.
    LanguageManager.clearAppLanguage(applicationContext)
    LanguageManager.updateAppLanguage(applicationContext)
}

/**
 * 在新任务中打开激活页，并清空原有任务栈。
 */
internal fun openActivation(context: Context) {
    // CLEAR_TASK only takes effect together with NEW_TASK. The pair finishes the activities
    // already in the target task, so Back does not lead back to settings.
    context.startActivity(
        Intent(context, ActivationActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
    )
}

/**
 * 打开设置页（自助设备打开自助设置页），设置完成后返回调用方。
 */
internal fun openSettings(context: Context) {
    val uri = if (isSelfService()) {
        JumpCenter.buildUri("pos", "self_setting", "/self_setting")
    } else {
        JumpCenter.settingActivityUri(null)
    }
    val bundle = Bundle()
    // The extra is put under a raw string key, which must match what the setting screen reads.
    bundle.putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER", true)
    JumpCenter.jump(context, uri, bundle)
}

/**
 * 打开设备设置页并要求确认本机主机身份，设置完成后返回调用方。
 */
internal fun openDeviceSettingsConfirmLocalMaster(context: Context) {
    val uri = JumpCenter.settingActivityUri("device")
    val bundle = Bundle()
    bundle.putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER", true)
    // Both extras go into one bundle, so the device page receives the return request and the
    // local-master confirmation together.
    bundle.putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER", true)
    JumpCenter.jump(context, uri, bundle)
}

/**
 * 清理当前门店本地记录的主机 SN、起始时间和待处理记录；没有当前门店时视为成功。
 */
internal fun clearLocalMasterRecords(context: android.content.Context): Boolean {
    val preferencesContext = context.applicationContext
    val sharedPreferences = preferencesContext.applicationContext
        .getSharedPreferences("sync_local_device_config", android.content.Context.MODE_PRIVATE)
    val shopId = com.selvero.xyxpos.core.data.shop.ShopDataScope.currentShopIdOrNull()
    // With no current shop there are no per-shop keys to remove, so the file is left untouched and
    // the call reports success.
    if (shopId == null) return true
    // A shop id of 0 or less throws IllegalArgumentException. For example, a shopId of 0 fails
    // here before any key is built.
    require(shopId > 0L)
    // All three per-shop removals share one editor, so they are written in a single commit whose
    // result is returned.
    return sharedPreferences.edit()
        .remove(retrofit2.SyncLocalConfigPrefs.masterSnKey(shopId))
        .remove(retrofit2.SyncLocalConfigPrefs.masterSinceKey(shopId))
        .remove(retrofit2.SyncLocalConfigPrefs.pendingKey(shopId))
        .commit()
}
