/*
 * Passes an authorized operation and a staff-authorization flag down to nested Compose content,
 * and builds remembered operations from the ambient dispatcher. Both functions derive the flag the
 * same way. An ambient true wins. Otherwise the dispatcher's device-settings check for the
 * operation code decides, and a missing dispatcher or check counts as false.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Null by default, so content outside any CoreAuthorizedOperationContent sees no operation.
 */
val LocalCoreAuthorizedOperation = staticCompositionLocalOf<CoreAuthorizedOperation?> { null }

@Composable
fun CoreAuthorizedOperationContent(
    operation: CoreAuthorizedOperation,
    content: @Composable () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(operation, lifecycleOwner.lifecycle) {
        onDispose { }
    }
    val requiresStaffAuthorization = LocalCoreStaffAuthorizationRequired.current
    // Once the flag is true in an enclosing scope, it is provided as true to all nested content
    // and is never turned back to false here.
    val deviceSettingsAuthorized = if (requiresStaffAuthorization) {
        true
    } else {
        operation.dispatcher?.deviceSettingsAuthorization?.invoke(operation.code) == true
    }
    CompositionLocalProvider(
        LocalCoreAuthorizedOperation provides operation,
        LocalCoreStaffAuthorizationRequired provides deviceSettingsAuthorized,
        content = content
    )
}

@Composable
fun rememberAuthorizedOperation(
    code: String,
    resetKey: Any?
): CoreAuthorizedOperation {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val requiresStaffAuthorization = LocalCoreStaffAuthorizationRequired.current
    val deviceSettingsAuthorized = if (requiresStaffAuthorization) {
        true
    } else {
        dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    }
    // A change of resetKey, dispatcher, code or flag yields a new operation, and the effect below
    // cancels the previous one.
    val operation = remember(resetKey, dispatcher, code, deviceSettingsAuthorized) {
        CoreAuthorizedOperation(dispatcher, code, deviceSettingsAuthorized)
    }
    // A disposed operation stops counting as current, so a late grant never runs its action.
    DisposableEffect(operation) {
        onDispose { operation.cancel() }
    }
    return operation
}
