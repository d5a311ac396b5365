/*
 * Dispatches a three-argument suspend call to one of three targets chosen by kind, casting the
 * untyped arguments to the types each branch expects. Branch 0 checks that receiver is a
 * DeskMutationPublicationStore and runs a block inside supervisorScope. The other branches treat
 * receiver as a DeviceShopBindingReconciler and either call prepareFreshActivation directly or run
 * the pending-purpose block on Dispatchers.IO.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import com.selvero.xyxpos.ad.ui.`AdMainActivity$onCreate$2$1`
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.`DeviceShopBindingReconciler$preparePendingDevicePurpose$2`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * Bound reference shared by the desk mutation worker and the device binding reconciler.
 * [kind] selects the target: 0 runs the store's worker, 1 prepares a fresh activation,
 * any other value prepares the pending device purpose.
 */
@Suppress("UNCHECKED_CAST")
class DeskMutationPublicationStoreWorker(
    private val kind: Int,
    private val receiver: Any,
) : suspend (Any?, Any?, Any?) -> Any? {

    override suspend fun invoke(first: Any?, second: Any?, third: Any?): Any? = when (kind) {
        0 -> {
            // Each cast throws ClassCastException if the arguments come in another order or with
            // other types; this branch expects database, then token, then function.
            val database = first as CoreRoomDatabase
            val token = second as ShopDataScopeToken
            val function = third as Function0<*>
            receiver as DeskMutationPublicationStore
            // supervisorScope stops a failing child of the block from cancelling its sibling
            // children, and the block's result is returned as the call's result.
            supervisorScope(
                `AdMainActivity$onCreate$2$1`(function, token, database, null, 12)
                    as suspend CoroutineScope.() -> Any?
            )
        }
        1 -> {
            val context = first as Context
            val info = second as DeviceRemoteInfo
            // Any Number is accepted here and narrowed with toLong, so an Int or a Long third
            // argument both work. Note that the call below takes the long value first, not the
            // context.
            val longValue = (third as Number).toLong()
            (receiver as DeviceShopBindingReconciler).prepareFreshActivation(longValue, context, info)
        }
        else -> {
            val context = first as Context
            val info = second as DeviceRemoteInfo
            val longValue = (third as Number).toLong()
            receiver as DeviceShopBindingReconciler
            withContext(
                Dispatchers.IO,
                `DeviceShopBindingReconciler$preparePendingDevicePurpose$2`(longValue, context, info, null)
                    as suspend CoroutineScope.() -> Any?
            )
        }
    }
}
