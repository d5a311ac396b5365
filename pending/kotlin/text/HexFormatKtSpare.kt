@file:JvmName("AppHexFormatKtSpare")

package kotlin.text

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.ui.node.UiApplier

// The first commit's overload nothing calls (its applier stands for a typed-array wrapper the
// Compose applier has no members of); moved here from HexFormatKt.kt.

/**
 * Requires applier.current to be a TypedArray, since the cast throws otherwise. It uses the same
 * resource-id-first lookup as the TypedArray overload, and falls back to that TypedArray's own
 * getColorStateList.
 */
fun getColorStateList(
    context: Context,
    applier: UiApplier,
    index: Int
): ColorStateList? {
    val attributes = applier.current as TypedArray
    if (attributes.hasValue(index)) {
        val resId = attributes.getResourceId(index, 0)
        if (resId != 0) {
            AppCompatResources.getColorStateList(context, resId)?.let {
                return it
            }
        }
    }
    return attributes.getColorStateList(index)
}
