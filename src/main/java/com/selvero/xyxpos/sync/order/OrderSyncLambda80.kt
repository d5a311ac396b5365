/*
 * Wraps a call to load with the context, the token and the config's sn as a parameterless
 * function; both classId branches make the same call.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.load
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

class OrderSyncLambda80(
    val context: Context,
    val token: ShopDataScopeToken,
    val config: SyncLocalDeviceConfig,
    val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> load(context, token, config.sn)
        else -> load(context, token, config.sn)
    }
}
