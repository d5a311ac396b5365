/*
 * Builds the text and state shown on settings screens from stored preferences, the locally bound
 * device record and live system services, and can also reboot the device. Each loader is a
 * standalone function that takes a Context and returns a value or UI state object, so none of them
 * depends on another having run first. loadGeneralSystemSummary checks the device binding against
 * the current shop scope and cached serial number, then hands a DeviceSummary to
 * buildGeneralSummary, which adds sound, brightness, network, environment and language text.
 * Several loaders read SharedPreferences files whose names include the current shop ID, so each
 * shop keeps separate values. rebootDevice tries SysApi first and then falls back to a shell
 * command, PowerManager and a root shell, in that order.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.sysapi.executeRebootCommand
import com.selvero.xyxpos.core.sysapi.logSysApiFailure
import com.selvero.xyxpos.core.print.execute.Okio.canConnectBluetooth
import com.selvero.xyxpos.ordersystem.device.deviceSnMatchesExactly
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.annotation.StringRes
import androidx.startup.StartupException

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplaySettingsStore
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.resolveDeviceDisplayName
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.fenravel.sdk.sysapi.SysApi

import java.net.Inet4Address
import java.util.concurrent.CancellationException

import kotlin.Pair
import kotlin.math.roundToInt

/**
 * Returns the stored area settings together with a short summary label. An empty selection means
 * all areas. Otherwise the IDs are sorted, and any ID whose desk area is missing or has a blank
 * name gets the unnamed-region text with that ID. For example, selected IDs {7, 3, 5} are sorted
 * to 3, 5, 7.
 */
fun loadAreaSelection(context: Context): Pair<TableDisplayAreaSettings, String> {
    val settings = TableDisplayAreaSettingsStore.read(context)
    val allAreas = DeskInfoUtil.loadDeskAreasBlocking()
    val summary = if (settings.selectedAreaIds.isEmpty()) {
        context.getString(R.string.core_common_all_areas)
    } else {
        val areaNameById = allAreas.associateBy { it.id }
        val selectedAreaNames = settings.selectedAreaIds
            .sorted()
            .map { areaId ->
                areaNameById[areaId]?.name
                    ?.trim()
                    .orEmpty()
                    .ifBlank { context.getString(R.string.setting_unnamed_region_format, areaId) }
            }
        when {
            selectedAreaNames.isEmpty() -> context.getString(R.string.core_common_all_areas)
            // One or two names are listed in full, for example "A, B".
            selectedAreaNames.size <= 2 -> selectedAreaNames.joinToString(", ")
            else -> {
                // With more than two names, only the first two are shown and the rest are counted.
                // For example, names A, B, C and D give "A, B +2".
                val preview = selectedAreaNames.take(2).joinToString(", ")
                "$preview +${selectedAreaNames.size - 2}"
            }
        }
    }
    return settings to summary
}

fun loadGeneralSystemSummary(context: Context): SettingGeneralSystemSummaryUiState {
    // If the device info JSON fails to parse or parses to null, or no shop scope token can be
    // captured, the result is the not-configured summary with an empty DeviceSummary. The sound,
    // network and other system fields are still filled in.
    val deviceInfo = runCatching {
        JSON.parseObject(OrderSyncBridge.currentLocalDeviceInfoJson())
    }.getOrNull()
        ?: return buildGeneralSummary(context, R.string.core_common_not_configured, DeviceSummary())
    val resolvedScope = runCatching { ShopDataScope.captureToken() }.getOrNull()
        ?: return buildGeneralSummary(context, R.string.core_common_not_configured, DeviceSummary())
    val resolvedCachedSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
    val resolvedDeviceSn = deviceInfo.getString("sn")?.trim().orEmpty()
    // Device details are used only when every check passes: the record is bound, it has a positive
    // id, its deptId equals the scope's shopId, the cached SN is not blank and the record's SN
    // matches it exactly. In every other case an empty DeviceSummary is used.
    val resolvedDevice = if (
        deviceInfo.getBoolean("bind") == true &&
        deviceInfo.getLong("id")?.takeIf { it > 0L } != null &&
        deviceInfo.getLong("deptId") == resolvedScope.shopId &&
        resolvedCachedSn.isNotBlank() &&
        resolvedDeviceSn.deviceSnMatchesExactly(resolvedCachedSn)
    ) {
        // Runtime state is only queried when CoreDeviceOnlineStore has a provider. Without one,
        // runtimeInfo stays null, so the online status is unknown and the name has no backup.
        val localRuntimeState = if (CoreDeviceOnlineStore.provider != null) {
            OrderSyncTaskService.currentLocalRuntimeState()
        } else {
            null
        }
        // Runtime info only counts when it belongs to the same shop binding and device SN.
        val runtimeInfo = localRuntimeState?.let {
            CoreLocalDeviceRuntimeInfo(
                shopId = it.shopId,
                bindingGeneration = it.bindingGeneration,
                sn = it.sn,
                displayName = it.displayName,
                deviceTypeCode = it.deviceType.toBackendDeviceType(),
                isHost = it.isHost.takeIf { _ -> it.roleReady },
                roleReady = it.roleReady,
                isOnline = it.serviceOnline,
            )
        }?.takeIf {
            // Runtime info is dropped when it comes from another shop, another binding generation,
            // a blank SN or a different SN. This stops stale runtime state from a previous binding
            // being shown.
            it.shopId == resolvedScope.shopId &&
                it.bindingGeneration == resolvedScope.generation &&
                it.sn.isNotBlank() &&
                it.sn.deviceSnMatchesExactly(resolvedCachedSn)
        }
        // A "type" string that is missing or not recognised gives null, which is shown as not
        // configured.
        val deviceType = BackendDeviceType.fromValue(deviceInfo.getString("type"))
        val resolvedRuntimeInfo = runtimeInfo
        val typeTextRes = when (deviceType) {
            null -> R.string.core_common_not_configured
            BackendDeviceType.WAITER -> R.string.setting_device_type_waiter
            BackendDeviceType.CASHIER -> R.string.setting_device_type_cashier
            BackendDeviceType.KDS -> R.string.setting_device_type_kds
            BackendDeviceType.AD -> R.string.setting_device_type_ad
            BackendDeviceType.SELF_SERVICE -> R.string.setting_device_type_self_service
            BackendDeviceType.DINING_QUEUE -> R.string.device_purpose_dining_queue
            // Backend-only kinds (server, printers, aggregation) are not a terminal's own type;
            // they read like a type that is not set.
            else -> R.string.core_common_not_configured
        }
        DeviceSummary(
            type = deviceType,
            typeText = context.getString(typeTextRes),
            nameText = resolveDeviceDisplayName(
                context = context,
                displayName = (deviceInfo.getString("name") ?: "").trim(),
                backupName = resolvedRuntimeInfo?.displayName,
                isFocused = true,
            ),
            online = resolvedRuntimeInfo?.isOnline,
            isHost = resolvedRuntimeInfo?.isHost ?: deviceInfo.getBoolean("host"),
        )
    } else {
        DeviceSummary()
    }
    // The not-configured resource passed here is what buildGeneralSummary shows as the service
    // status when online is null.
    return buildGeneralSummary(context, R.string.core_common_not_configured, resolvedDevice)
}

/**
 * Every system read is wrapped in runCatching, so a missing service or a failed query shows a
 * generic label instead of throwing.
 */
private fun buildGeneralSummary(
    context: Context,
    @StringRes fallbackDeviceTypeRes: Int,
    resolvedDevice: DeviceSummary,
): SettingGeneralSystemSummaryUiState {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    val alertVolumeText = if (audioManager == null) {
        context.getString(R.string.setting_prompt_volume)
    } else {
        val currentVolume = runCatching { audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) }.getOrNull()
        // The max volume is only queried after the current volume was read. Max is coerced to at
        // least 1 so a zero max cannot divide by zero. Example: current 7 and max 15 give 7/15*100
        // = 46.67, shown as 47.
        val maxVolume = currentVolume?.let {
            runCatching { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }.getOrNull()
        }
        if (currentVolume != null && maxVolume != null) {
            context.getString(
                R.string.setting_alert_volume_format,
                (currentVolume.toFloat() / maxVolume.coerceAtLeast(1) * 100f).roundToInt().coerceIn(0, 100),
            )
        } else {
            context.getString(R.string.setting_prompt_volume)
        }
    }
    val contentResolver = context.contentResolver
    val brightnessMode = runCatching {
        Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
    }.getOrNull()
    // Automatic mode shows the automatic label. Manual mode, or a mode that could not be read,
    // falls through to the raw 0–255 brightness value. For example, 128 gives 50.2, shown as 50.
    val brightnessText = if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
        context.getString(R.string.setting_brightness_automatic)
    } else {
        val brightness = runCatching {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }.getOrNull()
        if (brightness != null) {
            context.getString(
                R.string.setting_brightness_format,
                (brightness / 255f * 100f).roundToInt().coerceIn(0, 100),
            )
        } else {
            context.getString(R.string.setting_brightness)
        }
    }
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val wifiText = if (connectivityManager == null) {
        context.getString(R.string.setting_not_connected)
    } else {
        val network = runCatching { connectivityManager.activeNetwork }.getOrNull()
        val capabilities = network?.let {
            runCatching { connectivityManager.getNetworkCapabilities(it) }.getOrNull()
        }
        when {
            // A null active network or null capabilities both read as not connected. Transports
            // are checked in the order Wi-Fi, Ethernet, cellular, so a network with several
            // transports is labelled by the first match.
            capabilities == null -> context.getString(R.string.setting_not_connected)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                if (wifiManager == null) {
                    context.getString(R.string.setting_wi_fi_connected)
                } else {
                    // Android reports the SSID wrapped in quotes, and uses "<unknown ssid>" when
                    // it withholds the name. The quotes are stripped, and the placeholder or a
                    // blank value falls back to the generic Wi-Fi connected label.
                    @Suppress("DEPRECATION")
                    val ssid = runCatching { wifiManager.connectionInfo?.ssid }.getOrNull()
                        ?.trim()
                        ?.removePrefix("\"")
                        ?.removeSuffix("\"")
                        ?.takeIf { it.isNotBlank() }
                        ?.takeUnless { it == "<unknown ssid>" }
                    if (ssid != null && ssid.isNotBlank()) {
                        context.getString(R.string.setting_wi_fi_format, ssid)
                    } else {
                        context.getString(R.string.setting_wi_fi_connected)
                    }
                }
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                context.getString(R.string.setting_ethernet_is_connected)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                context.getString(R.string.setting_mobile_network_is_connected)
            else -> context.getString(R.string.setting_connected)
        }
    }
    // Both build values go through normalizeBuildConfigValue. Blank results are dropped and the
    // rest are joined with " / ". If both are blank, "--" is shown.
    val envText = listOf(normalizeBuildConfigValue("PROD"), normalizeBuildConfigValue("OUV"))
        .filter { it.isNotBlank() }
        .joinToString(" / ")
        .ifBlank { "--" }
    val languageText = context.getString(
        R.string.setting_current_language_format,
        context.getString(LanguageManager.getCurrentLanguage(context).nativeLabelResId),
    )
    return SettingGeneralSystemSummaryUiState(
        soundValueText = alertVolumeText,
        brightnessValueText = brightnessText,
        networkValueText = wifiText,
        networkEnvironmentValueText = envText,
        languageValueText = languageText,
        deviceType = resolvedDevice.type,
        deviceTypeResolved = true,
        isHost = resolvedDevice.isHost,
        deviceTypeText = resolvedDevice.typeText,
        deviceNameText = resolvedDevice.nameText,
        deviceServiceStatusText = resolvedDevice.online?.let {
            context.getString(if (it) R.string.setting_online else R.string.setting_offline)
        } ?: context.getString(fallbackDeviceTypeRes),
        deviceServiceOnline = resolvedDevice.online,
    )
}

/**
 * The per-shop preferences store the thresholds in seconds. Each is converted to whole minutes by
 * integer division and raised to at least 1. The defaults of 1200, 1800 and 2400 seconds give 20,
 * 30 and 40 minutes. A stored 90 gives 1, and a stored 30 gives 0, which is raised to 1.
 */
fun loadKdsTimeoutSettings(context: Context): KdsTimeoutSettings {
    val prefs = context.applicationContext.getSharedPreferences(
        "time_out_settings_${ShopDataScope.requireCurrentShopId()}",
        Context.MODE_PRIVATE,
    )
    val attentionMinutes = (
        prefs.getLong(
            "type_about_time_out_max",
            1200L,
        ) / 60L
        ).toInt().coerceAtLeast(1)
    val delayMinutes = (
        prefs.getLong(
            "type_time_out_max",
            1800L,
        ) / 60L
        ).toInt().coerceAtLeast(1)
    val seriousMinutes = (
        prefs.getLong(
            "type_time_out_serious_max",
            2400L,
        ) / 60L
        ).toInt().coerceAtLeast(1)
    // If the three values do not satisfy isValid, a default-constructed KdsTimeoutSettings is
    // returned instead of the stored values.
    return KdsTimeoutSettings(
        attentionMinutes,
        delayMinutes,
        seriousMinutes,
    ).takeIf { it.isValid } ?: KdsTimeoutSettings()
}

fun loadKdsStationSettings(context: Context) = KdsStationSettingsStore.read(context)

fun loadCustomerDisplayMode(context: Context) = CustomerDisplaySettingsStore.readMode(context)

/**
 * Every field goes through toDisplayValue, so each one receives either a raw value or null.
 */
fun loadAboutDeviceInfo(context: Context): SettingAboutDeviceInfoUiState {
    val fallbackProductModel = SettingAboutDeviceInfoProvider.toDisplayValue(android.os.Build.MODEL)
    // The cached SN is preferred, and a live lookup runs only when the cached value is blank.
    val cachedDeviceSn = SettingAboutDeviceInfoProvider.toDisplayValue(
        DeviceIdentifierUtils.cachedDeviceSn()
            .ifBlank { DeviceIdentifierUtils.getDeviceSn(context) },
    )
    // Takes the first non-loopback interface, in provider order, whose hardware address is
    // non-empty and usable. Each byte is masked with 0xFF before formatting, so a byte of -1
    // prints as FF instead of a sign-extended value. The result is colon-separated uppercase pairs
    // such as 0A:1B:….
    val interfaceMac = SettingAboutDeviceInfoProvider.networkInterfaces().asSequence()
        .filter { !it.isLoopback }
        .mapNotNull { networkInterface ->
            networkInterface.hardwareAddress
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString(":") { byte -> "%02X".format(byte.toInt() and 0xFF) }
        }
        .firstOrNull { SettingAboutDeviceInfoProvider.isUsableMacAddress(it) }
    val systemMac = runCatching {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        wifiManager?.connectionInfo?.macAddress
    }.getOrNull()?.takeIf { SettingAboutDeviceInfoProvider.isUsableMacAddress(it) }
    // The fallback order is interface MAC, then WifiManager MAC, then the wlan0 sysfs file.
    val wifiMac = SettingAboutDeviceInfoProvider.toDisplayValue(
        interfaceMac
            ?: systemMac
            ?: SettingAboutDeviceInfoProvider.readMacAddressFile("/sys/class/net/wlan0/address"),
    )
    // The adapter address is read only when canConnectBluetooth allows it. Otherwise, or when the
    // address is unusable, the hci0 sysfs file is read.
    val adapterMac = runCatching {
        if (canConnectBluetooth(context)) {
            BluetoothAdapter.getDefaultAdapter()?.address
        } else {
            null
        }
    }.getOrNull()?.takeIf { SettingAboutDeviceInfoProvider.isUsableMacAddress(it) }
    val bluetoothMac = SettingAboutDeviceInfoProvider.toDisplayValue(
        adapterMac ?: SettingAboutDeviceInfoProvider.readMacAddressFile("/sys/class/bluetooth/hci0/address"),
    )
    // Collects IPv4 addresses from non-loopback interfaces, with interfaces sorted by name.
    // Loopback addresses and blank hosts are removed, duplicates are dropped, and the rest are
    // joined with " / ". With no addresses, an empty string is passed on.
    val ipAddress = SettingAboutDeviceInfoProvider.toDisplayValue(
        SettingAboutDeviceInfoProvider.networkInterfaces().asSequence()
            .filter { !it.isLoopback }
            .sortedBy { it.name }
            .flatMap { networkInterface -> networkInterface.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .filterNot { address -> address.isLoopbackAddress }
            .mapNotNull { address -> address.hostAddress }
            .filter { host -> host.isNotBlank() }
            .distinct()
            .toList()
            .joinToString(" / "),
    )
    // Builds "versionName.versionCode". On API 33 and above it uses PackageInfoFlags, and from API
    // 28 it uses longVersionCode. A null name trims to empty, so version code 7 gives ".7". Any
    // failure passes null.
    val appVersion = SettingAboutDeviceInfoProvider.toDisplayValue(
        runCatching {
            val packageInfo = if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            val versionCode = if (Build.VERSION.SDK_INT >= 28) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            "${(packageInfo.versionName ?: "").trim()}.$versionCode"
        }.getOrNull(),
    )
    // The firmware text prefers Build.DISPLAY, then VERSION.INCREMENTAL, and finally
    // VERSION.RELEASE.
    val systemVersion = android.os.Build.DISPLAY
        .takeIf { it.isNotBlank() }
        ?: android.os.Build.VERSION.INCREMENTAL.takeIf { it.isNotBlank() }
        ?: android.os.Build.VERSION.RELEASE
    return SettingAboutDeviceInfoUiState(
        model = fallbackProductModel,
        serialNumber = cachedDeviceSn,
        wlanMacAddress = wifiMac,
        bluetoothMacAddress = bluetoothMac,
        ipAddress = ipAddress,
        appVersion = appVersion,
        firmwareVersion = SettingAboutDeviceInfoProvider.toDisplayValue(systemVersion),
    )
}

fun loadBusinessPreferences(context: Context): SettingBusinessPreferences {
    // Stored receive sources are mapped to option keys, and keys that are not supported are
    // dropped. An empty result becomes ALL before normalizeOrderSourceOptions runs.
    val savedOrderSourceOptions = SettingBusinessPreferenceStore.supportedOrderSourceOptions
        .let { supportedOrderSourceOptions ->
            val selectedOrderSources = OrderReceiveSourcePreferenceStore.read(
                context,
                ShopDataScope.requireCurrentShopId(),
            ).sources
            selectedOrderSources
                .map { source ->
                    when (source) {
                        OrderReceiveSource.ALL -> SettingOptionKey.ORDER_SOURCE_ALL
                        OrderReceiveSource.KIOSK -> SettingOptionKey.ORDER_SOURCE_KIOSK
                        OrderReceiveSource.PAD -> SettingOptionKey.ORDER_SOURCE_PAD
                        OrderReceiveSource.MOBILE_QUICK_ORDER -> SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER
                        OrderReceiveSource.MOBILE_TABLE_ORDER -> SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER
                        OrderReceiveSource.THIRD_PARTY_DELIVERY -> SettingOptionKey.ORDER_SOURCE_THIRD_PARTY_DELIVERY
                    }
                }
                .filter(supportedOrderSourceOptions::contains)
                .toSet()
                .ifEmpty { setOf(SettingOptionKey.ORDER_SOURCE_ALL) }
        }
        .let(SettingBusinessPreferenceStore::normalizeOrderSourceOptions)
    val prefs = context.applicationContext.getSharedPreferences(
        "setting_business_preferences_${ShopDataScope.requireCurrentShopId()}",
        Context.MODE_PRIVATE,
    )
    // The voice prompt defaults to enabled when no value has been saved for the shop.
    return SettingBusinessPreferences(
        orderSourceOptions = savedOrderSourceOptions,
        orderVoicePromptEnabled = prefs.getBoolean("order_voice_prompt_enabled", true),
    )
}

/**
 * Returns true once a reboot request was issued without an exception. A SysApi failure throws
 * StartupException and tries no fallback. When SysApi is unavailable, the shell command,
 * PowerManager and root shell are tried in order.
 */
fun rebootDevice(context: Context): Boolean {
    val sysApiManager = SysApiManager.getInstance(context)
    // Cancellation is checked before and after binding, so a cancelled execution stops before any
    // reboot is attempted.
    SysApiManager.throwIfExecutionCancelled(null)
    sysApiManager.bind(-1L, null)
    SysApiManager.throwIfExecutionCancelled(null)
    var sysApi: SysApi? = sysApiManager.getSysApi()
    // SysApi can still be null right after bind while the connection is pending.
    if (sysApi == null) {
        // Poll for the service connection for up to two seconds, but never block the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val startedAt = SystemClock.elapsedRealtime()
            while (sysApi == null) {
                // Each sleep lasts at most 50 ms, so cancellation is checked about every 50 ms.
                // Example: when 1980 ms have elapsed, the last sleep is 20 ms.
                val remainingMillis = 2000L - (SystemClock.elapsedRealtime() - startedAt)
                if (remainingMillis <= 0L) {
                    Log.w("SysApiManager", "等待 SysApi 连接超时 timeoutMillis=2000")
                    break
                }
                SysApiManager.throwIfExecutionCancelled(null)
                try {
                    Thread.sleep(minOf(50L, remainingMillis))
                } catch (error: InterruptedException) {
                    // The interrupt flag is restored before throwing, so callers can still see
                    // that the thread was interrupted, and the InterruptedException is attached as
                    // the cause.
                    Thread.currentThread().interrupt()
                    val cancellation = CancellationException("SysApi connection wait interrupted")
                    cancellation.initCause(error)
                    throw cancellation
                }
                SysApiManager.throwIfExecutionCancelled(null)
                sysApi = sysApiManager.getSysApi()
            }
        } else {
            // On the main thread there is no waiting, so a SysApi that is not yet connected goes
            // straight to the fallbacks.
            Log.w("SysApiManager", "主线程禁止等待 SysApi 连接")
        }
    }
    if (sysApi != null) {
        try {
            sysApi.reboot()
            Log.i("SysApiPowerHelper", "使用 SysApi 重启设备")
        } catch (error: Exception) {
            // The cancellation check runs with the caught error before the failure is logged and
            // rethrown as StartupException.
            SysApiManager.throwIfExecutionCancelled(error)
            logSysApiFailure("reboot", error)
            throw StartupException("reboot", error)
        } catch (error: LinkageError) {
            SysApiManager.throwIfExecutionCancelled(error)
            logSysApiFailure("reboot", error)
            throw StartupException("reboot", error)
        }
    } else {
        Log.w("SysApiPowerHelper", "SysApi 不可用，无法重启")
        // The shell reboot is tried first, and a true result returns at once.
        val rebootByShell = executeRebootCommand("shell", arrayOf("reboot"))
        if (rebootByShell) {
            return true
        }

        // PowerManager.reboot requires the REBOOT permission. A SecurityException is only logged
        // and falls through to the root shell, while other exceptions are rethrown as
        // StartupException. A null PowerManager also falls through to the root shell.
        try {
            (context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.let { powerManager ->
                powerManager.reboot(null)
                Log.i("SysApiPowerHelper", "使用 PowerManager 重启设备")
                return true
            }
        } catch (error: SecurityException) {
            logSysApiFailure("reboot-permission", error)
        } catch (error: Exception) {
            SysApiManager.throwIfExecutionCancelled(error)
            logSysApiFailure("reboot-unconfirmed", error)
            throw StartupException("reboot", error)
        }
        // The root shell result is returned as is, so false means every path failed.
        return executeRebootCommand("root shell", arrayOf("su", "-c", "reboot"))
    }
    // Reached only after sysApi.reboot() returned without throwing.
    return true
}
