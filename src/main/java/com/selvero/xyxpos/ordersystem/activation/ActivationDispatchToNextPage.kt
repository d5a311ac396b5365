/*
 * Routes the activation screen to the home for the assigned device purpose, after the shop data
 * token has been checked. Only DINING_QUEUE and AD_DISPLAY are accepted; any other purpose throws.
 * AD_DISPLAY opens the advertisement home and starts its initialization in a separate scope.
 * DINING_QUEUE first validates any pending assignment completion against the token and type, then
 * opens login and finishes. After that, a pending completion is cleared, and a post-route task is
 * launched under a lock that bumps a generation counter and cancels the previous job.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentPostRouteCoordinator
import com.selvero.xyxpos.ordersystem.device.runPostRouteTask
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.sync.model.SyncDeviceType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

internal suspend fun ActivationActivity.dispatchToNextPage(
    deviceType: SyncDeviceType,
    blockForInitialSync: Boolean,
    token: ShopDataScopeToken,
) {
    // This check runs before any branch, so if it throws, nothing is started or launched.
    ShopDataScope.requireUnchanged(token)
    if (deviceType != SyncDeviceType.DINING_QUEUE) {
        if (deviceType != SyncDeviceType.AD_DISPLAY) {
            // Rejecting here means only DINING_QUEUE and AD_DISPLAY reach the code below.
            throw IllegalStateException(
                "独立广告包收到其它设备用途 token=$token type=$deviceType",
            )
        }
        // Initialization runs only after the home opened, in its own scope with the application
        // context, so it is not bound to this activity's lifetime.
        if (openAdvertisementHome()) {
            val appContext = applicationContext
            IndependentAdvertisementInitialization.scope.launch {
                IndependentAdvertisementInitialization.initialize(appContext, token)
            }
        } else {
            showAuthoritativeDeviceStateBlocked(
                getString(R.string.app_sync_operation_failed),
            )
        }
        return
    }
    // Read once into a local, so the completion checked here is the same one that is cleared and
    // used after routing.
    val assignmentCompletion = pendingAssignmentCompletion
    if (assignmentCompletion != null) {
        // A shop scope change, or a device type that differs from the assigned one, blocks the
        // screen instead of routing. CancellationException is rethrown so coroutine cancellation
        // still propagates.
        try {
            ShopDataScope.requireUnchanged(assignmentCompletion.shopToken)
            check(assignmentCompletion.deviceType == deviceType)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            showAuthoritativeDeviceStateBlocked(
                getString(R.string.app_sync_operation_failed),
            )
            return
        }
    }
    CoreLogger.i("ActivationActivity", "open home by deviceType=$deviceType")
    when (deviceType) {
        SyncDeviceType.DINING_QUEUE -> {
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .putExtra("com.selvero.xyxpos.login.EXTRA_STAY_ON_LOGIN", true),
            )
            finish()
        }

        SyncDeviceType.ORDER_MENU -> {
            if (JumpCenter.dispatch(this, Uri.parse("pos://self_order_choose:8686/self_order_choose"), null) != JumpDispatchResult.STARTED) {
                return
            }
            finish()
        }

        SyncDeviceType.KITCHEN_DISPLAY -> {
            if (JumpCenter.dispatch(this, Uri.parse("kds://main:8686/main"), null) != JumpDispatchResult.STARTED) {
                return
            }
            finish()
        }

        SyncDeviceType.MOBILE_STORE -> {
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .putExtra("com.selvero.xyxpos.login.EXTRA_STAY_ON_LOGIN", true),
            )
            finish()
        }

        SyncDeviceType.DINING_QUEUE_TERMINAL -> {
            val result = JumpCenter.dispatch(
                this,
                Uri.parse("pos://dining_queue_terminal:8686/queue"),
                Bundle().apply {
                    putBoolean("com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION", true)
                },
            )
            if (result != JumpDispatchResult.STARTED) {
                showAuthoritativeDeviceStateBlocked(
                    getString(R.string.app_sync_operation_failed),
                )
                return
            }
            finish()
        }

        SyncDeviceType.AD_DISPLAY -> {
            if (!openAdvertisementHome()) {
                return
            }
        }
        // Other purposes never get here: they were refused before the assignment check.
        else -> return
    }
    // Reached only when the branch above did not return, so the post-route task follows a
    // successful route.
    if (assignmentCompletion != null) {
        // Clearing it before the launch keeps a later dispatch from running the same completion
        // again.
        pendingAssignmentCompletion = null
        val config = assignmentCompletion.config
        val shopToken = assignmentCompletion.shopToken
        val appContext = applicationContext
        // 新任务取代仍在运行的旧任务
        synchronized(DeviceAssignmentPostRouteCoordinator.taskLock) {
            // Bumping the counter and cancelling under the lock keep generation and taskJob
            // consistent when two dispatches race.
            val generation = DeviceAssignmentPostRouteCoordinator.generation.incrementAndGet()
            DeviceAssignmentPostRouteCoordinator.taskJob?.cancel(null)
            DeviceAssignmentPostRouteCoordinator.taskJob = DeviceAssignmentPostRouteCoordinator.scope.launch {
                DeviceAssignmentPostRouteCoordinator.runPostRouteTask(generation, config, shopToken, appContext)
            }
        }
    }
}
