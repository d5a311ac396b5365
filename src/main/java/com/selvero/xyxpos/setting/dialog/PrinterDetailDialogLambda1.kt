package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid

/**
 * Same dispatch pattern: classId picks the branch, and each branch casts the generic slots to its
 * own argument types.
 */
class PrinterDetailDialogLambda1 private constructor(
    val classId: Int,
    val list: Any?,
    val value: Int,
    val modifier: Any?,
    val dp: Any?,
    val dp1: Any?,
    val content: Any?,
    val changed: Int,
    val changed1: Int
) {

    /**
     * Fixes classId at 0. title is stored in list, and the three actions are stored in modifier,
     * dp and dp1, in the order the detail dialog takes them.
     */
    constructor(
        title: String?,
        onBack: Function0<Unit>?,
        onDismiss: Function0<Unit>?,
        onConfirm: Function0<Unit>?,
        itemSpacing: Int,
        content: (@Composable ColumnScope.() -> Unit)?,
        changed: Int,
        changed1: Int
    ) : this(0, title, itemSpacing, onBack, onDismiss, onConfirm, content, changed, changed1)

    /**
     * classId is passed in by the caller. Branch 1 and the else branch make the same grid call, so
     * any id other than 0 behaves the same.
     */
    constructor(
        list: List<*>?,
        value: Int,
        modifier: Modifier?,
        dp: Dp?,
        dp1: Dp?,
        content: (@Composable (Any?, Modifier) -> Unit)?,
        changed: Int,
        changed1: Int,
        classId: Int
    ) : this(classId, list, value, modifier, dp, dp1, content, changed, changed1)

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                val title = list as String?
                val onBack = modifier as Function0<Unit>?
                val onDismiss = dp as Function0<Unit>?
                val onConfirm = dp1 as Function0<Unit>?
                val itemContent = content as (@Composable ColumnScope.() -> Unit)?
                // The three actions are handed on in the order they were stored.
                PrinterDetailDialog(
                    title.orEmpty(),
                    onBack ?: {},
                    onDismiss ?: {},
                    onConfirm,
                    value,
                    itemContent ?: {}
                )
            }

            1 -> grid()

            else -> grid()
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun grid() {
        val items = (list as List<Any?>?).orEmpty()
        val gridModifier = (modifier as Modifier?) ?: Modifier
        val firstDp = dp as Dp?
        val secondDp = dp1 as Dp?
        val itemContent = content as (@Composable (Any?, Modifier) -> Unit)?
        // The Dp slots are forwarded in stored order, so firstDp and secondDp must not be swapped
        // at construction.
        CoreEqualWidthSelectionGrid(
            items,
            value,
            gridModifier,
            firstDp,
            secondDp,
            itemContent ?: { _, _ -> }
        )
    }
}
