@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Recomposes [KdsTimeoutDialogButton] with fixed changed flags; [changedFlags] is not read. */
class KdsTimeoutDialogButtonRestart(
    val text: String,
    val backgroundColor: Long,
    val textColor: Long,
    val onClick: Function0<Unit>,
    changedFlags: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as ComposerImpl
        // The changed flags are always rebuilt from the same constant; neither changedArg nor the
        // constructor's changedFlags affects this restart.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(433)
        KdsTimeoutDialogButton(text, backgroundColor, textColor, onClick, composer, updateChangedFlags)
        return Unit
    }
}
