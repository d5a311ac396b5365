/*
 * Runs a callback chosen by an integer kind, casting its three captured values to the types that
 * kind expects. Three kinds save settings to SharedPreferences with a synchronous commit and throw
 * IllegalStateException when the write is not committed, so in-memory state changes only after a
 * save succeeds. The cash-drawer kind starts an authorization coroutine only when a grant is
 * executing and it can claim a shared flag. Any other kind does nothing and returns Unit.
 */
package com.selvero.xyxpos.core.log

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LifecycleCoroutineScope
import com.selvero.xyxpos.core.coroutine.Trace
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupLocalScreen
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreCashDrawerActionKt
import com.selvero.xyxpos.core.ui.authorization.RecompositionRunnerCoroutine
import com.selvero.xyxpos.core.util.ADManagerUtilLambda0

/**
 * Runs one of several captured callbacks, selected by [classId], with up to three captured values.
 * Kinds constructed: 6, 7 and 8 (pickup settings writes) and 13 (the authorized cash-drawer open). The
 * other kinds the first commit merged here stand in CoreFlowTraceLambda5SpareBranches (pending/).
 */
class CoreFlowTraceLambda5(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : () -> Any? {

    /**
     * The casts depend on classId matching the captured values, so a mismatched kind fails with
     * ClassCastException; every branch returns Unit.
     */
    override fun invoke(): Any? {
        return when (classId) {
            6 -> {
                val sharedPreferences = first as SharedPreferences
                val shopDataScopeToken3 = second as ShopDataScopeToken
                val str3 = third as String
                // commit() writes synchronously and returns false on failure, which is turned into
                // an exception instead of being lost; for shopId 42 the key is "kds:42".
                if (!sharedPreferences.edit().putString("kds:" + shopDataScopeToken3.shopId, str3).commit()) {
                    throw IllegalStateException("KDS_PICKUP_SETTINGS_SAVE_FAILED")
                }
                Unit
            }
            7 -> {
                val context3 = first as Context
                val shopDataScopeToken4 = second as ShopDataScopeToken
                val pickupLocalScreen = third as PickupLocalScreen
                // The key joins shop and screen serial, so shop 42 with sn "A1" gives
                // "screen:42:A1", and the value is the screen serialized by fastjson.
                if (!PickupLocalSettings.preferences(context3).edit().putString("screen:" + shopDataScopeToken4.shopId + ":" + pickupLocalScreen.sn, JSON.toJSONString(pickupLocalScreen)).commit()) {
                    throw IllegalStateException("Check failed.")
                }
                // The runtime screen is published only after the commit succeeds, so memory never
                // runs ahead of storage.
                PickupRuntime.screen.value = pickupLocalScreen
                Unit
            }
            8 -> {
                val context4 = first as Context
                val shopDataScopeToken5 = second as ShopDataScopeToken
                val pickupScreenConfig = third as PickupScreenConfig
                if (!PickupLocalSettings.preferences(context4).edit().putString(PickupLocalSettings.voiceKey(shopDataScopeToken5.shopId, true), JSON.toJSONString(pickupScreenConfig)).commit()) {
                    throw IllegalStateException("Check failed.")
                }
                // The cached voice config is likewise replaced only after it has been saved.
                PickupLocalSettings.voice = pickupScreenConfig
                Unit
            }
            13 -> {
                val dispatcher = first as CoreAuthorizedActionDispatcher
                val scope = second as LifecycleCoroutineScope
                val context = third as Context
                val executingGrant = dispatcher.executingGrant
                // compareAndSet(false, true) lets only one caller start while the flag is set, and
                // the flag is left unchanged when no grant is executing.
                if (executingGrant != null && CoreCashDrawerActionKt.cashDrawerExecuting.compareAndSet(false, true)) {
                    // The token and session id are read here, before launching, so the coroutine
                    // works with this grant's values.
                    val grantContext = executingGrant.context
                    val token = grantContext.token
                    val sessionId = grantContext.sessionId
                    Trace.launchIsolated(scope, null) {
                        RecompositionRunnerCoroutine().cashDrawerAuthorization(token, context, dispatcher, executingGrant, sessionId)
                    }
                        .invokeOnCompletion(ADManagerUtilLambda0(9))
                }
                Unit
            }
            else -> Unit
        }
    }

}
