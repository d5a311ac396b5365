/*
 * Immutable snapshot of the master connection, with two properties derived from the local and
 * master versions.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.update.RxJavaPlugins

data class CoreMasterConnectionState(
    val blocked: Boolean,
    val isPos: Boolean,
    val localVersion: String,
    val masterVersion: String?,
    val discoveryConfirmed: Boolean,
) {
    /** 主端版本比本机新时需要升级应用；比较出错时按不需要处理。 */
    val requiresAppUpdate: Boolean
        get() = masterVersion != null && localVersion.isNotBlank() && runCatching { RxJavaPlugins.isNewAppVersion(localVersion, masterVersion.orEmpty()) }.getOrDefault(false)
    /**
     * Same version test as update without forceBlock, so blocked can be true while this is false.
     */
    val versionBlocked: Boolean
        get() = masterVersion != null && (localVersion.isBlank() || masterVersion.isBlank() || localVersion != masterVersion)
}
