/*
 * One class serves two content slots, chosen by the constructor used. Variant 0 composes the take
 * panel from a page state and input. Variant 1 draws a rounded surface whose content is built from
 * a list and its callbacks. The fields are untyped and are re-cast in invoke according to variant.
 * The casts there therefore have to match the constructor that set variant, or they throw.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorKt
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.topbar.PosPageScaffoldKtExternalSyntheticLambda1

class DiningQueueScreenKtExternalSyntheticLambda5 : Function3<Modifier, Composer, Int, Unit> {

    /**
     * 0 comes from the state/input constructor and 1 from the list constructor; invoke treats
     * every nonzero value as the list case.
     */
    val variant: Int
    /**
     * Holds the DiningQueuePageState in variant 0 and the list in variant 1.
     */
    val first: Any?
    val second: Any?
    val flag: Boolean
    /**
     * Holds onPhoneChange in variant 0 and the list's callback in variant 1; in both cases it is
     * passed on without being cast.
     */
    val callback: Function1<*, *>
    /**
     * Holds onTake in variant 0 and the item content function in variant 1.
     */
    val content: Function<*>

    /**
     * Built for the take panel; flag carries posCounterTakeoutCompactLayout through to the panel
     * call.
     */
    constructor(
        state: DiningQueuePageState,
        input: DiningQueueInput,
        posCounterTakeoutCompactLayout: Boolean,
        onPhoneChange: (String) -> Unit,
        onTake: () -> Unit
    ) {
        this.variant = 0
        this.first = state
        this.second = input
        this.flag = posCounterTakeoutCompactLayout
        this.callback = onPhoneChange
        this.content = onTake
    }

    /**
     * Built for the list surface; note that second receives itemCallback here, while first holds
     * the list.
     */
    constructor(
        list: List<*>,
        callback: Function1<*, *>,
        flag: Boolean,
        itemCallback: Function1<*, *>,
        itemContent: Function3<*, *, *, *>
    ) {
        this.variant = 1
        this.first = list
        this.callback = callback
        this.flag = flag
        this.second = itemCallback
        this.content = itemContent
    }

    // Variant 0 shows the take panel, any other variant the rounded list surface
    @Suppress("UNCHECKED_CAST")
    override fun invoke(modifier: Modifier, composer: Composer, changed: Int) {
        when (variant) {
            0 -> {
                val state = first as DiningQueuePageState
                val input = second as DiningQueueInput
                val onTake = content as Function0<Unit>
                val impl = composer as ComposerImpl
                var flags = changed
                if ((flags and 6) == 0) {
                    flags = flags or (if (impl.changed(modifier)) 4 else 2)
                }
                if (impl.shouldExecute((flags and 0x13) != 18, flags and 1)) {
                    // This panel call passes false and a 0.0f offset, whereas the page body passes
                    // true and the launcher size plus spacing; only flag varies the layout here.
                    DiningQueueTakePanelKt.DiningQueueTakePanel_eKw1uXw(state, input, flag, callback, onTake, modifier,
                        false, 0.0f, impl, (flags shl 18) and 0x380000, 384)
                } else {
                    impl.skipToGroupEnd()
                }
            }
            else -> {
                val list = first as List<*>
                val itemCallback = second as Function1<*, *>
                val itemContent = content as Function3<*, *, *, *>
                val impl = composer as ComposerImpl
                // This applies the same modifier-change check as variant 0, written as a single
                // expression.
                val flags = if ((changed and 6) == 0) changed or (if (impl.changed(modifier)) 4 else 2) else changed
                if (impl.shouldExecute((flags and 0x13) != 18, flags and 1)) {
                    val color = ColorKt.Color(4294243573L)
                    // The corner radius is 8 scaled by sdp, so the rounding follows the same
                    // adaptive sizing as the rest of the screen.
                    SurfaceKt.Surface_T9BRK9s(modifier,
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(8, impl)), color, 0L,
                        0.0f, 0.0f, null,
                        Utils_jvmKt.rememberComposableLambda(-186562055,
                            PosPageScaffoldKtExternalSyntheticLambda1(list, callback, flag, itemCallback, itemContent),
                            impl), impl, (flags and 0xe) or 0xc00180, 120)
                } else {
                    impl.skipToGroupEnd()
                }
            }
        }
    }
}
