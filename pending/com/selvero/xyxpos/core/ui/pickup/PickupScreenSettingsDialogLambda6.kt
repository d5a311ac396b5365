/*
 * Draws one selectable card for a pickup screen in the settings dialog's screen grid. The card is
 * selected when selectedState's set contains the screen's sn; selection sets a thicker border in
 * PickupOrange. The card's inner content is delegated to DiningQueueDialogsLambda6, which receives
 * the same selection, edit and duration states. A movable group keyed by sn keeps each card's
 * remembered state with its own screen when the grid's order changes.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.pos.diningqueue.DiningQueueDialogsLambda6
import okhttp3.internal.http2.ErrorCode.EnumUnboxingLocalUtility

/**
 * Selectable card for one pickup screen in the screen selection grid.
 */
class PickupScreenSettingsDialogLambda6(
    val isDiningQueue: Boolean,
    val selectedState: MutableState<Any?>,
    val screenEditState: MutableState<Any?>,
    val durationState: MutableState<Any?>,
    val style: TextStyle?,
    val textStyle: TextStyle,
) : (Any?, Any?, Any?, Any?) -> Unit {

    override fun invoke(
        p0: Any?,
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ) {
        // The grid passes the item, its cell modifier, the composer and the change bitmask in that
        // order.
        val config = p0 as PickupScreenConfig
        val modifier = p1 as Modifier
        val composer = p2 as ComposerImpl
        val changed = p3 as Int
        val sn = config.sn
        // When the caller has not decided whether config changed, the composer checks it and
        // records 4 for changed or 2 for unchanged.
        var dirty =
            if ((changed and 6) == 0) {
                (if (composer.changed(config)) 4 else 2) or changed
            } else {
                changed
            }
        // The modifier is handled the same way in the next bit pair: 32 for changed, 16 for
        // unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
        }
        // When the masked flags equal 146, neither input changed and the card may be skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            // Keying by sn, not by position, keeps a card's remembered slots attached to the same
            // screen if screens are reordered.
            composer.startMovableGroup(-90425838, sn)
            // Selection is looked up by sn, so two configs with the same sn share one selection
            // state.
            val selected = (selectedState.value as Set<*>).contains(sn)
            val minHeight: Float
            // Dining queue cards take their minimum height from EnumUnboxingLocalUtility.m with
            // 64; pickup cards use sdpAtLeast(44.0f, 64).
            if (isDiningQueue) {
                minHeight = EnumUnboxingLocalUtility.m(composer, -90423333, 64, composer, false)
            } else {
                composer.startReplaceGroup(-90422875)
                minHeight = ComposeAutoSizeKt.sdpAtLeast(44.0f, 64, composer)
                composer.end(false)
            }
            // Only a minimum height is set, so cards with long content can grow taller.
            val cardModifier = SizeKt.`heightIn_VpY3zN4$default`(modifier, minHeight, 0.0f, 2)
            val containerColor = Color.White
            // The border is sdp(1) in a neutral color when unselected and sdp(2) in PickupOrange
            // when selected, on a white surface with sdp(16) rounded corners.
            SurfaceKt.Surface_T9BRK9s(
                cardModifier,
                RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(16, composer)),
                containerColor,
                0L,
                0.0f,
                0.0f,
                ImageKt.BorderStroke_cXLIe8U(
                    ComposeAutoSizeKt.sdp(if (!selected) 1 else 2, composer),
                    if (selected) PickupButtonKt.PickupOrange else ColorKt.Color(4293190884L),
                ),
                Utils_jvmKt.rememberComposableLambda(
                    1126577550,
                    DiningQueueDialogsLambda6(
                        selected,
                        config,
                        screenEditState,
                        selectedState,
                        durationState,
                        style,
                        isDiningQueue,
                        textStyle,
                    ),
                    composer,
                ),
                composer,
                12583296,
                56,
            )
            // Closes the movable group opened with the sn key.
            composer.end(false)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
