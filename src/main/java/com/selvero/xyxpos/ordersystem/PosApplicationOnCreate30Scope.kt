/*
 * Startup callbacks that take a CoroutineScope argument they never use, with classId picking the
 * action. Id 0 resumes pending unbind notices for the current shop, ids 1 to 5 all restart the app
 * at the activation screen, and other ids do nothing.
 */
package com.selvero.xyxpos.ordersystem

import android.content.Intent

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.device.DeviceUnbindNoticeCoordinator

import kotlinx.coroutines.CoroutineScope

// classId selects which of the onCreate callbacks this instance runs.
internal class PosApplicationOnCreate30Scope(
    private val application: PosApplication,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = when (classId) {
        0 -> run {
            val currentScopedTokenOrNull = ShopDataScope.captureTokenOrNull()
            // Without a current shop token this quietly skips the resume, unlike the message
            // handler, which throws on a missing token.
            if (currentScopedTokenOrNull != null) {
                DeviceUnbindNoticeCoordinator.resume(
                    context = application,
                    token = currentScopedTokenOrNull,
                )
            }
        }

        // The flags are needed because the start comes from the Application context, which
        // requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK clears the task's existing activities first.
        1, 2, 3, 4, 5 -> application.startActivity(
            Intent(application, ActivationActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            ),
        )

        else -> Unit
    }

}
