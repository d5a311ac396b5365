package com.hjq.toast

import android.content.Context
import android.os.Build
import android.view.ViewGroup
import android.widget.Toast
import androidx.collection.internal.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collection.mutableVectorOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.isHidden
import androidx.compose.ui.scrollcapture.ScrollCaptureCandidate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.AndroidFontLoader
import androidx.compose.ui.text.font.AndroidFontResolveInterceptor
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontWeightAdjustmentHelperApi31
import androidx.compose.ui.text.intersect
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWrapper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.ordersystem.PosApplication
import com.hjq.toast.config.IToastInterceptor
import com.hjq.toast.config.IToastStrategy
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext

abstract class Toaster {
    companion object {
        @JvmField
        var _arrowDropDown: ImageVector? = null

        @JvmField
        var _usb: ImageVector? = null

        @JvmField
        var sApplication: PosApplication? = null

        @JvmField
        var sDebugMode: Boolean? = null

        @JvmField
        var sToastInterceptor: IToastInterceptor? = null

        @JvmField
        var sToastStrategy: IToastStrategy? = null

        @JvmField
        var sToastStyle: Lock? = null

        @JvmField
        var sTryHiddenSuppressLayout: Boolean = true

        @Composable
        @JvmStatic
        fun Dialog(
            onDismissRequest: () -> Unit,
            properties: DialogProperties,
            content: @Composable () -> Unit,
        ) {
            val view = LocalView.current
            val density = LocalDensity.current
            val layoutDirection = LocalLayoutDirection.current
            val composition = rememberCompositionContext()
            // rememberUpdatedState lets a new content lambda reach the existing dialog without
            // recreating it.
            val currentContent by rememberUpdatedState(content)
            // rememberSaveable keeps the same dialog id when the state is saved and restored.
            val dialogId = rememberSaveable { UUID.randomUUID() }
            // The window is rebuilt only when the view or density changes. Other parameter changes
            // go through updateParameters below.
            val dialog = remember(view, density) {
                DialogWrapper(onDismissRequest, properties, view, layoutDirection, density, dialogId).apply {
                    dialogLayout.setContent(composition) { currentContent() }
                }
            }
            // The dialog is shown on entering composition and dismissed on leaving it or when the
            // instance is replaced.
            DisposableEffect(dialog) {
                dialog.show()
                onDispose { dialog.dismiss() }
            }
            // This runs after every successful recomposition and pushes the latest callback,
            // properties and layout direction.
            SideEffect {
                dialog.updateParameters(onDismissRequest, properties, layoutDirection)
            }
        }

        /**
         * Example: offset (10, 20) and size (30, 40) give left 10, top 20, right 40, bottom 60.
         */
        @JvmStatic
        fun Rect(offset: Offset, size: Size): Rect =
            Rect(offset.x, offset.y, offset.x + size.width, offset.y + size.height)

        @Composable
        @JvmStatic
        fun DialogLayout(modifier: Modifier, content: @Composable () -> Unit) {
            // Stacks all children at the top-left corner.
            Layout(content = content, modifier = modifier) { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints) }
                // With no children the layout takes the minimum constraints; otherwise it is as
                // large as the largest child in each dimension.
                val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
                val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
                layout(width, height) {
                    placeables.forEach { it.placeRelative(0, 0) }
                }
            }
        }

        /**
         * Places a popup of length size along one axis next to anchor. Without rtlAligned it
         * prefers ending at the anchor; with rtlAligned it prefers starting there. Example: anchor
         * 400, size 300, window 1000, not rtlAligned gives 100.
         */
        @JvmStatic
        fun alignPopupAxis(
            anchor: Int,
            size: Int,
            windowSize: Int,
            rtlAligned: Boolean,
        ): Int {
            // A popup at least as long as the window is pinned to one edge and overflows the
            // other. Example: size 1200 in a 1000 window gives -200 when not rtlAligned.
            if (size >= windowSize) {
                return if (rtlAligned) 0 else windowSize - size
            }
            val fitsPreferredSide = if (rtlAligned) windowSize - size > anchor else size <= anchor
            if (fitsPreferredSide) {
                return if (rtlAligned) anchor else anchor - size
            }
            // The preferred side does not fit, so the popup is pinned to a window edge.
            val fitsOtherSide = if (rtlAligned) size > anchor else windowSize - size <= anchor
            if (fitsOtherSide) {
                return if (rtlAligned) windowSize - size else 0
            }
            // Only the other side of the anchor fits. Example: anchor 100, size 300, window 1000,
            // not rtlAligned gives 100.
            return if (rtlAligned) anchor - size else anchor
        }

        @JvmStatic
        internal fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        @JvmStatic
        internal fun checkPositionIndex(index: Int, size: Int) {
            // index == size is allowed as the insertion position after the last element.
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        @JvmStatic
        internal fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            // Bounds are checked before order. Example: size 5 with fromIndex 3 and toIndex 2
            // gives IllegalArgumentException, while toIndex 6 gives IndexOutOfBoundsException.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        @Composable
        @JvmStatic
        fun <T> collectAsStateWithLifecycle(flow: StateFlow<T>): MutableState<T> {
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            val minActiveState = Lifecycle.State.STARTED
            val context = EmptyCoroutineContext
            // The state starts from the flow's current value, so the first frame already has data.
            // Collection runs only while the lifecycle is at least STARTED and restarts each time
            // it returns there.
            val state = remember { mutableStateOf(flow.value) }
            LaunchedEffect(flow, lifecycle, minActiveState, context) {
                lifecycle.repeatOnLifecycle(minActiveState) {
                    withContext(context) {
                        flow.collect { state.value = it }
                    }
                }
            }
            return state
        }

        @JvmStatic
        fun createFontFamilyResolver(context: Context): FontFamilyResolverImpl {
            val loader = AndroidFontLoader(context)
            // Before API 31 no font weight adjustment is applied.
            val fontWeightAdjustment = if (Build.VERSION.SDK_INT >= 31) {
                FontWeightAdjustmentHelperApi31.fontWeightAdjustment(context)
            } else {
                0
            }
            return FontFamilyResolverImpl(loader, AndroidFontResolveInterceptor(fontWeightAdjustment))
        }

        @JvmStatic
        fun hasLinks(text: AnnotatedString): Boolean {
            val length = text.text.length
            val annotations = text.annotations ?: return false
            for (i in 0 until annotations.size) {
                val range = annotations[i]
                // Only link annotations that overlap the text's own range count.
                if (range.item is LinkAnnotation && intersect(0, length, range.start, range.end)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun modulate(alpha: Float, color: Color): Color {
            // NaN, or an alpha of 1 or more, leaves the color unchanged. Example: 0.5 on a color
            // with alpha 0.8 gives 0.4.
            if (!alpha.isNaN() && alpha < 1.0f) {
                return color.copy(alpha = color.alpha * alpha)
            }
            return color
        }

        /** Must run once, in Application.onCreate, before any toast is shown. */
        @JvmStatic
        fun init(application: PosApplication) {
            sApplication = application
            sToastStrategy = ToastStrategy().also { it.registerStrategy(application) }
        }

        @JvmStatic
        fun setInterceptor(interceptor: IToastInterceptor?) {
            sToastInterceptor = interceptor
        }

        @JvmStatic
        fun show(text: CharSequence?) {
            val params = ToastParams()
            // -1: no fixed duration yet
            params.duration = -1
            params.text = text
            // Initialization is checked before the empty-text return, so calling show before setup
            // throws even for empty text.
            check(sApplication != null) { "Toaster has not been initialized" }
            if (text.isNullOrEmpty()) return
            if (params.strategy == null) {
                params.strategy = sToastStrategy
            }
            if (params.interceptor == null) {
                if (sToastInterceptor == null) {
                    // A no-op interceptor is created once and stored globally, so later calls
                    // reuse it.
                    sToastInterceptor = object : IToastInterceptor {
                        override fun intercept(params: ToastParams): Boolean = false
                    }
                }
                params.interceptor = sToastInterceptor
            }
            if (params.style == null) {
                params.style = sToastStyle
            }
            params.interceptor!!.intercept(params)
            // 如果时长为自定义时，那么就判断文本的长度决定 Toast 的显示时长
            if (params.duration == -1) {
                // Example: 21 or more characters give LENGTH_LONG; 20 or fewer give LENGTH_SHORT.
                params.duration =
                    if (params.text!!.length > 20) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            }
            // The strategy must be a ToastStrategy; the cast fails for any other IToastStrategy or
            // for a null strategy.
            val strategy = params.strategy as ToastStrategy
            // Display is posted with a 100 ms delay, so show returns before the toast appears.
            ToastStrategy.HANDLER.postDelayed(strategy.ShowRunnable(params), 100)
        }

        @JvmStatic
        fun suppressLayout(group: ViewGroup, suppress: Boolean) {
            if (Build.VERSION.SDK_INT >= 29) {
                group.suppressLayout(suppress)
            } else if (sTryHiddenSuppressLayout) {
                // Below API 29 the method is hidden; stop trying once it turns out to be missing.
                try {
                    group.suppressLayout(suppress)
                } catch (e: NoSuchMethodError) {
                    // The flag is global; once the hidden method is missing it is never tried
                    // again.
                    sTryHiddenSuppressLayout = false
                }
            }
        }

        @JvmStatic
        fun visitScrollCaptureCandidates(
            node: SemanticsNode,
            depth: Int,
            visitor: (ScrollCaptureCandidate) -> Unit,
        ) {
            // Depth-first walk with an explicit stack. Children are appended in order and popped
            // from the end, so the last child is visited first.
            val worklist = mutableVectorOf<SemanticsNode>()
            var nextChildren = node.getChildren(false, false)
            while (true) {
                worklist.addAll(worklist.size, nextChildren)
                while (true) {
                    if (worklist.size == 0) return
                    val child = worklist.removeAt(worklist.size - 1)
                    val config = child.unmergedConfig

                    // Hidden, disabled or empty nodes are skipped together with their subtrees.
                    if (child.isHidden || SemanticsProperties.Disabled in config) continue
                    val coords = child.findCoordinatorToGetBounds()
                        ?: error("Expected semantics node to have a coordinator.")
                    val bounds = coords.boundsInWindow().roundToIntRect()
                    if (bounds.left >= bounds.right || bounds.top >= bounds.bottom) continue

                    val scrollAction = if (SemanticsActions.ScrollByOffset in config) {
                        config[SemanticsActions.ScrollByOffset]
                    } else {
                        null
                    }
                    val scrollAxisRange = if (SemanticsProperties.VerticalScrollAxisRange in config) {
                        config[SemanticsProperties.VerticalScrollAxisRange]
                    } else {
                        null
                    }
                    // Only nodes that can scroll by offset and have a positive vertical range
                    // count.
                    if (scrollAction != null &&
                        scrollAxisRange != null &&
                        scrollAxisRange.maxValue() > 0f
                    ) {
                        // A candidate's children are not pushed here; depth grows by one only
                        // through the recursive call.
                        visitor(ScrollCaptureCandidate(child, depth + 1, bounds, coords))
                        // Nested scrollables inside this one are found by the recursive call.
                        visitScrollCaptureCandidates(child, depth + 1, visitor)
                        continue
                    }
                    // A non-candidate node's children are pushed at the same depth before popping
                    // continues.
                    nextChildren = child.getChildren(false, false)
                    break
                }
            }
        }

    }
}
