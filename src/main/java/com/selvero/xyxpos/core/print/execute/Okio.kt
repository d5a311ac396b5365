package com.selvero.xyxpos.core.print.execute

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Runtime permission checks of the printer links.
 */
object Okio {
    /** From Android 12 a Bluetooth connection needs BLUETOOTH_CONNECT; before, it is install-time. */
    @JvmStatic
    fun canConnectBluetooth(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
}
