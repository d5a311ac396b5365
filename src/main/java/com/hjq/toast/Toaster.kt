/*
 * Holds process-wide toast settings and a set of small static helpers for Compose layout, popup
 * placement, index checks and view layout suppression. The toast path starts with init, which
 * stores the Application and a registered ToastStrategy. show(id) turns a resource id into text
 * and hands it to show(text). show(text) fills a ToastParams from the companion defaults, lets the
 * interceptor veto it, picks a duration from the text length, and posts the strategy's
 * ShowRunnable to ToastStrategy.HANDLER after 100 ms. The other helpers share no state with this
 * path except sTryHiddenSuppressLayout.
 */
package com.hjq.toast

import android.os.Build
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import android.app.Application
import com.hjq.toast.config.IToastInterceptor
import com.hjq.toast.config.IToastStrategy
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class Toaster {
    companion object {
        @JvmField
        var _arrowDropDown: ImageVector? = null

        @JvmField
        var _usb: ImageVector? = null

        /**
         * Stays null until init runs; both show overloads fail their check while it is null.
         */
        @JvmField
        var sApplication: Application? = null

        @JvmField
        var sDebugMode: Boolean? = null

        /**
         * When this is null, the first show call stores a no-op interceptor here that never
         * vetoes, so it is non-null from then on.
         */
        @JvmField
        var sToastInterceptor: IToastInterceptor? = null

        @JvmField
        var sToastStrategy: IToastStrategy? = null

        @JvmField
        var sToastStyle: Any? = null

        /**
         * Starts true and only ever changes to false, after the hidden pre-29 method is found
         * missing; later calls below API 29 then do nothing.
         */
        @JvmField
        var sTryHiddenSuppressLayout: Boolean = true

        /**
         * Converts an origin and extent into edges: an offset of (10, 20) with a 30×40 size gives
         * left 10, top 20, right 40, bottom 60.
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
                // Each side is the largest child's size on that axis. With no children it falls
                // back to the minimum constraints.
                val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
                val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
                layout(width, height) {
                    placeables.forEach { it.placeRelative(0, 0) }
                }
            }
        }

        /**
         * Returns the start coordinate on one axis. Without RTL and with window 300: anchor 100
         * and size 40 fit before the anchor, giving 60. Anchor 200 and size 250 fit on neither
         * side, so the else-branch result is 0. With RTL, anchor 100 and size 40 give 100, placing
         * the popup after the anchor.
         */
        @JvmStatic
        fun alignPopupAxis(
            anchor: Int,
            size: Int,
            windowSize: Int,
            rtlAligned: Boolean,
        ): Int {
            // A popup at least as large as the window is pinned to one edge; without RTL,
            // windowSize - size is zero or negative.
            if (size >= windowSize) {
                return if (rtlAligned) 0 else windowSize - size
            }
            val fitsPreferredSide = if (rtlAligned) windowSize - size > anchor else size <= anchor
            if (fitsPreferredSide) {
                return if (rtlAligned) anchor else anchor - size
            }
            val fitsOtherSide = if (rtlAligned) size > anchor else windowSize - size <= anchor
            if (fitsOtherSide) {
                return if (rtlAligned) windowSize - size else 0
            }
            return if (rtlAligned) anchor - size else anchor
        }

        @JvmStatic
        internal fun checkElementIndex(index: Int, size: Int) {
            // A valid element index lies in 0 until size, so an empty list (size 0) rejects every
            // index.
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        @JvmStatic
        internal fun checkPositionIndex(index: Int, size: Int) {
            // A position may equal size, which is the slot just past the last element, used for
            // inserting at the end.
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        @JvmStatic
        internal fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            // The bounds are checked before the order, so (-1, 3, 10) throws
            // IndexOutOfBoundsException while (5, 3, 10) throws IllegalArgumentException.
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
            // The state is seeded with the flow's current value, so the first composition has data
            // before collection starts. It is not keyed on flow, so after a flow swap it keeps the
            // old value until the new flow emits.
            val state = remember { mutableStateOf(flow.value) }
            LaunchedEffect(flow, lifecycle, minActiveState, context) {
                // Collection runs only while the lifecycle is at least STARTED. It is cancelled
                // below that state and restarted, collecting afresh, when the lifecycle returns to
                // STARTED.
                lifecycle.repeatOnLifecycle(minActiveState) {
                    withContext(context) {
                        flow.collect { state.value = it }
                    }
                }
            }
            return state
        }

        @JvmStatic
        fun modulate(alpha: Float, color: Color): Color {
            // NaN or an alpha of 1 or more leaves the color untouched. Otherwise the factor
            // multiplies the existing alpha: 0.5 on a color with alpha 0.8 gives 0.4.
            if (!alpha.isNaN() && alpha < 1.0f) {
                return color.copy(alpha = color.alpha * alpha)
            }
            return color
        }

        /** Must run once, in Application.onCreate, before any toast is shown. */
        @JvmStatic
        fun init(application: Application) {
            sApplication = application
            // Calling init again replaces the stored application and registers a new strategy.
            sToastStrategy = ToastStrategy().also { it.registerStrategy(application) }
        }

        @JvmStatic
        fun setInterceptor(interceptor: IToastInterceptor?) {
            sToastInterceptor = interceptor
        }

        /** The library's show(int): the text of string resource [id], or the number itself when no such resource exists. */
        @JvmStatic
        fun show(id: Int) {
            check(sApplication != null) { "Toaster has not been initialized" }
            val text: CharSequence = try {
                sApplication!!.resources.getText(id)
            } catch (ignored: android.content.res.Resources.NotFoundException) {
                // Falls back to the number as text, so a missing resource 42 shows "42".
                id.toString()
            }
            show(text)
        }

        @JvmStatic
        fun show(text: CharSequence?) {
            val params = ToastParams()
            // -1: no fixed duration yet
            params.duration = -1
            params.text = text
            // The initialization check comes before the empty check, so even an empty call fails
            // when init has not run.
            check(sApplication != null) { "Toaster has not been initialized" }
            if (text.isNullOrEmpty()) return
            if (params.strategy == null) {
                params.strategy = sToastStrategy
            }
            if (params.interceptor == null) {
                if (sToastInterceptor == null) {
                    sToastInterceptor = object : IToastInterceptor {
                        override fun intercept(params: ToastParams): Boolean = false
                    }
                }
                params.interceptor = sToastInterceptor
            }
            if (params.style == null) {
                params.style = sToastStyle
            }
            // An interceptor returning true drops the toast before any duration is chosen or
            // anything is posted.
            if ((params.interceptor as IToastInterceptor).intercept(params)) {
                return
            }
            // 如果时长为自定义时，那么就判断文本的长度决定 Toast 的显示时长
            if (params.duration == -1) {
                // For example, a 21-character text gets LENGTH_LONG, while a 20-character text
                // gets LENGTH_SHORT.
                params.duration =
                    if ((params.text as CharSequence).length > 20) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            }
            // The cast requires the stored strategy to be the ToastStrategy that init creates.
            val strategy = params.strategy as ToastStrategy
            ToastStrategy.HANDLER.postDelayed(strategy.ShowRunnable(params), 100)
        }

        @JvmStatic
        fun suppressLayout(group: ViewGroup, suppress: Boolean) {
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the method is public, so it is called directly without the guard.
                group.suppressLayout(suppress)
            } else if (sTryHiddenSuppressLayout) {
                // Below API 29 the method is hidden; stop trying once it turns out to be missing.
                try {
                    group.suppressLayout(suppress)
                } catch (e: NoSuchMethodError) {
                    sTryHiddenSuppressLayout = false
                }
            }
        }

    }
}
