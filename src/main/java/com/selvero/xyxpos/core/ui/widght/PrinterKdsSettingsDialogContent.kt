/*
 * Wraps one call to PrinterKdsSettingsContent as a composable function object. It captures the
 * selected index, the enabled flag, their change callbacks, the set of KdsPrintAction options and
 * the dismiss callback.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.setting.dialog.PrinterKdsSettingsContent

class PrinterKdsSettingsDialogContent(
    private val selectedIndex: Int,
    private val onFirstChange: (Int) -> Unit,
    private val enabled: Boolean,
    private val onSecondChange: (Boolean) -> Unit,
    private val options: Set<KdsPrintAction>,
    private val onDismiss: () -> Unit,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are passed by position in constructor order, so reordering either parameter
        // list would route the wrong callback or value.
        PrinterKdsSettingsContent(
            selectedIndex,
            onFirstChange,
            enabled,
            onSecondChange,
            options,
            onDismiss,
        )
    }
}
