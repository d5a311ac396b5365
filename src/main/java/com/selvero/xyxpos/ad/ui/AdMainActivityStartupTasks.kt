/*
 * Provides the suspend tasks the activity runs at startup: clearing the dining call after a delay,
 * collecting the shop time zone and pickup calls during a lifecycle state, and reloading
 * advertisements at the next schedule boundary. Tasks using repeatOnLifecycle restart their block
 * each time the state is reached and cancel it when the state is left.
 */
package com.selvero.xyxpos.ad.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class AdMainActivityStartupTasks(
    private val activity: AdMainActivity
) {
    suspend fun clearDiningCall() {
        // If the coroutine is cancelled during this delay, diningCall stays set.
        delay(4_000)
        activity.diningCall = null
    }

    suspend fun collectShopTimeZoneWhenResumed(collector: FlowCollector<Any?>) {
        activity.awaitActivityFirstFrame()
        activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            CoreTimeManager.shopTimeZoneIdState.collect(collector)
        }
    }

    suspend fun collectPickupCallsWhenStarted() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // A call is spoken only when a shop token is captured, that shop has a pickup screen,
            // the call belongs to that shop and the screen purpose is PICKUP.
            Impl23.collectIsolated(PickupRuntime.calls) { call ->
                val token = ShopDataScope.captureTokenOrNull() ?: return@collectIsolated
                val currentQueue = AdMainActivity.currentPickupScreen(token) ?: return@collectIsolated
                if (
                    call.shopId != token.shopId ||
                    activity.screenPurpose(token) != CdsScreenPurpose.PICKUP
                ) {
                    return@collectIsolated
                }
                // The lambda lets speak recheck that the token, queue and screen purpose still
                // match those captured when the call arrived.
                PickupLocalSettings.speak(activity, call, currentQueue) {
                    ShopDataScope.captureTokenOrNull() == token
                            && AdMainActivity.currentPickupScreen(token) == currentQueue
                            && activity.screenPurpose(token) == CdsScreenPurpose.PICKUP
                }
            }
        }
    }

    suspend fun runAfterFirstFrameWhenStarted(block: suspend CoroutineScope.() -> Unit) {
        activity.awaitActivityFirstFrame()
        activity.repeatOnLifecycle(Lifecycle.State.STARTED, block)
    }

    suspend fun scheduleAdvertisementBoundaryLoad() {
        val repository = activity.repositoryDelegate.value
        val boundary = withContext(Dispatchers.IO) {
            repository.nextScheduleBoundaryMillis(Instant.now())
        } ?: return
        // Wait at least one millisecond, even when the boundary has already passed
        delay((boundary - System.currentTimeMillis()).coerceAtLeast(1))
        activity.loadAdvertisements(reason = "schedule_boundary")
    }
}
