package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.goods.parse
import com.selvero.xyxpos.core.data.order.encode
import com.selvero.xyxpos.core.data.order.decode
import android.os.Build
import android.text.TextUtils
import android.util.Log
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
import androidx.core.view.WindowInsetsControllerCompat
import androidx.room.util.CursorUtil
import androidx.room.util.TableInfoKt
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.`ViewTreeSavedStateRegistryOwner$findViewTreeSavedStateRegistryOwner$1`
import androidx.tracing.Trace
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.ad.data.`AdRepository$loadPlaylist$2`
import com.selvero.xyxpos.core.base.`ContentDrawTraceKt$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.core.base.`FlowTraceUiKt$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockedTotal
import com.selvero.xyxpos.core.data.handover.`ShiftCashStore$$ExternalSyntheticLambda4`
import com.selvero.xyxpos.core.data.member.MemBalanceEntity
import com.selvero.xyxpos.core.data.order.CheckoutAmountDecision
import com.selvero.xyxpos.core.data.order.CheckoutAmountStatus
import com.selvero.xyxpos.core.data.order.DiningType
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMethod
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderRefundAuditSnapshot
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.PaymentRefundAmountPolicy
import com.selvero.xyxpos.core.data.order.SplitOrderMutationInput
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionPhase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionReleaseNotRecordedException
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.`SyncOutboxCompactor$run$6$1`
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.ui.dialog.`BaseDialogKt$$ExternalSyntheticLambda5`
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.`ADManagerUtil$$ExternalSyntheticLambda10`
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.order.`OrderSyncTaskService$initialize$10`
import com.google.common.base.Preconditions
import com.selvero.xyxpos.core.data.order.Toaster
import kotlin.math.MathKt
import kotlin.reflect.KProperty0
import kotlinx.coroutines.CoroutineScope
import com.selvero.xyxpos.core.data.order.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MultipartBody
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.math.BigDecimal
import java.util.concurrent.CancellationException

abstract class XLog : SegmentFinder {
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

    override fun nextEndBoundary(offset: Int): Int = next(offset)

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

    override fun previousStartBoundary(offset: Int): Int = previous(offset)

    companion object {

        @JvmStatic
        fun ContentDrawTrace(enabled: Boolean, traceName: String, composer: ComposerImpl, changed: Int) {
            composer.startRestartGroup(-808965060)
            val dirty = (if (composer.changed(enabled)) 4 else 2) or changed or
                (if (composer.changed(traceName)) 256 else 128)
            if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                val view = composer.consume(AndroidCompositionLocals_androidKt.LocalView) as View
                val trace = composer.consume(LocalFlowTrace) as CoreFlowTrace
                var traceValue = composer.rememberedValue()
                val empty = Composer.Empty
                if (traceValue === empty) {
                    traceValue = AnchoredGroupPath.`mutableStateOf$default`(false)
                    composer.updateRememberedValue(traceValue)
                }
                val traceState = traceValue as MutableState<*>
                val keys = arrayOf<Any?>(enabled, "setting")
                val effectInvalid = ((dirty and 0xe) == 4) or composer.changed(traceState) or
                    composer.changedInstance(trace) or ((dirty and 0x380) == 256) or
                    composer.changedInstance(view)
                var effect = composer.rememberedValue()
                if (effectInvalid || effect === empty) {
                    effect = `AdRepository$loadPlaylist$2`(enabled, trace, traceName, view, traceState, null)
                    composer.updateRememberedValue(effect)
                }
                Preconditions.CoreLaunchedEffect(keys, effect as Function2<*, *, *>, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            composer.endRestartGroup()?.block =
                `ContentDrawTraceKt$$ExternalSyntheticLambda0`(changed, traceName, enabled)
        }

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
            var dirty = if ((changed and 6) == 0) {
                (if (composer.changed(modifier)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(state)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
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
            var dirty1 = if ((changed1 and 6) == 0) {
                changed1 or (if (composer.changed(horizontalArrangement)) 4 else 2)
            } else {
                changed1
            }
            if ((changed1 and 0x30) == 0) {
                dirty1 = dirty1 or (if (composer.changedInstance(content)) 32 else 16)
            }
            if (composer.shouldExecute(dirty and 1, (dirty and 0x12492493) != 306783378 || (dirty1 and 0x13) != 18)) {
                composer.startDefaults()
                if ((changed and 1) != 0 && !composer.defaultsInvalid) {
                    composer.skipToGroupEnd()
                }
                composer.endDefaults()
                val shifted = dirty shr 3
                val stateBits = shifted and 0xe
                val itemProviderBits = stateBits or (dirty1 and 0x70)
                val latestContent = AnchoredGroupPath.rememberUpdatedState(content, composer)
                val itemProviderInvalid = ((itemProviderBits and 0xe) xor 6) > 4 && composer.changed(state) ||
                    (itemProviderBits and 6) == 4
                var itemProviderValue = composer.rememberedValue()
                val empty = Composer.Empty
                if (itemProviderInvalid || itemProviderValue === empty) {
                    val referentialPolicy = NeverEqualPolicy.`INSTANCE$1`
                    val intervalContentState = AnchoredGroupPath.derivedStateOf(
                        referentialPolicy,
                        `CoreTextFieldKt$CoreTextField$2$1$1`(latestContent, 2),
                    )
                    val itemProviderState: State<*> = AnchoredGroupPath.derivedStateOf(
                        referentialPolicy,
                        `BackgroundNode$getOutline$1`(intervalContentState, 3, state),
                    )
                    itemProviderValue = itemProviderState::value
                    composer.updateRememberedValue(itemProviderValue)
                }
                val itemProvider = itemProviderValue as KProperty0<*>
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
                if (scopeValue === empty) {
                    scopeValue = AnchoredGroupPath.createCompositionCoroutineScope(composer)
                    composer.updateRememberedValue(scopeValue)
                }
                val coroutineScope = scopeValue as CoroutineScope
                val graphicsContext = composer.consume(CompositionLocalsKt.LocalGraphicsContext) as GraphicsContext
                val stickyItemsPlacement =
                    if (!(composer.consume(CompositionLocalsKt.LocalProvidableScrollCaptureInProgress) as Boolean)) {
                        StickyItemsPlacement.StickToTopPlacement
                    } else {
                        null
                    }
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
                if (userScrollEnabled) {
                    composer.startReplaceGroup(-1614890700)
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
            if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                val startBits = dirty and 0xe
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
                val offset = if (isStartHandle) manager.value.selection.start else manager.value.selection.end
                // Height of the line that holds the handle, or 0 when it can't be measured.
                var lineHeight = 0.0f
                val layoutResult = manager.state?.layoutResult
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
                val observerChanged = composer.changedInstance(observer)
                var handlerValue = composer.rememberedValue()
                if (observerChanged || handlerValue === empty) {
                    handlerValue = `AbstractClickableNode$onPointerEvent$3`(observer, 4)
                    composer.updateRememberedValue(handlerValue)
                }
                val handler = handlerValue as PointerInputEventHandler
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

        @JvmStatic
        fun activeKey(shopId: Long, orderId: Long): String =
            "order.refund.audit.v1:$shopId:$orderId"

        @JvmStatic
        fun activePayments(payments: List<OrderPaymentEntity>): ArrayList<PaymentRefundAmountPolicy.PaymentSnapshot> =
            payments
                .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
                .mapTo(ArrayList()) {
                    PaymentRefundAmountPolicy.PaymentSnapshot(
                        requireNotNull(it.id),
                        requireNotNull(it.totalAmount),
                        it.payType.equals("CASH", ignoreCase = false),
                    )
                }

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
            var layoutNode: LayoutNode? = HitTestResultKt.requireLayoutNode(node)
            var bringIntoViewNode: BringIntoViewModifierNode? = null
            search@ while (layoutNode != null) {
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
                                if ((candidate.kindSet and 0x80000) != 0 && candidate is DelegatingNode) {
                                    var delegate = candidate.delegate
                                    var count = 0
                                    while (delegate != null) {
                                        if ((delegate.kindSet and 0x80000) != 0) {
                                            count++
                                            if (count == 1) {
                                                candidate = delegate
                                            } else {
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
                                candidate = HitTestResultKt.`_access$pop`(stack)
                            }
                        }
                        parent = parent.parent
                    }
                }
                layoutNode = layoutNode.parent
                parent = layoutNode?.nodes?.tail
            }
            val target = bringIntoViewNode ?: return
            val coordinator = HitTestResultKt.requireLayoutCoordinates(node)
            target.bringIntoView(coordinator, `BackgroundNode$getOutline$1`(boundsProvider, 21, coordinator))
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun capture(
            db: CoreRoomDatabase,
            payload: JSONObject,
            receiptKey: String,
            primarySet: Set<*>?,
            secondarySet: Set<*>?,
            token: ShopDataScopeToken,
            validateExecution: () -> Unit,
        ): JSONObject {
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
            require(payload.getLong("shopId") == token.shopId)
            check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
            val authority = requireNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token))
            val result = WindowInsetsControllerCompat.Impl23.capture(
                db,
                token,
                authority,
                `SyncOutboxCompactor$run$6$1`(3, token, validateExecution),
                `BaseDialogKt$$ExternalSyntheticLambda5`(
                    db,
                    receiptKey,
                    payload,
                    primarySet,
                    secondarySet,
                    authority,
                    token,
                    validateExecution,
                    1,
                ),
            ) as JSONObject
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
            return result
        }

        @JvmStatic
        fun clearPending(
            database: CoreRoomDatabase?,
            token: ShopDataScopeToken,
            key: String,
            observation: String?,
        ) {
            try {
                val prepareStep = `FlowTraceUiKt$$ExternalSyntheticLambda0`(5)
                val clearStep = `ShiftCashStore$$ExternalSyntheticLambda4`(database, key, observation, 2)
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}",
                    `ADManagerUtil$$ExternalSyntheticLambda10`(database, token, prepareStep, clearStep, 1),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toaster.logSyncFailure(
                    "DeskCommandCompletion",
                    "桌台命令意图清理未完成 token=$token key=$key",
                    observation,
                    error,
                )
            }
        }

        @JvmStatic
        fun com.alibaba.fastjson.JSONObject.decode(): OrderInfoEntity = OrderInfoEntity(
            id = this.getLong("id"),
            orderSn = this.getString("orderSn"),
            takeNo = this.getString("takeNo"),
            orderType = this.getString("orderType"),
            orderMethod = this.getString("orderMethod"),
            diningType = this.getString("diningType"),
            orderStatus = this.getString("orderStatus"),
            orderSource = this.getString("orderSource"),
            vipMemId = this.getLong("vipMemId"),
            phone = this.getString("phone"),
            totalAmount = this.getBigDecimal("totalAmount"),
            couponAmount = this.getBigDecimal("couponAmount"),
            discountAmount = this.getBigDecimal("discountAmount"),
            payAmount = this.getBigDecimal("payAmount"),
            eraseAmount = this.getBigDecimal("eraseAmount"),
            changeAmount = this.getBigDecimal("changeAmount"),
            actualAmount = this.getBigDecimal("actualAmount"),
            discountType = this.getString("discountType"),
            discountValue = this.getBigDecimal("discountValue"),
            discountDiffAmount = this.getBigDecimal("discountDiffAmount"),
            serviceRate = this.getBigDecimal("serviceRate"),
            serviceFee = this.getBigDecimal("serviceFee"),
            mealEndTime = this.getString("mealEndTime"),
            remark = this.getString("remark"),
            payType = this.getString("payType"),
            deskRecordId = this.getLong("deskRecordId"),
            deskId = this.getLong("deskId"),
            deskAreaId = this.getLong("deskAreaId"),
            taxNo = this.getString("taxNo"),
            serviceStaffId = this.getLong("serviceStaffId"),
            serviceStaffName = this.getString("serviceStaffName"),
            additionalFeeItem = this.getString("additionalFeeItem"),
            reason = this.getString("reason"),
            settleAmount = this.getBigDecimal("settleAmount"),
            settleTime = this.getString("settleTime"),
            deptId = this.getLong("deptId"),
            revision = this.getInteger("revision"),
            createBy = this.getString("createBy"),
            createTime = this.getString("createTime"),
            updateBy = this.getString("updateBy"),
            updateTime = this.getString("updateTime"),
            orderMode = this.getString("orderMode"),
            additionalFee = this.getBigDecimal("additionalFee"),
            taxAmount = this.getBigDecimal("taxAmount"),
            goodsIncome = this.getBigDecimal("goodsIncome"),
            calculate = this.getBoolean("calculate"),
            currencyPoint = this.getInteger("currencyPoint") ?: 2,
            currencyCalculation = this.getString("currencyCalculation") ?: "ROUND",
            receptionPay = this.getBoolean("receptionPay"),
            billingDate = this.getString("billingDate"),
            handoverId = this.getLong("handoverId"),
            reported = this.getBoolean("reported") ?: false,
            deviceSn = this.getString("deviceSn"),
            autoSettle = this.getBoolean("autoSettle"),
            settleUserId = this.getLong("settleUserId"),
            settleSource = this.getString("settleSource"),
            locked = this.getBoolean("locked"),
        )

        @JvmStatic
        fun View.dispatchBeforeHierarchy(event: KeyEvent): Boolean {
            if (Build.VERSION.SDK_INT >= 28) {
                return false
            }
            val unhandledKeyEventManager =
                getTag(R.id.tag_unhandled_key_event_manager) as ViewCompat.UnhandledKeyEventManager?
                    ?: ViewCompat.UnhandledKeyEventManager().also {
                        setTag(R.id.tag_unhandled_key_event_manager, it)
                    }
            val lastDispatchedPreViewKeyEventRef = unhandledKeyEventManager.mLastDispatchedPreViewKeyEvent
            if (lastDispatchedPreViewKeyEventRef != null && lastDispatchedPreViewKeyEventRef.get() === event) {
                return false
            }

            unhandledKeyEventManager.mLastDispatchedPreViewKeyEvent = WeakReference(event)

            if (unhandledKeyEventManager.mCapturedKeys == null) {
                unhandledKeyEventManager.mCapturedKeys = SparseArray()
            }

            val mCapturedKeys = unhandledKeyEventManager.mCapturedKeys
            var captor: WeakReference<View>? = null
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
            if (captor != null) {
                val capturedView = captor.get()
                if (capturedView != null && capturedView.isAttachedToWindow) {
                    val listeners = capturedView.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                    if (listeners != null) {
                        val lastIndex = listeners.size - 1
                        if (lastIndex >= 0) {
                            // A registered listener can't be cast to a listener type here.
                            throw ClassCastException()
                        }
                    }
                }
                return true
            }

            return false
        }

        @JvmStatic
        fun equals_impl0(value: Long, other: Long): Boolean = value == other

        @JvmStatic
        fun View.get(): SavedStateRegistryOwner? =
            generateSequence(this, `ViewTreeSavedStateRegistryOwner$findViewTreeSavedStateRegistryOwner$1`.INSTANCE)
                .mapNotNull(`ViewTreeSavedStateRegistryOwner$findViewTreeSavedStateRegistryOwner$1`.`INSTANCE$1`)
                .firstOrNull() as SavedStateRegistryOwner?


        @JvmStatic
        fun isDatabaseConsistent(
            storedFirst: List<*>,
            storedSecond: List<*>,
            expectedFirst: ArrayList<*>,
            expectedSecond: ArrayList<*>,
            firstKeySelector: Function1<*, *>,
            secondKeySelector: Function1<*, *>,
        ): Boolean =
            !HandlerCompat.compare(storedFirst, expectedFirst, firstKeySelector).changed &&
                !HandlerCompat.compare(storedSecond, expectedSecond, secondKeySelector).changed

        @JvmStatic
        fun TextFieldSelectionManager.isSelectionHandleInVisibleBound(
            isStartHandle: Boolean
        ): Boolean {
            val layoutCoordinates = state?.layoutCoordinates ?: return false

            val bounds = HandlerCompat.visibleBounds(layoutCoordinates)
            val handlePosition = getHandlePosition(isStartHandle)

            return handlePosition.x in bounds.left..bounds.right &&
                    handlePosition.y in bounds.top..bounds.bottom
        }

        @JvmStatic
        fun load(shopId: Long, orderId: Long): OrderRefundAuditSnapshot? {
            val key = activeKey(shopId, orderId)
            val raw = CoreDatabaseManager.getDatabase().coreKeyValueDao().getByKey(key)?.value ?: return null
            return decode(raw).also {
                require(it.shopId == shopId && it.orderId == orderId)
            }
        }

        @JvmStatic
        internal fun prepareCompletion(
            snapshot: OrderRefundAuditSnapshot,
            payments: List<OrderPaymentEntity>,
            completedProcessId: Long,
        ): Pair<CoreKeyValueEntity, CoreKeyValueEntity> {
            require(completedProcessId > 0L)
            requireCompletedPayments(snapshot, payments)
            val key = activeKey(snapshot.shopId, snapshot.orderId)
            val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
            val existing = requireNotNull(dao.getByKey(key))
            check(decode(existing.value!!) == snapshot) { "整单退款凭据在准备期间发生变化" }
            val completed = OrderRefundAuditSnapshot(
                snapshot.shopId,
                snapshot.orderId,
                snapshot.attemptId,
                snapshot.payments,
                snapshot.observedPaymentIds,
                snapshot.refundAmount,
                snapshot.createdAtMillis,
                completedProcessId,
            )
            return Pair(
                existing,
                CoreKeyValueEntity(key, encode(completed)),
            )
        }

        @JvmStatic
        suspend fun releaseLocalPaymentSession(
            database: CoreRoomDatabase,
            token: ShopDataScopeToken,
            sessionStore: MultipartBody.Builder,
            shopId: Long,
            orderId: Long,
            paymentId: Long?,
            discardSnapshot: Boolean,
            reason: String? = null,
            releaseSession: suspend (String) -> Boolean,
            onFailure: (Exception) -> Unit,
        ): Boolean {
            return try {
                val snapshot = sessionStore.snapshotForRelease(
                    database,
                    token,
                    shopId,
                    orderId,
                    paymentId,
                    discardSnapshot,
                    reason,
                ) ?: return true
                // A consumed or discarded session is removed even when the release fails.
                val removeSnapshot = discardSnapshot || snapshot.phase == OrderPaymentLocalSessionPhase.CONSUMED
                val released = try {
                    releaseSession(snapshot.sessionId)
                } catch (error: CancellationException) {
                    if (removeSnapshot) {
                        runCatching { sessionStore.removeReleasedSnapshot(database, token, snapshot) }
                            .exceptionOrNull()
                            ?.let { error.addSuppressed(it) }
                    }
                    throw error
                } catch (error: Exception) {
                    if (!removeSnapshot || error is OrderPaymentSessionReleaseNotRecordedException) {
                        throw error
                    }
                    onFailure(error)
                    false
                }
                if (!released && !removeSnapshot) {
                    return false
                }
                sessionStore.removeReleasedSnapshot(database, token, snapshot)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onFailure(error)
                false
            }
        }

        @JvmStatic
        internal fun requireCompletedPayments(
            snapshot: OrderRefundAuditSnapshot,
            payments: List<OrderPaymentEntity>,
        ) {
            ShopDataScope.requireUnchanged(snapshot.shopId)
            check(
                load(snapshot.shopId, snapshot.orderId) == snapshot &&
                    snapshot.completedProcessId == null
            ) { "整单退款凭据已消费或发生变化" }
            requirePaymentScope(
                orderId = snapshot.orderId,
                tenantId = snapshot.shopId,
                payments = payments,
            )
            requireOriginalPaymentsPresent(snapshot, payments)
            check(activePayments(payments).isEmpty()) { "整单退款仍有未撤回支付，不能消费原金额凭据" }
            payments.forEach { payment ->
                check(payment.id in snapshot.observedPaymentIds) {
                    "整单退款期间产生新支付，原金额凭据无法覆盖本次操作"
                }
            }
        }

        @JvmStatic
        fun requireOriginalPaymentsPresent(
            snapshot: OrderRefundAuditSnapshot,
            payments: List<OrderPaymentEntity>,
        ) {
            val currentPayments = payments.associateBy { it.id }
            snapshot.payments.forEach { original ->
                val current = currentPayments[original.paymentId]
                check(
                    current != null &&
                        PayStatus.fromValue(current.payStatus)?.isTerminal() == true &&
                        current.totalAmount?.compareTo(original.paidAmount) == 0 &&
                        current.payType.equals("CASH", ignoreCase = false) == original.isCash
                ) { "整单退款原始支付事实缺失或被改变" }
            }
        }

        @JvmStatic
        fun requirePaymentScope(
            orderId: Long,
            tenantId: Long,
            payments: List<OrderPaymentEntity>,
        ) {
            payments.forEach { payment ->
                require(payment.orderId == orderId && payment.deptId == tenantId) {
                    "整单退款支付不属于当前订单店铺"
                }
            }
        }

        @JvmStatic
        fun requireStableParent(
            requestedOrderId: Long?,
            localOrderId: Long?,
            deskRecordId: Long?,
            localDeskId: Long?,
            orderType: OrderType,
        ) {
            requestedOrderId?.let { orderId ->
                require(orderId == deskRecordId) {
                    "后台开桌记录主键与本地记录不一致 existing=$orderId incoming=$deskRecordId"
                }
                when (orderType) {
                    OrderType.DINE_IN -> {
                        val existingDeskId = localOrderId?.takeIf { it > 0L }
                        requireNotNull(existingDeskId) { "本地开桌记录缺少可验证父桌台 recordId=$orderId" }
                        require(localDeskId == existingDeskId) {
                            "后台快照不能跨桌改挂开桌记录 recordId=$orderId existingDeskId=$existingDeskId incomingDeskId=$localDeskId"
                        }
                    }
                    else -> require(localOrderId == localDeskId) {
                        "后台快照不能改变无桌订单桌台绑定 recordId=$orderId existingDeskId=$localOrderId incomingDeskId=$localDeskId"
                    }
                }
            }
        }

        @JvmStatic
        fun requireValidSplitOrderInput(storageId: Long, input: List<SplitOrderMutationInput>) {
            require(input.size >= 2 && input.count { it.retainPrimaryOrder } == 1)
            val primary = input.single { it.retainPrimaryOrder }
            require(primary.orderId == storageId)
            require(input.mapNotNull { it.orderId }.let { it.distinct().size == it.size })
            input.forEach { splitInput ->
                val orderId = splitInput.orderId
                require(orderId == null || orderId > 0L)
                val baseRevision = splitInput.baseRevision
                require((orderId == null) == (baseRevision == null))
                require(baseRevision == null || baseRevision >= 0)
                require(orderId != null || splitInput.goodsItemIds.isNotEmpty() || splitInput.packageItemIds.isNotEmpty())
            }
            val editableGoodsIds = input.flatMap(SplitOrderMutationInput::goodsItemIds)
            val editablePackageIds = input.flatMap(SplitOrderMutationInput::packageItemIds)
            listOf(editableGoodsIds, editablePackageIds).forEach { entityIds ->
                require(entityIds.all { it > 0L } && entityIds.distinct().size == entityIds.size)
            }
        }

        @JvmStatic
        fun resolve(
            dueAmount: BigDecimal,
            receivedCash: BigDecimal,
            receivedThirdParty: BigDecimal,
            context: OrderMoneyCalculationContext,
        ): CheckoutAmountDecision {
            val normalizedDue = dueAmount.max(BigDecimal.ZERO)
            val dueMinor = CoreMoneyFormatter.toMinorUnit(
                normalizedDue,
                context.decimalPlaces,
                context.calculation,
            )
            val cashMinor = CoreMoneyFormatter.toMinorUnit(
                receivedCash.max(BigDecimal.ZERO),
                context.decimalPlaces,
                context.calculation,
            )
            val thirdPartyMinor = CoreMoneyFormatter.toMinorUnit(
                receivedThirdParty.max(BigDecimal.ZERO),
                context.decimalPlaces,
                context.calculation,
            )
            var balanceMinor = dueMinor
            balanceMinor = Math.subtractExact(balanceMinor, cashMinor)
            balanceMinor = Math.addExact(balanceMinor, thirdPartyMinor)
            val status = when {
                balanceMinor > 0L -> CheckoutAmountStatus.PAYMENT_DUE
                balanceMinor < 0L -> CheckoutAmountStatus.CHANGE_DUE
                else -> CheckoutAmountStatus.READY_TO_SETTLE
            }
            return CheckoutAmountDecision(status, balanceMinor)
        }

        @JvmStatic
        fun resolveOrderPaymentHandoverId(
            requestedIsHandover: Boolean,
            existingPayStatus: String?,
            incomingPayStatus: String?,
            existingHandoverId: Long?,
            incomingHandoverId: Long?,
        ): Long? {
            val existing = PayStatus.fromValue(existingPayStatus)
            val incoming = PayStatus.fromValue(incomingPayStatus)
            if (requestedIsHandover && incoming != null) {
                val aligned = when (incoming) {
                    PayStatus.PAID -> existing == PayStatus.PAID
                    PayStatus.REFUND -> existing == PayStatus.REFUND
                    else -> true
                }
                if (!aligned) return null
            }
            return existingHandoverId ?: incomingHandoverId
        }

        @JvmStatic
        fun View.set(owner: SavedStateRegistryOwner?) {
            setTag(R.id.view_tree_saved_state_registry_owner, owner)
        }

        @JvmStatic
        fun View.setTooltipText(tooltipText: CharSequence?) {
            if (Build.VERSION.SDK_INT >= 26) {
                this.setTooltipText(tooltipText)
                return
            }
            val pendingHandler = TooltipCompatHandler.sPendingHandler
            if (pendingHandler != null && pendingHandler.mAnchor === this) {
                TooltipCompatHandler.setPendingHandler(null)
            }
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
            TooltipCompatHandler(this, tooltipText)
        }

        @JvmStatic
        fun sumByInventoryTarget(
            totals: ArrayList<GoodsInventoryLockedTotal>
        ): ArrayList<GoodsInventoryLockedTotal> {
            val result = LinkedHashMap<Pair<String?, Long?>, BigDecimal>()
            for (total in totals) {
                val key = Pair(total.targetType, total.targetId)
                result[key] = (result[key] ?: BigDecimal.ZERO).add(total.lockedCount)
            }
            return result.mapTo(ArrayList(result.size)) { (key, lockedCount) ->
                GoodsInventoryLockedTotal(
                    targetType = key.first,
                    targetId = key.second!!,
                    lockedCount = lockedCount,
                )
            }
        }



        @JvmStatic
        fun OrderType.toDiningType(): DiningType {
            return if (this == OrderType.TAKE_OUT) DiningType.TAKE_OUT else DiningType.DINE_IN
        }

        @JvmStatic
        fun OrderType.toOrderMethod(): OrderMethod {
            return if (this == OrderType.DINE_IN) OrderMethod.DINE_IN else OrderMethod.NO_TABLE_IN
        }

        @JvmStatic
        fun TextFieldValue.toExtractedText(): ExtractedText {
            return ExtractedText().also {
                it.text = annotatedString.text
                it.startOffset = 0
                it.partialEndOffset = annotatedString.length
                it.partialStartOffset = -1
                it.selectionStart = selection.min
                it.selectionEnd = selection.max
                it.flags = if (annotatedString.text.contains('\n')) {
                    0 // multiline
                } else {
                    ExtractedText.FLAG_SINGLE_LINE
                }
            }
        }

        @JvmStatic
        fun com.alibaba.fastjson.JSONObject.toMemberBalanceDetails(
            memberId: Long
        ): MemBalanceEntity? {
            val details = get("data") as? JSONArray
                ?: throw IllegalStateException("会员拆分余额响应 data 必须为数组 memberId=$memberId body=$this")
            val item = details.filterIsInstance<com.alibaba.fastjson.JSONObject>()
                .firstOrNull { it.get("id")?.toString()?.toLongOrNull() == memberId }
                ?: return null
            return MemBalanceEntity(
                id = memberId,
                money = parse(item.get("money")),
                presented = parse(item.get("presented")),
                points = item.get("points")?.toString()?.toLongOrNull(),
                version = item.get("version")?.toString()?.toIntOrNull(),
                createTime = item.getString("createTime"),
                createBy = item.getString("createBy"),
                updateTime = item.getString("updateTime"),
                updateBy = item.getString("updateBy"),
            )
        }

        /** Converts a packed integer width and height into a packed float width and height. */
        @JvmStatic
        fun toSize_ozmzZPI(packedSize: Long): Long {
            val widthBits = (packedSize shr 32).toInt().toFloat().toRawBits().toLong()
            val heightBits = (packedSize and 0xffffffffL).toInt().toFloat().toRawBits().toLong()
            return (heightBits and 0xffffffffL) or (widthBits shl 32)
        }

        /** Formats a corner radius packed as two float bit patterns. */
        @JvmStatic
        fun toString_impl(packedValue: Long): String {
            val xBits = (packedValue shr 32).toInt()
            val x = Float.fromBits(xBits)
            val yBits = (packedValue and 0xffffffffL).toInt()
            return if (x == Float.fromBits(yBits)) {
                "CornerRadius.circular(${Trace.toStringAsFixed(Float.fromBits(xBits))})"
            } else {
                "CornerRadius.elliptical(${Trace.toStringAsFixed(Float.fromBits(xBits))}, ${Trace.toStringAsFixed(Float.fromBits(yBits))})"
            }
        }

        /**
         * Parses a comma-separated list of quoted strings, integers and NULL.
         * Anything else is evaluated by the database instead.
         */
        @JvmStatic
        fun decode(sql: ConnectionPool, fingerprint: String): List<String?> {
            val values = ArrayList<String?>()
            var parsed = false
            var index = 0
            while (index < fingerprint.length) {
                while (index < fingerprint.length && fingerprint[index].isWhitespace()) {
                    index++
                }
                if (index == fingerprint.length) {
                    break
                }
                var end: Int
                if (fingerprint[index] == '\'') {
                    index++
                    val value = StringBuilder()
                    var closed = false
                    end = index
                    while (index < fingerprint.length) {
                        end = index + 1
                        val current = fingerprint[index]
                        if (current != '\'') {
                            value.append(current)
                            index = end
                            continue
                        }
                        if (end >= fingerprint.length || fingerprint[end] != '\'') {
                            closed = true
                            break
                        }
                        // Two quotes stand for one quote inside the literal.
                        value.append('\'')
                        index += 2
                    }
                    if (!closed) {
                        break
                    }
                    values += value.toString()
                    while (end < fingerprint.length && fingerprint[end].isWhitespace()) {
                        end++
                    }
                    if (end < fingerprint.length && fingerprint[end] != ',') {
                        break
                    }
                } else {
                    val comma = fingerprint.indexOf(',', index)
                    end = if (comma < 0) fingerprint.length else comma
                    val token = fingerprint.substring(index, end).trim()
                    if (token.equals("NULL", ignoreCase = false)) {
                        values += null
                    } else {
                        if (token.toLongOrNull() == null) {
                            break
                        }
                        values += token.toLong().toString()
                    }
                }
                if (end == fingerprint.length) {
                    parsed = true
                    break
                }
                index = end + 1
            }
            if (!parsed) {
                return sql.query("SELECT " + fingerprint).single() as List<String?>
            }
            return values
        }

        @JvmField
        var _close: ImageVector? = null

        @JvmField
        @Volatile
        var coordinator: `OrderSyncTaskService$initialize$10`? = null

        @JvmField
        var sActionBarFieldsFetched = false

        @JvmField
        var sActionBarOnMenuKeyMethod: Method? = null



    }
}
