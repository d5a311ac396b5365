/*
 * Adapts a Kotlin two-argument function to java.util.function.BiFunction. The function is cast to
 * one of three concrete classes chosen by classId, and its result to the matching type.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStoreLambda7
import com.selvero.xyxpos.core.print.usb.UsbPrinterPermissionRequests
import com.selvero.xyxpos.setting.SettingActivityLambda3
import com.selvero.xyxpos.setting.SettingScreenLambda9
import java.util.function.BiFunction

class OrderSyncLambda77(
    val function: Function2<Any?, Any?, Any?>,
    val classId: Int,
) : BiFunction<Any?, Any?, Any?> {
    override fun apply(
        old: Any?,
        incoming: Any?,
    ): Any? = when (classId) {
        // Any classId other than 0 or 1 takes the last branch.
        0 -> (function as SettingActivityLambda3).invoke(old, incoming) as OrderSnapshotCoalescingState
        1 -> (function as ShopSyncCredentialsStoreLambda7).invoke(old, incoming) as ShopSyncCredentialsStore.Confirmed
        else -> (function as SettingScreenLambda9).invoke(old, incoming) as UsbPrinterPermissionRequests.Request
    }
}
