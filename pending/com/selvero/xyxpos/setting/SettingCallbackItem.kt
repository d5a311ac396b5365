/*
 * Draws one of two composables from a single captured function, taking the composer and change
 * flags as the second and third arguments and ignoring the first. Kind 0 wraps the function in a
 * click handler that is remembered and rebuilt only when the function changes. Any other kind
 * passes the function unchanged to a lazy column as its content.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpKt

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt

/**
 * Composable content built around one captured function: [classId] 0 is the home
 * background list item, any other value the dialog body with a lazy column.
 */
class SettingCallbackItem(val action: Function1<Any?, Any?>, val classId: Int) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = second as ComposerImpl
                val changed = third as Int
                // Runs the body unless changed and 0x11 equals 16. For example, changed = 16 lets
                // the composer skip, while changed = 1 forces a run.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val callback = action
                    val callbackChanged = composer.changed(callback)
                    var onClick = composer.rememberedValue()
                    // Composer.Empty marks the first composition. A changed action also replaces
                    // the cached handler, so clicks always reach the current function.
                    if (callbackChanged || onClick === Composer.Empty) {
                        onClick = SettingActionLambda(callback, 7)
                        composer.updateRememberedValue(onClick)
                    }
                    DmsSettingEntryKt.SettingHomeBackgroundRow(onClick as Function0<*>, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = second as ComposerImpl
                val changed = third as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // Full width, at most 420 scaled dp high.
                    val modifier = SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxWidth(Modifier.Companion, 1.0f),
                            0.0f, ComposeAutoSizeKt.sdp(420, composer), 1)
                    // Items sit 12 scaled dp apart. Because the column is capped at 420 scaled dp,
                    // a longer list scrolls inside it.
                    DpKt.LazyColumn(modifier, null, null,
                            Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(12, composer)), null, null, false, null,
                            action, composer, 0, 494)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
