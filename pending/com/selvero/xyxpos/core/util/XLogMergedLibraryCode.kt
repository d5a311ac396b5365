/*
 * Turns two boundary primitives into the four SegmentFinder queries, and holds static helpers for
 * Compose UI, view tags and packed 64-bit values. The abstract class needs subclasses to supply
 * next and previous. The start and end lookups then require a second boundary beyond the first
 * before they accept one. The composable helpers share one pattern: open a restart group, fold
 * per-parameter change flags into a dirty mask, rebuild each remembered value only when its inputs
 * changed, and attach a block built from the same arguments to the restart scope. The remaining
 * helpers walk view or node ancestors through tags and kind bits, fill platform text objects, and
 * repack or format two 32-bit halves of a Long.
 */
package com.selvero.xyxpos.core.util

import android.os.Build
import android.text.TextUtils
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.ExtractedText
import androidx.appcompat.widget.TooltipCompatHandler
import androidx.compose.foundation.`AbstractClickableNode$onPointerEvent$3`
import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.`BackgroundNode$getOutline$1`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.gestures.DefaultFlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.lazy.grid.GridSlotCache
import androidx.compose.foundation.lazy.grid.LazyGridBeyondBoundsState
import androidx.compose.foundation.lazy.grid.`LazyGridKt$LazyGrid$1`
import androidx.compose.foundation.lazy.grid.`LazyGridKt$rememberLazyGridMeasurePolicy$1$1`
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.`LazySemanticsKt$rememberLazyGridSemanticState$1$1`
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.StickyItemsPlacement
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$2$1$1`
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.selection.`TextFieldSelectionManager$handleDragObserver$1`
import androidx.compose.foundation.text.selection.`TextFieldSelectionManagerKt$TextFieldSelectionHandle$1$1`
import androidx.compose.foundation.text.selection.`TextFieldSelectionManagerKt$TextFieldSelectionHandle$3`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NeverEqualPolicy
import androidx.compose.runtime.State
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.SuspendingPointerInputFilterKt
import androidx.compose.ui.internal.InlineClassHelperKt
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.HitTestResultKt
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.relocation.BringIntoViewModifierNode
import androidx.compose.ui.text.ParagraphInfo
import androidx.compose.ui.text.android.TextLayout
import androidx.compose.ui.text.android.selection.SegmentFinder
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.core.os.HandlerCompat
import androidx.core.view.ViewCompat
import androidx.room.util.CursorUtil
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.`ViewTreeSavedStateRegistryOwner$findViewTreeSavedStateRegistryOwner$1`
import androidx.tracing.Trace
import com.selvero.xyxpos.ad.data.`AdRepository$loadPlaylist$2`
import com.selvero.xyxpos.core.base.`ContentDrawTraceKt$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.google.common.base.Preconditions
import kotlin.math.MathKt
import kotlin.reflect.KProperty0
import kotlinx.coroutines.CoroutineScope
import okhttp3.Dispatcher
import java.lang.ref.WeakReference
import java.lang.reflect.Method

/**
 * Subclasses must implement next and previous, which return -1 when no boundary exists, plus the
 * onFailed and onLoaded hooks. The four SegmentFinder overrides below are built only from next and
 * previous.
 */
abstract class XLogMergedLibraryCode : SegmentFinder {
    abstract fun onFailed(callback: Throwable)
    abstract fun onLoaded(result: Dispatcher)

    /**
     * Returns the next boundary from [targetOffset], or -1 if there is none.
     */
    abstract fun next(targetOffset: Int): Int

    /**
     * Returns the previous boundary from [targetOffset], or -1 if there is none.
     */
    abstract fun previous(targetOffset: Int): Int

    /**
     * Going forward, an end boundary is simply the next boundary, and -1 passes through unchanged.
     */
    override fun nextEndBoundary(offset: Int): Int = next(offset)

    /**
     * Example with boundaries 0, 5 and 9: from offset 2, next gives 5 and next(5) gives 9, so 5 is
     * returned. From offset 6, next gives 9 but next(9) gives -1, so -1 is returned because 9
     * starts nothing.
     */
    override fun nextStartBoundary(offset: Int): Int {
        val next = next(offset)

        // If there is no following offset, return -1
        if (next == -1) {
            return -1
        }

        // A start boundary also needs a boundary after it.
        val afterNext = next(next)

        // If there is no following, return -1
        if (afterNext == -1) {
            return -1
        }

        return next
    }

    /**
     * Mirror of nextStartBoundary. With boundaries 0, 5 and 9, offset 7 gives previous 5 and
     * previous(5) 0, so 5 is returned. Offset 3 gives 0 and then -1, so -1 is returned.
     */
    override fun previousEndBoundary(offset: Int): Int {
        val previous = previous(offset)
        if (previous == -1) {
            return -1
        }
        // An end boundary also needs a boundary before it.
        if (previous(previous) == -1) {
            return -1
        }
        return previous
    }

    /**
     * Going backward, a start boundary is simply the previous boundary, and -1 passes through.
     */
    override fun previousStartBoundary(offset: Int): Int = previous(offset)

    companion object {

        // Launches an effect through Preconditions.CoreLaunchedEffect, keyed on enabled and the
        // fixed string "setting". The effect object captures enabled, the consumed trace and view,
        // traceName, and a remembered boolean state.
        @JvmStatic
        fun ContentDrawTrace(enabled: Boolean, traceName: String, composer: ComposerImpl, changed: Int) {
            // Every path must reach the matching endRestartGroup at the end, including the skip
            // path, or the composer's group nesting breaks.
            composer.startRestartGroup(-808965060)
            // Each parameter takes a 3-bit field. enabled records 4 when changed and 2 when not,
            // and traceName records 256 or 128. The caller's changed bits are ORed in. Example:
            // neither value changed and changed is 0, so dirty is 2 | 128 = 130.
            val dirty = (if (composer.changed(enabled)) 4 else 2) or changed or
                (if (composer.changed(traceName)) 256 else 128)
            // The masked value equals 146 only when enabled shows 2, traceName shows 128, the
            // caller supplied 16 and bit 0 is clear. Then the first argument is false. With dirty
            // 130 the masked value is 130, so the first argument is true.
            if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
                // The two consumed locals are cast with as, so a provided value of another type,
                // or null, throws ClassCastException here.
                val view = composer.consume(AndroidCompositionLocals_androidKt.LocalView) as View
                val trace = composer.consume(LocalFlowTrace) as CoreFlowTrace
                // Remembered slots are read in call order, so the remember steps must keep the
                // same order on every recomposition. Composer.Empty marks a slot never filled.
                // This state starts as false and is created only once.
                var traceValue = composer.rememberedValue()
                val empty = Composer.Empty
                if (traceValue === empty) {
                    traceValue = AnchoredGroupPath.`mutableStateOf$default`(false)
                    composer.updateRememberedValue(traceValue)
                }
                val traceState = traceValue as MutableState<*>
                val keys = arrayOf<Any?>(enabled, "setting")
                // (dirty and 0xe) == 4 means enabled was flagged changed, and (dirty and 0x380) ==
                // 256 means traceName was. Any true term replaces the remembered effect object.
                val effectInvalid = ((dirty and 0xe) == 4) or composer.changed(traceState) or
                    composer.changedInstance(trace) or ((dirty and 0x380) == 256) or
                    composer.changedInstance(view)
                var effect = composer.rememberedValue()
                if (effectInvalid || effect === empty) {
                    effect = `AdRepository$loadPlaylist$2`(enabled, trace, traceName, view, traceState, null)
                    composer.updateRememberedValue(effect)
                }
                // The trailing 0 passes no change bits for the keys or the effect.
                Preconditions.CoreLaunchedEffect(keys, effect as Function2<*, *, *>, composer, 0)
            } else {
                // Skipping keeps the previous composition output for this group as it is.
                composer.skipToGroupEnd()
            }
            // endRestartGroup can return null, and the safe call then skips the assignment.
            // Otherwise the block gets an object built from the original changed, traceName and
            // enabled.
            composer.endRestartGroup()?.block =
                `ContentDrawTraceKt$$ExternalSyntheticLambda0`(changed, traceName, enabled)
        }

        // Composes a vertically oriented lazy grid from a state, slot cache, padding, arrangements
        // and content. Ten 3-bit parameter fields fill changed up to 0x30000000, including one
        // each for the constants false and true. So horizontalArrangement and content use
        // changed1.
        @JvmStatic
        fun LazyGrid(
            modifier: Modifier,
            state: LazyGridState,
            slots: GridSlotCache,
            contentPadding: PaddingValuesImpl,
            flingBehavior: DefaultFlingBehavior,
            userScrollEnabled: Boolean,
            overscrollEffect: AndroidEdgeEffectOverscrollEffect,
            verticalArrangement: Arrangement.Vertical,
            horizontalArrangement: Arrangement.Horizontal,
            content: Function1<*, *>,
            composer: ComposerImpl,
            changed: Int,
            changed1: Int,
        ) {
            composer.startRestartGroup(708740370)
            // A caller field of 0 means unknown, so the composer is asked and 4 or 2 is recorded
            // at that field's position. Any nonzero caller field is kept as given. Example:
            // changed is 0 and modifier differs, so dirty becomes 4.
            var dirty = if ((changed and 6) == 0) {
                (if (composer.changed(modifier)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(state)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                // Bit 0x200 of changed picks the check for slots: 0 uses changed(), which compares
                // by equality, and 1 uses changedInstance(), which compares by identity.
                val slotsChanged = if ((changed and 0x200) == 0) composer.changed(slots) else composer.changedInstance(slots)
                dirty = dirty or (if (slotsChanged) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.changed(contentPadding)) 2048 else 1024)
            }
            if ((changed and 0x6000) == 0) {
                dirty = dirty or (if (composer.changed(false)) 16384 else 8192)
            }
            if ((changed and 0x30000) == 0) {
                dirty = dirty or (if (composer.changed(true)) 131072 else 65536)
            }
            if ((changed and 0x180000) == 0) {
                dirty = dirty or (if (composer.changed(flingBehavior)) 1048576 else 524288)
            }
            if ((changed and 0xc00000) == 0) {
                dirty = dirty or (if (composer.changed(userScrollEnabled)) 8388608 else 4194304)
            }
            if ((changed and 0x6000000) == 0) {
                dirty = dirty or (if (composer.changed(overscrollEffect)) 67108864 else 33554432)
            }
            if ((changed and 0x30000000) == 0) {
                dirty = dirty or (if (composer.changed(verticalArrangement)) 536870912 else 268435456)
            }
            // horizontalArrangement uses the lowest field of changed1 (0x6), and content uses
            // 0x30.
            var dirty1 = if ((changed1 and 6) == 0) {
                changed1 or (if (composer.changed(horizontalArrangement)) 4 else 2)
            } else {
                changed1
            }
            if ((changed1 and 0x30) == 0) {
                dirty1 = dirty1 or (if (composer.changedInstance(content)) 32 else 16)
            }
            // 0x12492493 keeps the low bit of each of the ten fields plus bit 0. The test equals
            // 306783378 only when every field shows its unchanged bit and bit 0 is clear, and 0x13
            // == 18 needs the same of both changed1 fields. Only then is the changed flag false.
            if (composer.shouldExecute((dirty and 0x12492493) != 306783378 || (dirty1 and 0x13) != 18, dirty and 1)) {
                composer.startDefaults()
                // Bit 0 of changed set, with defaults still valid, skips to the end of the
                // defaults group. No parameter here has a default expression to recompute.
                if ((changed and 1) != 0 && !composer.defaultsInvalid) {
                    composer.skipToGroupEnd()
                }
                composer.endDefaults()
                // Shifting by 3 moves state's field from 0x70 down to 0xe. Example: state flagged
                // changed puts 32 in dirty, so stateBits is 4.
                val shifted = dirty shr 3
                val stateBits = shifted and 0xe
                val itemProviderBits = stateBits or (dirty1 and 0x70)
                // Content changes reach the item provider through this updated state, not by
                // rebuilding it. The derived states below read the latest content on each
                // evaluation.
                val latestContent = AnchoredGroupPath.rememberUpdatedState(content, composer)
                // ((bits and 0xe) xor 6) > 4 asks the composer only when the field is not 2, 4 or
                // 6. Field 0 gives 6 > 4, so changed(state) decides. Field 4 gives 2, so the
                // second term forces a rebuild instead.
                val itemProviderInvalid = ((itemProviderBits and 0xe) xor 6) > 4 && composer.changed(state) ||
                    (itemProviderBits and 6) == 4
                var itemProviderValue = composer.rememberedValue()
                val empty = Composer.Empty
                if (itemProviderInvalid || itemProviderValue === empty) {
                    // Both derived states use a never-equal policy, so each recomputation counts
                    // as a new value for readers. The second one is derived from the first one
                    // plus state.
                    val referentialPolicy = NeverEqualPolicy.`INSTANCE$1`
                    val intervalContentState = AnchoredGroupPath.derivedStateOf(
                        referentialPolicy,
                        `CoreTextFieldKt$CoreTextField$2$1$1`(latestContent, 2),
                    )
                    val itemProviderState: State<*> = AnchoredGroupPath.derivedStateOf(
                        referentialPolicy,
                        `BackgroundNode$getOutline$1`(intervalContentState, 3, state),
                    )
                    // The property reference is what gets remembered, so each later read of
                    // itemProvider returns the derived state's current value.
                    itemProviderValue = itemProviderState::value
                    composer.updateRememberedValue(itemProviderValue)
                }
                val itemProvider = itemProviderValue as KProperty0<*>
                // (dirty shr 9) and 0x70 moves the field of the constant false parameter (0x6000)
                // next to state's field. Semantic state is rebuilt only for those two.
                val semanticBits = stateBits or ((dirty shr 9) and 0x70)
                val semanticInvalid =
                    (((semanticBits and 0xe) xor 6) > 4 && composer.changed(state) || (semanticBits and 6) == 4) or
                        (((semanticBits and 0x70) xor 0x30) > 32 && composer.changed(false) || (semanticBits and 0x30) == 32)
                var semanticValue = composer.rememberedValue()
                if (semanticInvalid || semanticValue === empty) {
                    semanticValue = `LazySemanticsKt$rememberLazyGridSemanticState$1$1`(state)
                    composer.updateRememberedValue(semanticValue)
                }
                val semanticState = semanticValue as `LazySemanticsKt$rememberLazyGridSemanticState$1$1`
                var scopeValue = composer.rememberedValue()
                // The coroutine scope is created once per slot and never rebuilt, because only an
                // empty slot triggers creation.
                if (scopeValue === empty) {
                    scopeValue = AnchoredGroupPath.createCompositionCoroutineScope(composer)
                    composer.updateRememberedValue(scopeValue)
                }
                val coroutineScope = scopeValue as CoroutineScope
                val graphicsContext = composer.consume(CompositionLocalsKt.LocalGraphicsContext) as GraphicsContext
                // Items stick to the top unless a scroll capture is in progress, in which case no
                // sticky placement is passed.
                val stickyItemsPlacement =
                    if (!(composer.consume(CompositionLocalsKt.LocalProvidableScrollCaptureInProgress) as Boolean)) {
                        StickyItemsPlacement.StickToTopPlacement
                    } else {
                        null
                    }
                // Remaps fields into one mask: state 0x70, slots 0x380, contentPadding 0x1c00,
                // false 0xe000 and true 0x70000 stay in place. horizontalArrangement moves from
                // changed1's 0xe to 0x380000, which replaces flingBehavior's field.
                // verticalArrangement moves from 0x70000000 down to 0x1c00000.
                val measureBits = (dirty and 0x7fff0) or ((dirty1 shl 18) and 0x380000) or ((dirty shr 6) and 0x1c00000)
                val stateChanged = ((measureBits and 0x70) xor 0x30) > 32 && composer.changed(state) ||
                    (measureBits and 0x30) == 32
                val layoutInputsChanged =
                    (((measureBits and 0x380) xor 0x180) > 256 && composer.changed(slots) || (measureBits and 0x180) == 256) or
                        stateChanged or
                        (((measureBits and 0x1c00) xor 0xc00) > 2048 && composer.changed(contentPadding) ||
                            (measureBits and 0xc00) == 2048) or
                        (((measureBits and 0xe000) xor 0x6000) > 16384 && composer.changed(false) ||
                            (measureBits and 0x6000) == 16384) or
                        (((measureBits and 0x70000) xor 0x30000) > 131072 && composer.changed(true) ||
                            (measureBits and 0x30000) == 131072) or
                        (((measureBits and 0x380000) xor 0x180000) > 1048576 && composer.changed(horizontalArrangement) ||
                            (measureBits and 0x180000) == 1048576)
                // The measure policy is rebuilt when any layout input or the graphics context
                // changes. flingBehavior, userScrollEnabled and overscrollEffect do not affect it.
                val measurePolicyInvalid =
                    (((measureBits and 0x1c00000) xor 0xc00000) > 8388608 && composer.changed(verticalArrangement) ||
                        (measureBits and 0xc00000) == 8388608) or
                        layoutInputsChanged or
                        composer.changed(graphicsContext)
                var measurePolicyValue = composer.rememberedValue()
                if (measurePolicyInvalid || measurePolicyValue === empty) {
                    measurePolicyValue = `LazyGridKt$rememberLazyGridMeasurePolicy$1$1`(
                        state,
                        contentPadding,
                        itemProvider,
                        slots,
                        verticalArrangement,
                        horizontalArrangement,
                        coroutineScope,
                        graphicsContext,
                        stickyItemsPlacement,
                    )
                    composer.updateRememberedValue(measurePolicyValue)
                }
                val measurePolicy = measurePolicyValue as Function2<*, *, *>
                val orientation = Orientation.Vertical
                val beyondBoundsModifier: Modifier
                // The two branches open replace groups with different keys, so their remembered
                // slots never mix. Both close with end(false). Beyond-bounds state exists only
                // while user scrolling is enabled.
                if (userScrollEnabled) {
                    composer.startReplaceGroup(-1614890700)
                    // (shifted and 6) == 4 is state's changed flag, the same field held in
                    // stateBits.
                    val beyondBoundsInvalid = (stateBits xor 6) > 4 && composer.changed(state) || (shifted and 6) == 4
                    var beyondBoundsValue = composer.rememberedValue()
                    if (beyondBoundsInvalid || beyondBoundsValue === empty) {
                        beyondBoundsValue = LazyGridBeyondBoundsState(state)
                        composer.updateRememberedValue(beyondBoundsValue)
                    }
                    beyondBoundsModifier = LazyLayoutKt.lazyLayoutBeyondBoundsModifier(
                        beyondBoundsValue as LazyGridBeyondBoundsState,
                        state.beyondBoundsInfo,
                        orientation,
                    )
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1614595456)
                    composer.end(false)
                    beyondBoundsModifier = Modifier
                }
                // Modifiers apply in chain order: the caller's modifier comes first, then
                // remeasurement, await-layout, semantics, beyond-bounds and item animation.
                // scrollingContainer wraps that chain with the scroll inputs and the overscroll
                // effect.
                LazyLayoutKt.LazyLayout(
                    itemProvider,
                    ImageKt.`scrollingContainer$default`(
                        LazyLayoutKt.lazyLayoutSemantics(
                            modifier.then(state.remeasurementModifier).then(state.awaitLayoutModifier),
                            itemProvider,
                            semanticState,
                            orientation,
                            userScrollEnabled,
                        ).then(beyondBoundsModifier).then(state.itemAnimator.modifier),
                        state,
                        orientation,
                        userScrollEnabled,
                        flingBehavior,
                        state.internalInteractionSource,
                        false,
                        overscrollEffect,
                    ),
                    state.prefetchState,
                    measurePolicy,
                    composer,
                    0,
                )
            } else {
                composer.skipToGroupEnd()
            }
            // The restart block receives every argument and both original change masks, so a rerun
            // starts from the same inputs.
            composer.endRestartGroup()?.block = `LazyGridKt$LazyGrid$1`(
                modifier,
                state,
                slots,
                contentPadding,
                flingBehavior,
                userScrollEnabled,
                overscrollEffect,
                verticalArrangement,
                horizontalArrangement,
                content,
                changed,
                changed1,
            )
        }

        // Draws one selection handle of a text field, either the start or the end one. Its height
        // is taken from the text line that holds the handle's offset.
        @JvmStatic
        fun TextFieldSelectionHandle(
            isStartHandle: Boolean,
            direction: ResolvedTextDirection,
            manager: TextFieldSelectionManager,
            composer: ComposerImpl,
            changed: Int,
        ) {
            composer.startRestartGroup(-1344558920)
            var dirty = if ((changed and 6) == 0) {
                (if (composer.changed(isStartHandle)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(direction)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changedInstance(manager)) 256 else 128)
            }
            // The same 0x93 and 146 test as in ContentDrawTrace. Here the fields belong to
            // isStartHandle (0x6), direction (0x30) and manager (0x180).
            if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
                val startBits = dirty and 0xe
                // startBits == 4 means isStartHandle was flagged changed. The drag observer is
                // rebuilt when that flag is set or the manager differs.
                val observerInvalid = (startBits == 4) or composer.changed(manager)
                var observerValue = composer.rememberedValue()
                val empty = Composer.Empty
                if (observerInvalid || observerValue === empty) {
                    observerValue = `TextFieldSelectionManager$handleDragObserver$1`(manager, isStartHandle)
                    composer.updateRememberedValue(observerValue)
                }
                val observer = observerValue as TextDragObserver
                val providerInvalid = (startBits == 4) or composer.changedInstance(manager)
                var providerValue = composer.rememberedValue()
                if (providerInvalid || providerValue === empty) {
                    providerValue = `TextFieldSelectionManagerKt$TextFieldSelectionHandle$1$1`(manager, isStartHandle)
                    composer.updateRememberedValue(providerValue)
                }
                val provider = providerValue as OffsetProvider
                val reversed = manager.value.selection.reversed
                // Reads the selection end for the end handle. A reversed selection is passed on
                // separately.
                val offset = if (isStartHandle) manager.value.selection.start else manager.value.selection.end
                // Height of the line that holds the handle, or 0 when it can't be measured.
                var lineHeight = 0.0f
                val layoutResult = manager.state?.layoutResult
                // lineHeight stays 0 when there is no layout result, when the offset is negative,
                // or when the text is empty.
                if (layoutResult != null) {
                    val value = layoutResult.value
                    if (offset >= 0) {
                        val layoutInput = value.layoutInput
                        val multiParagraph = value.multiParagraph
                        if (layoutInput.text.text.length != 0) {
                            val line = Math.min(
                                multiParagraph.getLineForOffset(offset),
                                Math.min(multiParagraph.maxLines - 1, multiParagraph.lineCount - 1),
                            )
                            // An offset past the end of the clamped line lies in text that
                            // maxLines cuts off, so the height stays 0.
                            if (offset <= multiParagraph.getLineEnd(line, false)) {
                                multiParagraph.requireLineIndexInRange(line)
                                val paragraphInfoList = multiParagraph.paragraphInfoList
                                val info: ParagraphInfo =
                                    paragraphInfoList[CursorUtil.findParagraphByLineIndex(line, paragraphInfoList)]
                                val paragraph = info.paragraph
                                val paragraphLine = line - info.startLineIndex
                                val layout = paragraph.layout as TextLayout
                                lineHeight = layout.getLineBottom(paragraphLine) - layout.getLineTop(paragraphLine)
                            }
                        }
                    }
                }
                // The pointer handler is rebuilt whenever the observer instance changes, so it
                // always wraps the current observer.
                val observerChanged = composer.changedInstance(observer)
                var handlerValue = composer.rememberedValue()
                if (observerChanged || handlerValue === empty) {
                    handlerValue = `AbstractClickableNode$onPointerEvent$3`(observer, 4)
                    composer.updateRememberedValue(handlerValue)
                }
                val handler = handlerValue as PointerInputEventHandler
                // (dirty shl 3) and 0x3f0 shifts the isStartHandle and direction fields up one
                // slot, to 0x30 and 0x180. Those are the positions of those arguments in this
                // call.
                MathKt.SelectionHandle_wLIcFTc(
                    provider,
                    isStartHandle,
                    direction,
                    reversed,
                    0L,
                    lineHeight,
                    SuspendingPointerInputFilterKt.pointerInput(Modifier, observer, handler),
                    composer,
                    (dirty shl 3) and 0x3f0,
                )
            } else {
                composer.skipToGroupEnd()
            }
            composer.endRestartGroup()?.block =
                `TextFieldSelectionManagerKt$TextFieldSelectionHandle$3`(isStartHandle, direction, manager, changed)
        }

        // Finds the nearest ancestor BringIntoViewModifierNode and asks it to show the bounds from
        // boundsProvider. It returns without doing anything when the node is detached or no such
        // ancestor exists.
        @JvmStatic
        suspend fun bringIntoView(node: DelegatableNode, boundsProvider: () -> Rect?) {
            val modifierNode = node as Modifier.Node
            val isAttached = modifierNode.node.isAttached
            if (!isAttached) {
                return
            }
            if (!isAttached) {
                InlineClassHelperKt.throwIllegalStateException("visitAncestors called on an unattached node")
            }
            // Walks up the ancestors to the nearest node that can bring content into view.
            var parent: Modifier.Node? = modifierNode.node.parent
            // Starts from the node's own layout node and its parent modifier node, then moves
            // outward one layout node at a time.
            var layoutNode: LayoutNode? = HitTestResultKt.requireLayoutNode(node)
            var bringIntoViewNode: BringIntoViewModifierNode? = null
            search@ while (layoutNode != null) {
                // A layout node whose chain has no node with the 0x80000 kind bit is skipped
                // whole.
                if (((layoutNode.nodes.head as Modifier.Node).aggregateChildKindSet and 0x80000) != 0) {
                    while (parent != null) {
                        if ((parent.kindSet and 0x80000) != 0) {
                            var candidate: Modifier.Node? = parent
                            var stack: MutableVector<Modifier.Node>? = null
                            while (candidate != null) {
                                if (candidate is BringIntoViewModifierNode) {
                                    bringIntoViewNode = candidate
                                    break@search
                                }
                                // Delegating nodes are searched depth first through their
                                // delegates. When only one delegate has the 0x80000 bit, the
                                // search moves into it directly without using the stack.
                                if ((candidate.kindSet and 0x80000) != 0 && candidate is DelegatingNode) {
                                    var delegate = candidate.delegate
                                    var count = 0
                                    while (delegate != null) {
                                        if ((delegate.kindSet and 0x80000) != 0) {
                                            count++
                                            if (count == 1) {
                                                candidate = delegate
                                            } else {
                                                // The stack is created only when a second matching
                                                // delegate appears. It starts with room for 16
                                                // entries, and the pending candidate is pushed
                                                // before the new delegate.
                                                if (stack == null) {
                                                    stack = MutableVector(arrayOfNulls<Modifier.Node>(16))
                                                }
                                                if (candidate != null) {
                                                    stack.add(candidate)
                                                    candidate = null
                                                }
                                                stack.add(delegate)
                                            }
                                        }
                                        delegate = delegate.child
                                    }
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                // Pops the next pending node, or gives null when the stack is
                                // empty, which ends this candidate walk. The labeled break stops
                                // every loop at the first match, so the closest match wins.
                                candidate = HitTestResultKt.`_access$pop`(stack)
                            }
                        }
                        parent = parent.parent
                    }
                }
                // After a layout node's chain is done, the walk moves to the parent layout node
                // and resumes from that chain's tail.
                layoutNode = layoutNode.parent
                parent = layoutNode?.nodes?.tail
            }
            // The bounds function object is built from boundsProvider and the node's own
            // coordinates, which are passed next to it.
            val target = bringIntoViewNode ?: return
            val coordinator = HitTestResultKt.requireLayoutCoordinates(node)
            target.bringIntoView(coordinator, `BackgroundNode$getOutline$1`(boundsProvider, 21, coordinator))
        }

        @JvmStatic
        fun View.dispatchBeforeHierarchy(event: KeyEvent): Boolean {
            // API 28 and newer return false at once, and the tag-based handling below is not used
            // there.
            if (Build.VERSION.SDK_INT >= 28) {
                return false
            }
            // The manager lives in a view tag and is created and stored on first use. Later calls
            // on the same view therefore share its captured-key map.
            val unhandledKeyEventManager =
                getTag(R.id.tag_unhandled_key_event_manager) as ViewCompat.UnhandledKeyEventManager?
                    ?: ViewCompat.UnhandledKeyEventManager().also {
                        setTag(R.id.tag_unhandled_key_event_manager, it)
                    }
            val lastDispatchedPreViewKeyEventRef = unhandledKeyEventManager.mLastDispatchedPreViewKeyEvent
            // The same event object arriving twice is refused. Holding it through a WeakReference
            // means the check itself does not keep the event alive.
            if (lastDispatchedPreViewKeyEventRef != null && lastDispatchedPreViewKeyEventRef.get() === event) {
                return false
            }

            unhandledKeyEventManager.mLastDispatchedPreViewKeyEvent = WeakReference(event)

            if (unhandledKeyEventManager.mCapturedKeys == null) {
                unhandledKeyEventManager.mCapturedKeys = SparseArray()
            }

            val mCapturedKeys = unhandledKeyEventManager.mCapturedKeys
            var captor: WeakReference<View>? = null
            // On key up, the captor entry is removed from the map, so a capture lasts from press
            // to release.
            if (event.action == KeyEvent.ACTION_UP) {
                val index = mCapturedKeys.indexOfKey(event.keyCode)
                if (index >= 0) {
                    captor = mCapturedKeys.valueAt(index) as WeakReference<View>
                    mCapturedKeys.removeAt(index)
                }
            }
            if (captor == null) {
                captor = mCapturedKeys.get(event.keyCode) as WeakReference<View>?
            }
            // true is returned whenever a captor reference exists, even when its view was
            // collected or detached, or when no listener handled the event.
            if (captor != null) {
                val capturedView = captor.get()
                if (capturedView != null && capturedView.isAttachedToWindow) {
                    val listeners = capturedView.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                    if (listeners != null) {
                        val lastIndex = listeners.size - 1
                        for (i in lastIndex downTo 0) {
                            // Dispatches to the most recently registered listener first.
                            val listener = listeners[i] as ViewCompat.OnUnhandledKeyEventListenerCompat
                            if (listener.onUnhandledKeyEvent(capturedView, event)) {
                                break
                            }
                        }
                    }
                }
                // Listeners are tried from last to first, and the first one that returns true
                // stops the loop.
                return true
            }

            return false
        }

        // Compares the two Long values directly.
        @JvmStatic
        fun equals_impl0(value: Long, other: Long): Boolean = value == other

        // generateSequence applies the first object to each view until it yields null. mapNotNull
        // with the second object drops views that give no owner, and the first remaining owner or
        // null is returned.
        @JvmStatic
        fun View.get(): SavedStateRegistryOwner? =
            generateSequence(this, `ViewTreeSavedStateRegistryOwner$findViewTreeSavedStateRegistryOwner$1`.INSTANCE)
                .mapNotNull(`ViewTreeSavedStateRegistryOwner$findViewTreeSavedStateRegistryOwner$1`.`INSTANCE$1`)
                .firstOrNull() as SavedStateRegistryOwner?


        @JvmStatic
        fun TextFieldSelectionManager.isSelectionHandleInVisibleBound(
            isStartHandle: Boolean
        ): Boolean {
            // Without layout coordinates the handle counts as not visible.
            val layoutCoordinates = state?.layoutCoordinates ?: return false

            val bounds = HandlerCompat.visibleBounds(layoutCoordinates)
            val handlePosition = getHandlePosition(isStartHandle)

            // Both ranges include their ends, so a handle exactly on an edge counts as visible.
            // Example: bounds 0 to 100 and x equal to 100 passes.
            return handlePosition.x in bounds.left..bounds.right &&
                    handlePosition.y in bounds.top..bounds.bottom
        }

        // Stores the owner in the view's tag, and passing null clears it. View.get finds it later
        // through its owner lookup.
        @JvmStatic
        fun View.set(owner: SavedStateRegistryOwner?) {
            setTag(R.id.view_tree_saved_state_registry_owner, owner)
        }

        @JvmStatic
        fun View.setTooltipText(tooltipText: CharSequence?) {
            // A member function wins over an extension with the same signature, so this call
            // reaches View's own setTooltipText rather than recursing.
            if (Build.VERSION.SDK_INT >= 26) {
                this.setTooltipText(tooltipText)
                return
            }
            // A pending handler anchored to this view is dropped first, whether the new text is
            // empty or not.
            val pendingHandler = TooltipCompatHandler.sPendingHandler
            if (pendingHandler != null && pendingHandler.mAnchor === this) {
                TooltipCompatHandler.setPendingHandler(null)
            }
            // Null or empty text hides this view's active tooltip, removes its long-click and
            // hover listeners and makes it not long-clickable.
            if (TextUtils.isEmpty(tooltipText)) {
                val activeHandler = TooltipCompatHandler.sActiveHandler
                if (activeHandler != null && activeHandler.mAnchor === this) {
                    activeHandler.hide()
                }
                setOnLongClickListener(null)
                isLongClickable = false
                setOnHoverListener(null)
                return
            }
            // This method does not keep the constructed handler.
            TooltipCompatHandler(this, tooltipText)
        }

        // Fills an ExtractedText from a TextFieldValue so that it describes the whole text rather
        // than a partial change.
        @JvmStatic
        fun TextFieldValue.toExtractedText(): ExtractedText {
            return ExtractedText().also {
                it.text = annotatedString.text
                it.startOffset = 0
                it.partialEndOffset = annotatedString.length
                // partialStartOffset -1, with startOffset 0 and partialEndOffset at the text
                // length, marks the report as covering the full text.
                it.partialStartOffset = -1
                // min and max keep the start at or below the end even for a reversed selection.
                // Example: a selection from 5 to 2 gives 2 and 5.
                it.selectionStart = selection.min
                it.selectionEnd = selection.max
                // A single newline anywhere marks the text as multiline with flags 0.
                it.flags = if (annotatedString.text.contains('\n')) {
                    0 // multiline
                } else {
                    ExtractedText.FLAG_SINGLE_LINE
                }
            }
        }

        /** Converts a packed integer width and height into a packed float width and height. */
        @JvmStatic
        fun toSize_ozmzZPI(packedSize: Long): Long {
            // The high 32 bits hold the integer width and the low 32 bits the height. Each is
            // converted to a float, and its raw bits are returned to the same half. Example: width
            // 3 and height 4 give the bits of 3.0f and 4.0f.
            val widthBits = (packedSize shr 32).toInt().toFloat().toRawBits().toLong()
            val heightBits = (packedSize and 0xffffffffL).toInt().toFloat().toRawBits().toLong()
            // The mask is needed because toLong sign-extends. A negative height such as -1.0f has
            // its top bit set and would otherwise overwrite the width half.
            return (heightBits and 0xffffffffL) or (widthBits shl 32)
        }

        /** Formats a corner radius packed as two float bit patterns. */
        @JvmStatic
        fun toString_impl(packedValue: Long): String {
            // The high half is x and the low half is y, and each is read back as a float from its
            // bits.
            val xBits = (packedValue shr 32).toInt()
            val x = Float.fromBits(xBits)
            val yBits = (packedValue and 0xffffffffL).toInt()
            // Comparing Float values follows IEEE rules. NaN halves never match and give the
            // elliptical form, while 0.0 and -0.0 match and give the circular form.
            return if (x == Float.fromBits(yBits)) {
                "CornerRadius.circular(${Trace.toStringAsFixed(Float.fromBits(xBits))})"
            } else {
                "CornerRadius.elliptical(${Trace.toStringAsFixed(Float.fromBits(xBits))}, ${Trace.toStringAsFixed(Float.fromBits(yBits))})"
            }
        }

        // This field and the two below are mutable static fields shared by every caller. This
        // class does not synchronize access to them.
        @JvmField
        var _close: ImageVector? = null

        @JvmField
        var sActionBarFieldsFetched = false

        @JvmField
        var sActionBarOnMenuKeyMethod: Method? = null



    }
}
