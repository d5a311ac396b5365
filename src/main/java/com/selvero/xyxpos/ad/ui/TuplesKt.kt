/*
 * Builds the installed package's version string as "name.code"; for example, name "2.3" with code
 * 45 gives "2.3.45". The name is trimmed first.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.ad.ui

import android.content.Context
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.text.CoreText
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

fun resolve(context: Context): String {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // From API 28 the full long version code is read; older releases only have the int field,
    // which is widened to a long.
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
    }
    val versionName = packageInfo.versionName.orEmpty().trim()
    // This throws IllegalStateException when the name is blank or the code is not positive.
    check(versionName.isNotEmpty() && versionCode > 0L) {
        "安装包版本无效 package=${context.packageName} name=$versionName code=$versionCode"
    }
    return "$versionName.$versionCode"
}
