/*
 * Produces a suspend action that chooses the rule to remember, sends the new auto-call rule
 * through PickupRuntime, then stores that rule in the local KDS preferences; a failed local write
 * is only logged.
 */
package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import java.util.concurrent.CancellationException

// Saves the auto-call rule ("NO_CALL" when switching to auto) and remembers the last rule in the local preferences.
internal fun KdsAutoCallRuleSave(
    auto: Boolean,
    current: PickupSnapshot?,
    prefs: PickupKdsPreferences?,
    context: Context,
    origin: ShopDataScopeToken,
    localDelegate: MutableState<PickupKdsPreferences?>
): suspend () -> Unit {
    return suspend {
        // Example: auto false with prefs null sends "ORDER_READY"; auto true with a current rule
        // "X" sends "NO_CALL" and remembers "X", throwing if current is null.
        val lastAuto = if (auto) requireNotNull(current).rules.autoCallRule else prefs?.lastAutoRule ?: "ORDER_READY"

        requireNotNull(PickupRuntime.saveAutoCallRule).invoke(
            if (auto) "NO_CALL" else lastAuto
        )

        if (prefs != null) {
            val changed = prefs.copy(lastAutoRule = lastAuto)
            try {
                PickupLocalSettings.saveKds(context, changed)
                localDelegate.value = changed
            } catch (throwable: CancellationException) {
                // Rethrown so the general catch below does not swallow coroutine cancellation.
                throw throwable
            } catch (throwable: Exception) {
                // localDelegate keeps its old value and the action still completes normally.
                CoreLogger.e(
                    "KdsPickupSettings",
                    "自动叫号规则已保存，本机选择偏好保存失败 token=${origin} value=${changed}",
                    throwable
                )
            }
        }
    }
}
