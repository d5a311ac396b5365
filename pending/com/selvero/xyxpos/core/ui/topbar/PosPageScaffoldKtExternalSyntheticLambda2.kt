package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

/**
 * All arguments captured at construction are passed unchanged to PosTopBar.
 */
class PosPageScaffoldKtExternalSyntheticLambda2(
    state: PosTopBarState,
    callback: Function1<*, *>,
    modifier: Modifier,
    compact: Boolean,
    extraContent: Function2<*, *, *>,
    content: ComposableLambdaImpl,
    changed: Int,
    classId: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: PosTopBarState = state
    @JvmField val `f$1`: Function1<*, *> = callback
    @JvmField val `f$2`: Modifier = modifier
    @JvmField val `f$3`: Boolean = compact
    @JvmField val `f$4`: Function2<*, *, *> = extraContent
    @JvmField val `f$5`: ComposableLambdaImpl = content

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Both ids run the identical PosTopBar call, so choosing either id gives the same output.
        when (`$r8$classId`) {
            0 -> {
                val composer = p1 as ComposerImpl
                // The changed flags are a fixed value. The changed argument given to the
                // constructor is not used here.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(196609)
                PosPageScaffoldKt.PosTopBar(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, composer, updateChangedFlags)
            }
            else -> {
                val composer = p1 as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(196609)
                PosPageScaffoldKt.PosTopBar(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, composer, updateChangedFlags)
            }
        }
        return Unit
    }
}
