/*
 * Hosts a screen's authorized actions. It wraps the content so that descendants can read the
 * dispatcher and whether staff authorization is required. It then draws the dispatcher's pending
 * request as a staff authorization dialog after that content. A lifecycle observer cancels through
 * the dispatcher on pause, and disposal removes the observer and calls cleanupExecutor.
 */
package com.selvero.xyxpos.core.ui.authorization

import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selvero.xyxpos.core.ui.CoreUiFeedback

/**
 * A null default means content composed outside a host finds no dispatcher.
 */
internal val LocalCoreAuthorizedActionDispatcher = staticCompositionLocalOf<CoreAuthorizedActionDispatcher?> { null }
internal val LocalCoreStaffAuthorizationRequired = staticCompositionLocalOf { false }

@Composable
internal fun CoreAuthorizedActionHost(
    dispatcher: CoreAuthorizedActionDispatcher,
    staffAuthorizationRequired: Boolean,
    content: @Composable () -> Unit
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both values, so a new dispatcher or lifecycle disposes the old observer and cleans
    // up the old dispatcher before registering again.
    DisposableEffect(dispatcher, lifecycle) {
        val observer = object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                dispatcher.cancel()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            dispatcher.cleanupExecutor()
        }
    }
    CompositionLocalProvider(
        LocalCoreAuthorizedActionDispatcher provides dispatcher,
        LocalCoreStaffAuthorizationRequired provides staffAuthorizationRequired,
        content = content
    )
    // Composed after the provider, so the dialog is emitted after the content.
    CorePendingAuthorization(dispatcher)
}

@Composable
private fun CorePendingAuthorization(dispatcher: CoreAuthorizedActionDispatcher) {
    // With no pending request, nothing is drawn.
    val request = dispatcher.pending ?: return
    // canExecute is checked again on each recomposition, and the result is an effect key, so a
    // change from true to false starts the effect again.
    val isCurrent = request.canExecute.invoke()
    CoreLaunchedEffect(request, isCurrent) {
        if (!isCurrent) {
            // The toast appears only when rejectPending reports true.
            if (dispatcher.rejectPending(request)) {
                CoreUiFeedback.toast("核心操作授权已失效，请重新执行")
            }
        }
    }
    // A request that is no longer current shows no dialog
    if (!isCurrent) return
    // Keying on the request gives each new request fresh dialog state.
    key(request) {
        // Operator fallback is allowed only when the context carries no operatorId.
        CoreStaffAuthorizationDialog(
            code = request.code,
            context = request.context,
            onCancel = dispatcher::cancel,
            onAuthorize = { approverId -> dispatcher.authorize(request, approverId) },
            deviceSettingsAuthorization = request.isSettingsAction,
            staffTerminal = dispatcher.staffTerminal.invoke(),
            allowOperatorFallback = request.context.operatorId == null,
            requirePassword = request.requirePassword
        )
    }
}
