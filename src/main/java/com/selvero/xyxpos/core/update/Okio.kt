package com.selvero.xyxpos.core.update

import android.content.Context
import android.os.Build

/**
 * Install-permission check of the app update (project code the first commit merged into okio.Okio).
 */
object Okio {
    /** From Android 8 installing packages needs the user's "install unknown apps" grant. */
    @JvmStatic
    fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
}
