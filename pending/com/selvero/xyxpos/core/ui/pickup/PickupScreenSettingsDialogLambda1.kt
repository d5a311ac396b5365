/*
 * Builds the body of the settings dialog as Compose layout nodes: a full-width row holding two
 * equal columns for the display and voice switches, a language row, the screen selection grid, the
 * layout choice grid and, outside dining queue mode, an expandable advanced section with a display
 * duration field. The body shares several MutableStates with the other dialog parts: screensState
 * and selectedState are passed to every change handler and to both grids, durationState feeds the
 * duration field and the screen cards, and advancedState decides whether the advanced section is
 * open. Each row or column node is emitted in the same order: start a reusable node, set its
 * measure policy, composition locals, key hash and modifier, emit children, then end(true). Change
 * handlers are created only when their remembered slot is Empty, so later recompositions keep the
 * first instances.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptivePaneLayoutKt
import com.selvero.xyxpos.core.ui.widght.CoreEmptyViewKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenLambda9
import com.selvero.xyxpos.setting.dialog.BusinessDataResetDialogsLambda0
import kotlin.ExceptionsKt
import okhttp3.internal.http2.ErrorCode.EnumUnboxingLocalUtility

/**
 * Body of the pickup screen settings dialog: display / voice switches, language,
 * screen selection, layout choice and the advanced display duration field.
 */
class PickupScreenSettingsDialogLambda1(
    val style: TextStyle?,
    val isDiningQueue: Boolean,
    val enabled: Boolean,
    val originalScreens: ArrayList<*>,
    val displayEnabled: Boolean?,
    val screensState: MutableState<Any?>,
    val selectedState: MutableState<Any?>,
    val voiceEnabled: Boolean?,
    val language: String?,
    val screenEditState: MutableState<Any?>,
    val durationState: MutableState<Any?>,
    val currentLayout: PickupLayout,
    val advancedState: MutableState<Any?>,
) : (Any?, Any?, Any?) -> Unit {

    /**
     * p0 is not read; only the composer and the change bitmask are used.
     */
    override fun invoke(
        p0: Any?,
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        val changed = p2 as Int
        // Runs the body unless the masked flags equal 16 and skipping is allowed.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            val textStyle: TextStyle
            // Each branch opens and closes its own replace group, so switching between a null and
            // a non-null style replaces that group instead of shifting the remembered slots that
            // follow.
            if (style == null) {
                composer.startReplaceGroup(-625638359)
                // With no explicit style, the ambient LocalTextStyle is used for every heading in
                // this body.
                textStyle = composer.consume(TextKt.LocalTextStyle) as TextStyle
                composer.end(false)
            } else {
                composer.startReplaceGroup(-625639227)
                composer.end(false)
                textStyle = style
            }
            val companion = Modifier.Companion
            // The switch row fills the width, spaces its two columns by sdp(80) and aligns them to
            // the top.
            val switchRowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
            val switchRowPolicy =
                RowKt.rowMeasurePolicy(
                    Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(80, composer)),
                    Alignment.Companion.Top,
                    composer,
                    0,
                )
            // The key hash, locals and materialized modifier are captured before the node starts,
            // because they describe the position where this node is created.
            val switchRowKeyHash = composer.compoundKeyHash
            val switchRowLocals = composer.currentCompositionLocalScope()
            val switchRowMaterialized = Modifier_jvmKt.materializeModifier(composer, switchRowModifier)
            val constructor = ComposeUiNode.Companion.Constructor
            // On first composition a new layout node is created; on later ones the existing node
            // at this position is reused.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            // The measure policy and composition locals are written through the composer's node
            // setters so a reused node picks up new values.
            AnchoredGroupPath.set_impl(composer, switchRowPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(composer, switchRowLocals, setLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written only when inserting or when the remembered hash differs,
            // which avoids rewriting it on every recomposition.
            if (composer.inserting || composer.rememberedValue() != switchRowKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(switchRowKeyHash, composer, switchRowKeyHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.Companion.SetModifier
            // The modifier is set last, after policy, locals and key hash, following the same
            // order used for every node in this body.
            AnchoredGroupPath.set_impl(composer, switchRowMaterialized, setModifier)
            val rowScope = RowScopeInstance
            // Weight 1 with fill gives the display and voice columns equal halves of the row after
            // the sdp(80) gap.
            val displayColumnModifier = with(rowScope) { companion.weight(1.0f, true) }
            val columnSpacing = Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(12, composer))
            val start = Alignment.Companion.Start
            // Children of the display column are stacked from the start edge with sdp(12) between
            // them.
            val displayColumnPolicy = ColumnKt.columnMeasurePolicy(columnSpacing, start, composer, 0)
            val displayColumnKeyHash = composer.compoundKeyHash
            val displayColumnLocals = composer.currentCompositionLocalScope()
            val displayColumnMaterialized = Modifier_jvmKt.materializeModifier(composer, displayColumnModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, displayColumnPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, displayColumnLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != displayColumnKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(displayColumnKeyHash, composer, displayColumnKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, displayColumnMaterialized, setModifier)
            // The heading reads dining queue wording or pickup wording depending on isDiningQueue.
            TextKt.Text__4IGK_g(
                Impl23.stringResource(
                    if (isDiningQueue) R.string.dining_queue_screen_display else R.string.pickup_display_switch,
                    composer,
                ),
                null, 0L, ComposeAutoSizeKt.ssp(24, composer), null, null, 0L, null,
                ComposeAutoSizeKt.ssp(36, composer), 0, false, 0, 0, textStyle, composer, 0, 0, 64502,
            )
            // The display handler receives screensState and selectedState together with kind 2.
            var onDisplayChange = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            if (onDisplayChange === empty) {
                onDisplayChange = BusinessDataResetDialogsLambda0(screensState, selectedState, 2)
                composer.updateRememberedValue(onDisplayChange)
            }
            // The testTag "pickup-mode" lets UI tests find the display choices, which are given a
            // fixed width of sdp(316).
            val modeModifier =
                TestTagKt.testTag(
                    SizeKt.width_3ABfNKs(companion, ComposeAutoSizeKt.sdp(316, composer)),
                    "pickup-mode",
                )
            PickupBoardKt.PickupEnableChoices(
                displayEnabled, onDisplayChange as Function1<*, *>, modeModifier, enabled, style, composer, 48,
            )
            // Closes the display column node; the voice column is then emitted as the row's second
            // child.
            composer.end(true)
            val voiceColumnModifier = with(rowScope) { companion.weight(1.0f, true) }
            // The voice column's measure policy is obtained through EnumUnboxingLocalUtility.m
            // with 12 and the Start alignment, the same arguments used for the display column.
            val voiceColumnPolicy = EnumUnboxingLocalUtility.m(12, composer, start, composer, 0)
            val voiceColumnKeyHash = composer.compoundKeyHash
            val voiceColumnLocals = composer.currentCompositionLocalScope()
            val voiceColumnMaterialized = Modifier_jvmKt.materializeModifier(composer, voiceColumnModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, voiceColumnPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, voiceColumnLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != voiceColumnKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(voiceColumnKeyHash, composer, voiceColumnKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, voiceColumnMaterialized, setModifier)
            TextKt.Text__4IGK_g(
                Impl23.stringResource(R.string.pickup_voice, composer),
                null, 0L, ComposeAutoSizeKt.ssp(24, composer), null, null, 0L, null,
                ComposeAutoSizeKt.ssp(36, composer), 0, false, 0, 0, textStyle, composer, 0, 0, 64502,
            )
            // The voice handler differs from the display handler only in its kind value, 3.
            var onVoiceChange = composer.rememberedValue()
            if (onVoiceChange === empty) {
                onVoiceChange = BusinessDataResetDialogsLambda0(screensState, selectedState, 3)
                composer.updateRememberedValue(onVoiceChange)
            }
            val voiceModifier = SizeKt.width_3ABfNKs(companion, ComposeAutoSizeKt.sdp(316, composer))
            PickupBoardKt.PickupEnableChoices(
                voiceEnabled, onVoiceChange as Function1<*, *>, voiceModifier, enabled, style, composer, 48,
            )
            // The first end closes the voice column and the second closes the switch row; ends
            // must match starts in reverse order, or later nodes would attach to the wrong parent.
            composer.end(true)
            composer.end(true)
            OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, ComposeAutoSizeKt.sdp(36, composer)))
            val languageRowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
            val centerVertically = Alignment.Companion.CenterVertically
            // The language row places its label and selector from the start edge and centers them
            // vertically.
            val languageRowPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
            val languageRowKeyHash = composer.compoundKeyHash
            val languageRowLocals = composer.currentCompositionLocalScope()
            val languageRowMaterialized = Modifier_jvmKt.materializeModifier(composer, languageRowModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, languageRowPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, languageRowLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != languageRowKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(languageRowKeyHash, composer, languageRowKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, languageRowMaterialized, setModifier)
            // The label has a fixed width of sdp(272), so the selector begins at the same
            // horizontal offset regardless of text length.
            TextKt.Text__4IGK_g(
                Impl23.stringResource(R.string.pickup_language, composer),
                SizeKt.width_3ABfNKs(companion, ComposeAutoSizeKt.sdp(272, composer)), 0L,
                ComposeAutoSizeKt.ssp(24, composer), null, null, 0L, null, ComposeAutoSizeKt.ssp(36, composer), 0,
                false, 0, 0, textStyle, composer, 0, 0, 64500,
            )
            // The language handler uses kind 4 with the same two states.
            var onLanguageChange = composer.rememberedValue()
            if (onLanguageChange === empty) {
                onLanguageChange = BusinessDataResetDialogsLambda0(screensState, selectedState, 4)
                composer.updateRememberedValue(onLanguageChange)
            }
            // Weight 1 lets the language selector take all width left after the fixed-width label.
            val languageModifier = with(rowScope) { companion.weight(1.0f, true) }
            PickupBoardKt.PickupLanguageSelector(
                language, onLanguageChange as Function1<*, *>, languageModifier, enabled, style, composer, 48,
            )
            // Closes the language row before the screen section starts.
            composer.end(true)
            OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, ComposeAutoSizeKt.sdp(28, composer)))
            TextKt.Text__4IGK_g(
                Impl23.stringResource(R.string.pickup_select_screens, composer),
                null, 0L, ComposeAutoSizeKt.ssp(24, composer), null, null, 0L, null,
                ComposeAutoSizeKt.ssp(36, composer), 0, false, 0, 0, textStyle, composer, 0, 0, 64502,
            )
            OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, ComposeAutoSizeKt.sdp(12, composer)))
            // With an empty screen list an explanatory message is shown; otherwise an empty
            // replace group keeps the group structure the same in both cases.
            if ((screensState.value as List<*>).isEmpty()) {
                composer.startReplaceGroup(-625582860)
                TextKt.Text__4IGK_g(
                    Impl23.stringResource(
                        if (isDiningQueue) R.string.dining_queue_no_screens else R.string.pickup_no_screens,
                        composer,
                    ),
                    null, 0L, ComposeAutoSizeKt.ssp(22, composer), null, null, 0L, null,
                    ComposeAutoSizeKt.ssp(33, composer), 0, false, 0, 0, textStyle, composer, 0, 0, 64502,
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(2081938880)
                composer.end(false)
            }
            // The grid is always emitted, even with an empty list, and the list is read again here
            // so it reflects the current state.
            val screens = screensState.value as List<*>
            val portraitWindow: Boolean
            // Only dining queue mode checks the window orientation; pickup mode always uses a
            // fixed value of false.
            if (isDiningQueue) {
                composer.startReplaceGroup(-625575308)
                portraitWindow = CoreAdaptivePaneLayoutKt.isPortraitWindow(composer)
                composer.end(false)
            } else {
                composer.startReplaceGroup(2082003169)
                composer.end(false)
                portraitWindow = false
            }
            // For example, a portrait window in dining queue mode gives one column; every other
            // case gives two.
            val screenColumns = if (portraitWindow) 1 else 2
            val screenHorizontalSpacing = Dp(ComposeAutoSizeKt.sdp(24, composer))
            val screenVerticalSpacing = Dp(ComposeAutoSizeKt.sdp(16, composer))
            // Each grid cell is drawn by PickupScreenSettingsDialogLambda6, which receives the
            // config and cell modifier and reads selectedState to mark selection.
            ExceptionsKt.CoreEqualWidthSelectionGrid_hAhCLxo(
                screens,
                screenColumns,
                null,
                screenHorizontalSpacing,
                screenVerticalSpacing,
                Utils_jvmKt.rememberComposableLambda(
                    1908283670,
                    PickupScreenSettingsDialogLambda6(
                        isDiningQueue,
                        selectedState,
                        screenEditState,
                        durationState,
                        style,
                        textStyle,
                    ),
                    composer,
                ),
                composer,
                196608,
                4,
            )
            // The hint appears only when screens exist but none is selected; with 3 screens and an
            // empty selection it shows, while with 0 screens the "no screens" message above is
            // shown instead.
            if ((selectedState.value as Set<*>).isEmpty() && !(screensState.value as List<*>).isEmpty()) {
                composer.startReplaceGroup(-625513766)
                TextKt.Text__4IGK_g(
                    Impl23.stringResource(R.string.pickup_select_first, composer),
                    null, ColorKt.Color(4286743687L), ComposeAutoSizeKt.ssp(20, composer), null, null, 0L, null,
                    ComposeAutoSizeKt.ssp(30, composer), 0, false, 0, 0, textStyle, composer, 384, 0, 64498,
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(2084055808)
                composer.end(false)
            }
            EnumUnboxingLocalUtility.m(32, composer, companion, composer)
            TextKt.Text__4IGK_g(
                Impl23.stringResource(R.string.pickup_layout, composer),
                null, 0L, ComposeAutoSizeKt.ssp(24, composer), null, null, 0L, null,
                ComposeAutoSizeKt.ssp(36, composer), 0, false, 0, 0, textStyle, composer, 0, 0, 64502,
            )
            // The layout description text and its top padding both depend on isDiningQueue; the
            // padding value comes from EnumUnboxingLocalUtility.m called with 4 or 0.
            TextKt.Text__4IGK_g(
                Impl23.stringResource(
                    if (isDiningQueue) R.string.dining_queue_screen_layout_hint else R.string.pickup_layout_description,
                    composer,
                ),
                OffsetKt.`padding_qDBjuR0$default`(
                    companion,
                    0.0f,
                    if (isDiningQueue) {
                        EnumUnboxingLocalUtility.m(composer, -625498137, 4, composer, false)
                    } else {
                        EnumUnboxingLocalUtility.m(composer, -625497721, 0, composer, false)
                    },
                    0.0f,
                    0.0f,
                    13,
                ),
                ColorKt.Color(4286743687L), ComposeAutoSizeKt.ssp(20, composer), null, null, 0L, null,
                ComposeAutoSizeKt.ssp(30, composer), 0, false, 0, 0, textStyle, composer, 384, 0, 64496,
            )
            EnumUnboxingLocalUtility.m(14, composer, companion, composer)
            val layoutSpacing = Dp(ComposeAutoSizeKt.sdp(24, composer))
            // The layout cell lambda compares each entry against currentLayout and receives
            // screensState and selectedState to apply a choice.
            val layoutItem =
                Utils_jvmKt.rememberComposableLambda(
                    74455345,
                    PickupScreenSettingsDialogLambda7(currentLayout, enabled, isDiningQueue, screensState, selectedState),
                    composer,
                )
            // Every PickupLayout entry is shown, arranged in 3 columns separated by sdp(24).
            ExceptionsKt.CoreEqualWidthSelectionGrid_hAhCLxo(
                PickupLayout.entries, 3, null, layoutSpacing, null, layoutItem, composer, 196656, 20,
            )
            // The advanced section and its duration field exist only in pickup mode, never for the
            // dining queue.
            if (!isDiningQueue) {
                EnumUnboxingLocalUtility.m(20, composer, companion, composer)
                val advancedText = Impl23.stringResource(R.string.pickup_advanced, composer)
                // The advanced header fills the width and has a minimum height taken from
                // sdpAtLeast(44.0f, 44), with no maximum.
                val advancedModifier =
                    SizeKt.`heightIn_VpY3zN4$default`(
                        SizeKt.fillMaxWidth(companion, 1.0f),
                        ComposeAutoSizeKt.sdpAtLeast(44.0f, 44, composer),
                        0.0f,
                        2,
                    )
                // The click handler receives advancedState, which is read below to decide whether
                // the section is open.
                var onAdvancedClick = composer.rememberedValue()
                val advancedExpanded = advancedState
                if (onAdvancedClick === empty) {
                    onAdvancedClick = DiningQueueScreenLambda9(advancedExpanded, 2)
                    composer.updateRememberedValue(onAdvancedClick)
                }
                // The header is clickable only when enabled is true, so a disabled dialog cannot
                // open or close the section.
                TextKt.Text__4IGK_g(
                    advancedText,
                    OffsetKt.`padding_VpY3zN4$default`(
                        ImageKt.`clickable_XHw0xAI$default`(
                            advancedModifier,
                            enabled,
                            null,
                            null,
                            onAdvancedClick as Function0<*>,
                            6,
                        ),
                        0.0f,
                        ComposeAutoSizeKt.sdp(8, composer),
                        1,
                    ),
                    PickupButtonKt.PickupOrange, ComposeAutoSizeKt.ssp(20, composer), null, null, 0L, null,
                    ComposeAutoSizeKt.ssp(30, composer), 0, false, 0, 0, null, composer, 384, 0, 130032,
                )
                // The cast expects advancedState to hold a Boolean; when it is false, an empty
                // replace group stands in for the field.
                if (advancedExpanded.value as Boolean) {
                    composer.startReplaceGroup(-625464146)
                    // A null durationState means the user has not typed yet, so the text shown is
                    // derived from the original screens.
                    var durationText = durationState.value as String?
                    if (durationText == null) {
                        // Prefill with the display duration only when all screens share the same value.
                        val sharedMinutes =
                            originalScreens
                                .map { (it as PickupScreenConfig).displayMinutes }
                                .distinct()
                                .singleOrNull()
                        // For example, minutes 5, 5, 5 give "5"; minutes 5 and 10 give two
                        // distinct values and an empty field; an empty original list also gives an
                        // empty field.
                        durationText = sharedMinutes?.toString() ?: ""
                    }
                    // Typing goes to PickupScreenSettingsDialogLambda9 kind 0, which filters the
                    // text and applies valid minutes to the selected screens.
                    var onDurationChange = composer.rememberedValue()
                    if (onDurationChange === empty) {
                        onDurationChange = PickupScreenSettingsDialogLambda9(durationState, screensState, selectedState, 0)
                        composer.updateRememberedValue(onDurationChange)
                    }
                    // The field fills the width, follows enabled and takes its text size and line
                    // height from ssp(24) and ssp(36).
                    CoreEmptyViewKt.CoreManagedOutlinedTextField(
                        durationText,
                        onDurationChange as Function1<*, *>,
                        SizeKt.fillMaxWidth(companion, 1.0f),
                        0.0f,
                        enabled,
                        true,
                        TextStyle(
                            0L, ComposeAutoSizeKt.ssp(24, composer), null, null, 0L, 0,
                            ComposeAutoSizeKt.ssp(36, composer), null, null, 16646141,
                        ),
                        null,
                        null,
                        null,
                        PickupBoardKt.`_lambda$_290573178`,
                        null,
                        null,
                        null,
                        composer,
                        1573296,
                        48,
                        30504,
                    )
                    // Closes the expanded-section group opened above.
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(2086043776)
                    composer.end(false)
                }
            }
        } else {
            // Skipping leaves the whole previously emitted body unchanged.
            composer.skipToGroupEnd()
        }
    }
}
