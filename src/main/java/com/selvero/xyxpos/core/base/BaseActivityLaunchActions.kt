/*
 * Extension functions for BaseActivity at launch: one runs a storage-space check tagged
 * "activity_first_composition", the other asks SystemUI to show the system bars on older FenraVel
 * terminals. The two share no state and can run in any order.
 */
package com.selvero.xyxpos.core.base

import android.content.Intent
import android.os.Build
import android.util.Log

import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor

internal fun BaseActivity.checkStorageOnFirstComposition() {
    CoreStorageSpaceMonitor.checkAndNotifyIfStale(this, "activity_first_composition")
}

internal fun BaseActivity.applyNavigationBarSetting() {
    val appContext = applicationContext
    // Only API 25 exactly, with a case-insensitive manufacturer match, takes the broadcast branch;
    // every other device falls to the log-only branch.
    when {
        // Older FenraVel terminals only show the system bars when SystemUI is asked via this broadcast.
        Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 &&
            "FenraVel".equals(Build.MANUFACTURER, ignoreCase = true) -> {
            // The broadcast is limited to the SystemUI package, so no other app receives it.
            appContext.sendBroadcast(
                Intent("com.fenravel.action.CONTROL_STATUSBAR")
                    .setPackage("com.android.systemui")
                    .putExtra("cmd", "show")
            )
            Log.i("SysApiDisplayHelper", "系统设置导航栏：已请求旧版 FenraVel SystemUI 显示系统栏")
        }
        else -> {
            // This branch only logs and changes no system bar state.
            Log.i("SysApiDisplayHelper", "系统设置导航栏：无已验证的厂商导航接口，使用 Android 标准设置")
        }
    }
}
