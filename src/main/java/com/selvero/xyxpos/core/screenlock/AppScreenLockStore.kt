/*
 * Keeps the screen-lock switch and the locked flag as state flows backed by the private
 * "app_screen_lock" shared preferences. initialize loads both flags once from the application
 * context. setEnabled and markUnlocked update a flow and then write the matching key. markUnlocked
 * does nothing until initialize has stored a context. Every method is synchronized on the object.
 */
package com.selvero.xyxpos.core.screenlock

import android.content.Context
import com.selvero.xyxpos.setting.SettingActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object AppScreenLockStore {
    private val mutableEnabled = MutableStateFlow(false)

    private val mutableLocked = MutableStateFlow(false)

    val enabled = mutableEnabled.asStateFlow()

    private var applicationContext: Context? = null

    @Synchronized
    fun initialize(context: SettingActivity) {
        // Only the first call loads preferences, so later calls cannot overwrite values that
        // setEnabled has changed since.
        if (applicationContext != null) {
            return
        }
        val appContext = context.applicationContext
        applicationContext = appContext
        val sharedPreferences = appContext.getSharedPreferences("app_screen_lock", Context.MODE_PRIVATE)
        mutableEnabled.value = sharedPreferences.getBoolean("enabled", false)
        mutableLocked.value = sharedPreferences.getBoolean("locked", false)
    }

    /**
     * The settings switch: the flow changes at once and the stored flag is written with apply,
     * under the key [initialize] reads.
     */
    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean) {
        mutableEnabled.value = enabled
        context.applicationContext.getSharedPreferences("app_screen_lock", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .apply()
    }

    @Synchronized
    fun markUnlocked() {
        // Before initialize runs there is no context, so neither the flow nor the stored flag
        // changes.
        val appContext = applicationContext ?: return
        mutableLocked.value = false
        appContext.getSharedPreferences("app_screen_lock", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("locked", false)
            .apply()
    }

}
