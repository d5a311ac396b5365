/*
 * Draws the footer row of the pickup screen settings dialog: a cancel button that calls onCancel
 * and a confirm button whose click action is a PickupScreenSettingsDialogLambda10 kept in the
 * composer's remembered slot. Both buttons read savingState during composition, so a change to it
 * recomposes the row and turns both buttons off while a save is running. The confirm button also
 * reads screensState and stays disabled while the screen list is empty. The confirm action holds
 * the same MutableState objects the dialog body edits, so it sees the user's latest duration and
 * screen edits when clicked.
 */
package com.selvero.xyxpos.core.ui.pickup

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.CoroutineScope

/**
 * Cancel / confirm button row of the pickup screen settings dialog.
 */
class PickupScreenSettingsDialogLambda0(
    val onCancel: Function0<*>,
    val enabled: Boolean,
    val style: TextStyle?,
    val context: Context,
    val originalScreens: List<*>,
    val scope: CoroutineScope,
    val onSave: Function2<*, *, *>,
    val onDismiss: Function0<*>,
    val savingState: MutableState<Any?>,
    val durationState: MutableState<Any?>,
    val screensState: MutableState<Any?>,
) : (Any?, Any?, Any?) -> Unit {

    override fun invoke(
        p0: Any?,
        p1: Any?,
        p2: Any?,
    ) {
        // The three untyped parameters are the row scope, the composer and the caller's change
        // bitmask, in that order; a different argument type throws ClassCastException at these
        // casts.
        val rowScope = p0 as RowScope
        val composer = p1 as ComposerImpl
        var changed = p2 as Int
        // If the caller has not yet decided whether rowScope changed (bits 6 clear), the composer
        // is asked and the result is recorded as 4 (changed) or 2 (unchanged).
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(rowScope)) 4 else 2)
        }
        // When the masked flags equal 18 and the composer allows skipping, the body is not run and
        // the else branch keeps the previous output.
        if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
            val cancelText = Impl23.stringResource(R.string.pickup_cancel, composer)
            // Both buttons use weight 1 with fill, so each takes half of the row's width.
            val cancelModifier = with(rowScope) { Modifier.weight(1.0f, true) }
            val saving = savingState
            // The cast expects savingState to always hold a Boolean; it is set to true by the
            // confirm action before saving starts.
            val cancelEnabled = !(saving.value as Boolean)
            // A null style falls back to TextStyle.Default for both buttons.
            val cancelStyle = style ?: TextStyle.Default
            PickupButtonKt.PickupButton_nmWcYOU(
                cancelText, onCancel, cancelModifier, null, cancelEnabled, 64.0f, 0, 0.0f, enabled, null, 0L, 0,
                null, null, 0.0f, cancelStyle, composer, 196608, 0, 64968,
            )
            val confirmText = Impl23.stringResource(R.string.pickup_confirm, composer)
            // The confirm action is rebuilt whenever one of its captured values changes.
            val invalid =
                composer.changedInstance(context) or
                    composer.changedInstance(originalScreens) or
                    composer.changedInstance(scope) or
                    composer.changedInstance(onSave) or
                    composer.changed(onDismiss) or
                    composer.changed(enabled)
            // Empty is returned on the first composition, so the action is always built at least
            // once.
            var onConfirm = composer.rememberedValue()
            if (invalid || onConfirm === Composer.Companion.Empty) {
                // durationState and screensState are passed as state objects rather than values,
                // so clicking reads whatever they hold at click time.
                val confirmAction =
                    PickupScreenSettingsDialogLambda10(
                        context,
                        scope,
                        durationState,
                        screensState,
                        originalScreens,
                        saving,
                        onSave,
                        onDismiss,
                        enabled,
                    )
                composer.updateRememberedValue(confirmAction)
                onConfirm = confirmAction
            }
            val confirmModifier = with(rowScope) { Modifier.weight(1.0f, true) }
            // For example, with saving false and an empty screen list the confirm button is
            // disabled; it becomes enabled once at least one screen is present.
            val confirmEnabled = !(saving.value as Boolean) && !(screensState.value as List<*>).isEmpty()
            val confirmStyle = style ?: TextStyle.Default
            // The confirm button differs from cancel only in its PRIMARY style, its action and its
            // extra emptiness check.
            PickupButtonKt.PickupButton_nmWcYOU(
                confirmText, onConfirm as Function0<*>, confirmModifier, PickupButtonStyle.PRIMARY, confirmEnabled,
                64.0f, 0, 0.0f, enabled, null, 0L, 0, null, null, 0.0f, confirmStyle, composer, 199680, 0, 64960,
            )
        } else {
            // Skipping leaves the previously emitted buttons in place.
            composer.skipToGroupEnd()
        }
    }
}
