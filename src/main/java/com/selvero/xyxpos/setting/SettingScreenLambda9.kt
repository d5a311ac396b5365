package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.update.CoreAppUpdateSource

/**
 * Two-argument callback; [id] selects which. Kind 12 is the install confirmation's source
 * provider: for an install record (host flag, version) it gives the update source the update
 * manager would capture now for that host flag, or null while none is installed.
 */
class SettingScreenLambda9(
    private val id: Int,
) : (Boolean, String) -> CoreAppUpdateSource? {
    // Only kind 12 is constructed (by the application's update monitor setup).
    override fun invoke(host: Boolean, version: String): CoreAppUpdateSource? =
        CoreAppUpdateManager.sourceProvider?.invoke(host)
}
