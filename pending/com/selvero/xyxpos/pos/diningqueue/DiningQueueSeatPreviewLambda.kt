/*
 * Renders one of two composable bodies, chosen by kind. Kind 0 draws the "all areas" filter chip
 * of the seat picker. Kind 1 draws a background image preview panel with a title, a framed 16:9
 * image, a label and an optional scope note. The secondary constructors fix which captured value
 * goes into first and second, and invoke casts its three untyped arguments back to match; kind 1
 * uses p1 as the panel's modifier, while kind 0 ignores it. flag serves both: in kind 0 the chip
 * is enabled only when it is false, and in kind 1 the scope note and trailing spacer appear only
 * when it is false.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt

/**
 * Shared body of two content lambdas: kind 0 is the "all areas" filter chip,
 * kind 1 is the background image preview panel.
 */
class DiningQueueSeatPreviewLambda private constructor(
    val kind: Int,
    val first: Any?,
    val flag: Boolean,
    val second: Any?
) : (Any?, Any?, Any?) -> Unit {

    /**
     * Kind 1 stores imagePath in first and preset in second; hideScope becomes flag.
     */
    constructor(preset: AppBackgroundPreset?, imagePath: String?, hideScope: Boolean) :
        this(1, imagePath, hideScope, preset)

    /**
     * Kind 0 stores desks in first and clickAction in second; navigated becomes flag.
     */
    constructor(desks: List<DiningQueueDesk>, navigated: Boolean, clickAction: MutableState<Long?>) :
        this(0, desks, navigated, clickAction)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        // Any kind other than 0 takes the preview branch.
        when (kind) {
            0 -> {
                val desks = first as List<*>
                val clickAction = second as MutableState<*>
                // p1 is the scope and is unused here; p2 and p3 carry the composer and the change
                // flags.
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val alertLabelContainer = Impl23.stringResource(
                        R.string.core_common_all,
                        composer
                    )
                    // The chip count is the total number of desks across all areas.
                    val transitionFactory = desks.size
                    // The chip reads as selected when no area id is stored: a null value gives
                    // true, 5L gives false.
                    val background = (clickAction.value as Long?) == null
                    val message = !flag
                    val stateChanged = composer.changed(clickAction)
                    var alertInflater = composer.rememberedValue()
                    // The click handler is rebuilt only on first composition or when a different
                    // state holder is passed.
                    if (stateChanged || alertInflater === Composer.Companion.Empty) {
                        alertInflater = DiningQueueScreenLambda9(clickAction, 7)
                        composer.updateRememberedValue(alertInflater)
                    }
                    QueueSeatAreaFilter(
                        alertLabelContainer,
                        transitionFactory,
                        background,
                        message,
                        alertInflater as () -> Unit,
                        composer,
                        0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val imagePath = first as String?
                val preset = second as AppBackgroundPreset?
                val previewModifier = p1 as Modifier
                val composer = p2 as ComposerImpl
                var changed = p3 as Int
                // When the caller did not report whether the modifier changed, it is compared here
                // and the result recorded as 4 (changed) or 2 (same).
                if ((changed and 6) == 0) {
                    changed = changed or (if (composer.changed(previewModifier)) 4 else 2)
                }
                // The body is skipped only when the modifier is known unchanged and the composer
                // allows skipping.
                if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
                    // The column takes the caller's modifier, so the panel's size comes from where
                    // it is placed.
                    val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(sdp(14, composer)),
                        Alignment.Companion.Start,
                        composer,
                        0
                    )
                    val compoundKeyHash = composer.compoundKeyHash
                    val composition = composer.currentCompositionLocalMap
                    val columnModifier = Modifier_jvmKt.materializeModifier(composer, previewModifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnMeasurePolicy, setMeasurePolicy)
                    val setCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, composition, setCompositionLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, columnModifier, setModifier)
                    val title = Impl23.stringResource(
                        R.string.setting_background_preview,
                        composer
                    )
                    // The title is set at ssp(28) in semibold.
                    val titleSize = ssp(28, composer)
                    val weight = FontWeight.SemiBold
                    TextKt.Text__4IGK_g(
                        title, null, ColorKt.Color(4279637786L), titleSize, weight, null, 0L, null, 0L, 0,
                        false, 0, 0, null, composer, 196992, 0, 131026
                    )
                    val companion = Modifier.Companion
                    val frameModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    // Weight must be positive
                    if (!(1.0f > 0.0)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    // The frame fills the width, takes weight 1 of the column's leftover height
                    // and is clipped to sdp(16) rounded corners. It is then filled and padded
                    // sdp(16) horizontally and sdp(26) vertically; clipping before the background
                    // keeps the fill inside the rounded shape.
                    val boxModifier = OffsetKt.padding_VpY3zN4(
                        ImageKt.background_bw27NRU(
                            ClipKt.clip(
                                frameModifier.then(LayoutWeightElement(1.0f, true)),
                                RoundedCornerShapeKt.RoundedCornerShape_0680j_4(sdp(16, composer))
                            ),
                            ColorKt.Color(4294112246L),
                            ColorKt.RectangleShape
                        ),
                        sdp(16, composer),
                        sdp(26, composer)
                    )
                    // The preview image is centred inside the frame.
                    val boxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                    val compoundKeyHash1 = composer.compoundKeyHash
                    val composition1 = composer.currentCompositionLocalMap
                    val boxModifier2 = Modifier_jvmKt.materializeModifier(composer, boxModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, boxMeasurePolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, composition1, setCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash1) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash1, composer, compoundKeyHash1, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, boxModifier2, setModifier)
                    // The image keeps a 16:9 ratio (1.7777778) at full frame width with sdp(10)
                    // corners; a preset supplies its own imageResId, otherwise a fixed resource id
                    // is passed.
                    RecoveryTasksDialogKt.SettingBackgroundImagePreview(
                        imagePath,
                        ClipKt.clip(
                            OffsetKt.`aspectRatio$default`(SizeKt.fillMaxWidth(companion, 1.0f), 1.7777778f),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(sdp(10, composer))
                        ),
                        if (preset != null) preset.imageResId else 2131558405,
                        null,
                        composer,
                        0,
                        8
                    )
                    // Closes the frame box, so the label texts that follow go back into the
                    // column.
                    composer.endNode()
                    // A preset's own label takes priority; with no preset, a null imagePath gives
                    // the default label and any path gives the custom label.
                    val label = Impl23.stringResource(
                        if (preset != null) {
                            RecoveryTasksDialogKt.labelRes(preset)
                        } else if (imagePath == null) {
                            R.string.setting_background_default
                        } else {
                            R.string.setting_background_custom
                        },
                        composer
                    )
                    val labelSize = ssp(24, composer)
                    TextKt.Text__4IGK_g(
                        label, null, ColorKt.Color(4279637786L), labelSize, null, null, 0L, null, 0L, 0,
                        false, 0, 0, null, composer, 384, 0, 131058
                    )
                    // The scope note and an sdp(80) spacer appear only when flag is false; each
                    // branch has its own group key so toggling flag replaces the content cleanly.
                    if (!flag) {
                        composer.startReplaceGroup(121043716)
                        val scopeText = Impl23.stringResource(
                            R.string.setting_background_scope,
                            composer
                        )
                        val scopeSize = ssp(22, composer)
                        TextKt.Text__4IGK_g(
                            scopeText, null, ColorKt.Color(4284705656L), scopeSize, null, null, 0L, null, 0L, 0,
                            false, 0, 0, null, composer, 384, 0, 131058
                        )
                        OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, sdp(80, composer)))
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(121221501)
                        composer.endReplaceGroup()
                    }
                    // Closes the column opened at the start of this branch.
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }

}
