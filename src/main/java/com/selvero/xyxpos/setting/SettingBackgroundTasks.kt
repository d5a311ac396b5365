/*
 * Builds suspend lambdas that persist settings choices and one that folds sync progress into UI
 * state. The persisted settings are order receive sources, the voice prompt flag, the customer
 * display mode, KDS timeout limits and table display area settings. Each function only captures
 * its arguments, and nothing is read or written until the returned lambda runs in a
 * CoroutineScope. Shop-specific values go to SharedPreferences files whose names end in the shop
 * id current when the lambda runs.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplaySettingsStore
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferences
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Order matters here. The source set is written to preferences first, then to the in-memory cache
 * under its lock, and then a new revision counter value is published. Only after that is the voice
 * flag stored and the pending approval queue refreshed.
 */
internal fun saveBusinessPreferencesTask(
    activity: SettingActivity,
    preferences: SettingBusinessPreferences,
): suspend CoroutineScope.() -> Unit = {
    val context: Context = activity
    val optionKeys = SettingBusinessPreferenceStore.normalizeOrderSourceOptions(preferences.orderSourceOptions)
    val shopId = ShopDataScope.requireCurrentShopId()
    // Setting options map to order receive sources by their position in SettingOptionKey
    val sources = LinkedHashSet<OrderReceiveSource>()
    for (optionKey in optionKeys) {
        // Unknown ordinals fall back to ALL. For example, options at ordinals 7 and 9 give {KIOSK,
        // MOBILE_QUICK_ORDER}, while any option outside 6 to 11 adds ALL.
        val source = when (optionKey.ordinal) {
            6 -> OrderReceiveSource.ALL
            7 -> OrderReceiveSource.KIOSK
            8 -> OrderReceiveSource.PAD
            9 -> OrderReceiveSource.MOBILE_QUICK_ORDER
            10 -> OrderReceiveSource.MOBILE_TABLE_ORDER
            11 -> OrderReceiveSource.THIRD_PARTY_DELIVERY
            else -> OrderReceiveSource.ALL
        }
        sources.add(source)
    }
    require(shopId > 0L) { "shopId must be positive" }
    val normalizedSources = if (!sources.contains(OrderReceiveSource.ALL) && sources.isNotEmpty()) {
        // ALL anywhere in the set, or no sources at all, collapses to {ALL}, so {KIOSK, ALL} and
        // an empty set both store only ALL.
        sources.toSet()
    } else {
        setOf(OrderReceiveSource.ALL)
    }
    val editor = OrderReceiveSourcePreferenceStore.preferences(context, shopId).edit()
    val persistedNames = LinkedHashSet<String>()
    for (source in normalizedSources) {
        // Each source is stored by its persistedName in a string set under order_source_options.
        persistedNames.add(source.persistedName)
    }
    editor.putStringSet("order_source_options", persistedNames).apply()
    val memoryManager = OrderReceiveSourcePreferenceStore.memoryManager
    val sourcePreferences = OrderReceiveSourcePreferences(normalizedSources)
    synchronized(memoryManager.pendingLock) {
        // The cache entry for this shop is replaced while pendingLock is held.
        memoryManager.putLocked(shopId, sourcePreferences)
    }
    OrderReceiveSourcePreferenceStore._revision.value =
        OrderReceiveSourcePreferenceStore.revisionCounter.incrementAndGet()
    val voicePromptEnabled = preferences.orderVoicePromptEnabled
    val preferencesName = "setting_business_preferences_" + ShopDataScope.requireCurrentShopId()
    context.applicationContext.getSharedPreferences(preferencesName, 0).edit()
        .putBoolean("order_voice_prompt_enabled", voicePromptEnabled)
        .apply()
    val token = ShopDataScope.captureToken()
    val database = CoreDatabaseManager.getDatabase()
    OrderApproveQueueManager.scope.launch {
        // This runs in the queue manager's own scope, so this task does not wait for the refresh,
        // and it passes the token captured above.
        OrderApproveQueueManager.loadFromDatabase(database, token)
    }
}

/**
 * The cached mode is updated before the write. The preference file is not keyed by shop.
 */
internal fun saveCustomerDisplayModeTask(
    activity: SettingActivity,
    mode: CustomerDisplayContentMode,
): suspend CoroutineScope.() -> Unit = {
    val context: Context = activity
    CustomerDisplaySettingsStore.cachedMode = mode
    context.applicationContext.getSharedPreferences("customer_display_settings", 0).edit()
        .putString("content_mode", mode.name)
        .apply()
}

/**
 * Returns false and writes nothing when isValid fails. Otherwise it stores each limit converted
 * from minutes to seconds, so 5 minutes is saved as 300, and returns true.
 */
internal fun saveKdsTimeoutSettingsTask(
    activity: SettingActivity,
    settings: KdsTimeoutSettings,
): suspend CoroutineScope.() -> Boolean = {
    val context: Context = activity
    if (!settings.isValid()) {
        false
    } else {
        val preferencesName = "time_out_settings_" + ShopDataScope.requireCurrentShopId()
        // Stored values are in seconds
        context.applicationContext.getSharedPreferences(preferencesName, 0).edit()
            .putLong("type_about_time_out_max", settings.aboutToTimeoutMinutes * 60L)
            .putLong("type_time_out_max", settings.timeoutMinutes * 60L)
            .putLong("type_time_out_serious_max", settings.seriousTimeoutMinutes * 60L)
            .apply()
        true
    }
}

internal fun saveTableDisplayAreaSettingsTask(
    activity: SettingActivity,
    settings: TableDisplayAreaSettings,
): suspend CoroutineScope.() -> Unit = {
    TableDisplayAreaSettingsStore.save(activity, settings)
}

/**
 * Assigns the activity a new state object built from the old items plus a (task, status) pair,
 * instead of changing the old state.
 */
internal fun applyStoreConfigurationSyncProgressTask(
    activity: SettingActivity,
    progress: StoreConfigurationSyncProgress,
): suspend CoroutineScope.() -> Unit = {
    val syncState = activity.storeConfigurationSyncState
    val items = syncState.items
    val task = progress.task
    val status = progress.status
    activity.storeConfigurationSyncState = StoreConfigurationSyncUiState(items + Pair(task, status))
}

/**
 * Performs the same save as saveTableDisplayAreaSettingsTask but accepts any Context rather than
 * the activity.
 */
internal fun persistTableDisplayAreaSettingsTask(
    context: Context,
    settings: TableDisplayAreaSettings,
): suspend CoroutineScope.() -> Unit = {
    TableDisplayAreaSettingsStore.save(context, settings)
}
