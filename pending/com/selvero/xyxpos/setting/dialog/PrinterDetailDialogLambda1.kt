@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlin.ExceptionsKt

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
) : Function2<Any?, Any?, Any> {

    /**
     * Fixes classId at 0. title is stored in list, and onBack, onDismiss and onConfirm are stored
     * in modifier, dp and dp1.
     */
    constructor(
        title: String?,
        onBack: Function0<*>?,
        onDismiss: Function0<*>?,
        onConfirm: Function0<*>?,
        itemSpacing: Int,
        content: Function1<*, *>?,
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
        content: ComposableLambdaImpl?,
        changed: Int,
        changed1: Int,
        classId: Int
    ) : this(classId, list, value, modifier, dp, dp1, content, changed, changed1)

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            0 -> {
                val title = list as String?
                val onBack = modifier as Function0<*>?
                val onDismiss = dp as Function0<*>?
                val onConfirm = dp1 as Function0<*>?
                val itemContent = content as Function1<*, *>?
                val composer = p1 as ComposerImpl
                // Only changed gets bit 0 set. changed1 is passed through unchanged.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                PrinterConfigDialogKt.PrinterDetailDialog(
                    title,
                    onBack,
                    onDismiss,
                    onConfirm,
                    value,
                    itemContent,
                    composer,
                    updateChangedFlags,
                    changed1
                )
            }

            1 -> {
                val items = list as List<*>?
                val gridModifier = modifier as Modifier?
                val firstDp = dp as Dp?
                val secondDp = dp1 as Dp?
                val itemContent = content as ComposableLambdaImpl?
                val composer = p1 as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                // The Dp slots are cast back to nullable Dp and forwarded in stored order, so
                // firstDp and secondDp must not be swapped at construction.
                ExceptionsKt.CoreEqualWidthSelectionGrid_hAhCLxo(
                    items,
                    value,
                    gridModifier,
                    firstDp,
                    secondDp,
                    itemContent,
                    composer,
                    updateChangedFlags,
                    changed1
                )
            }

            else -> {
                val items = list as List<*>?
                val gridModifier = modifier as Modifier?
                val firstDp = dp as Dp?
                val secondDp = dp1 as Dp?
                val itemContent = content as ComposableLambdaImpl?
                val composer = p1 as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ExceptionsKt.CoreEqualWidthSelectionGrid_hAhCLxo(
                    items,
                    value,
                    gridModifier,
                    firstDp,
                    secondDp,
                    itemContent,
                    composer,
                    updateChangedFlags,
                    changed1
                )
            }
        }
        return Unit
    }
}
