/*
 * Hosts composable content in a platform dialog window, builds a font family resolver, tests
 * annotated text for links and walks a semantics tree for scrollable regions. Dialog builds its
 * window wrapper once per view and density and shows it while it stays in the composition. After
 * each recomposition it pushes later callback, property and direction changes into that wrapper.
 * The font resolver pairs an Android font loader with an interceptor carrying the configuration's
 * font weight adjustment. The two scans only read their input and report through a return value or
 * a visitor callback; the scroll scan combines an explicit stack with recursion to track how
 * deeply candidates nest.
 */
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

/**
 * Compose library code the first commit merged into Toaster (the dialog window, the font family
 * resolver, link and scroll-capture scans). It uses Compose internals a project class cannot
 * reach; nothing calls it. Spare copy, kept out of the build.
 */
object ToasterMergedLibraryCode {
        /**
         * Only view and density key the remembered DialogWrapper. A new onDismissRequest, new
         * properties or a new layout direction therefore reach the existing window through
         * updateParameters instead of rebuilding it. A new view or density builds a new wrapper,
         * and the keyed DisposableEffect dismisses and disposes the old one before showing the new
         * one.
         */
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
            // Reading content through this state lets the content given to setContent once keep
            // calling whatever lambda the latest recomposition passed in.
            val currentContent by rememberUpdatedState(content)
            // Saved with the instance state, so a wrapper rebuilt after the activity is recreated
            // receives the same id.
            val dialogId = rememberSaveable { UUID.randomUUID() }
            val dialog = remember(view, density) {
                DialogWrapper(onDismissRequest, properties, view, layoutDirection, density, dialogId).apply {
                    // Passing the parent composition context links the dialog's own composition to
                    // this one, so composition locals and invalidations flow into the dialog
                    // content.
                    dialogLayout.setContent(composition) { currentContent() }
                }
            }
            // The dialog is shown when the effect enters. On leaving, the window is dismissed
            // first and its composition disposed after. Keying on the wrapper repeats this pair
            // whenever a new wrapper replaces the old one.
            DisposableEffect(dialog) {
                dialog.show()
                onDispose {
                    dialog.dismiss()
                    dialog.disposeComposition()
                }
            }
            // Runs after every successful recomposition, so the wrapper sees the newest callback,
            // properties and layout direction even though it is not rebuilt for them.
            SideEffect {
                dialog.updateParameters(onDismissRequest, properties, layoutDirection)
            }
        }

        /**
         * On API 31 and above the weight adjustment is read from the context; on older versions 0
         * is passed as the adjustment.
         */
        @JvmStatic
        fun createFontFamilyResolver(context: Context): FontFamilyResolverImpl {
            val loader = AndroidFontLoader(context)
            val fontWeightAdjustment = if (Build.VERSION.SDK_INT >= 31) {
                FontWeightAdjustmentHelperApi31.fontWeightAdjustment(context)
            } else {
                0
            }
            return FontFamilyResolverImpl(loader, AndroidFontResolveInterceptor(fontWeightAdjustment))
        }

        /**
         * Stops at the first LinkAnnotation whose range overlaps 0 until the text length, and null
         * annotations give false without scanning. For text "abc" (length 3) and a link over 1..2,
         * that range returns true. Annotations of any other kind are ignored whatever their range.
         */
        @JvmStatic
        fun hasLinks(text: AnnotatedString): Boolean {
            val length = text.text.length
            val annotations = text.annotations ?: return false
            for (i in 0 until annotations.size) {
                val range = annotations[i]
                if (range.item is LinkAnnotation && intersect(0, length, range.start, range.end)) {
                    return true
                }
            }
            return false
        }

        /**
         * Reports every node that can scroll vertically and is visible, enabled and non-empty in
         * the window. The worklist acts as a stack: each popped node is skipped, reported, or has
         * its children pushed, so traversal is depth-first with the last child visited first.
         * Nodes below a reported candidate are handled by a recursive call with depth + 1, so
         * depth counts the candidates enclosing a node, not its tree level.
         */
        @JvmStatic
        fun visitScrollCaptureCandidates(
            node: SemanticsNode,
            depth: Int,
            visitor: (ScrollCaptureCandidate) -> Unit,
        ) {
            val worklist = mutableVectorOf<SemanticsNode>()
            var nextChildren = node.getChildren(false, false)
            while (true) {
                // Children are appended at the end, so the next pop takes the last child just
                // added.
                worklist.addAll(worklist.size, nextChildren)
                while (true) {
                    // An empty stack ends this call; when it was a recursive call, the parent's
                    // loop then resumes with its own stack.
                    if (worklist.size == 0) return
                    val child = worklist.removeAt(worklist.size - 1)
                    val config = child.unmergedConfig

                    // Hidden, disabled or empty nodes are skipped together with their subtrees.
                    if (child.isHidden || SemanticsProperties.Disabled in config) continue
                    // A semantics node without a coordinator makes the scan fail with
                    // IllegalStateException instead of being skipped.
                    val coords = child.findCoordinatorToGetBounds()
                        ?: error("Expected semantics node to have a coordinator.")
                    val bounds = coords.boundsInWindow().roundToIntRect()
                    // Rounded window bounds with zero or negative width or height are skipped. A
                    // node spanning x 10.2 to 10.4 rounds to 10..10 and is dropped together with
                    // its subtree.
                    if (bounds.left >= bounds.right || bounds.top >= bounds.bottom) continue

                    // Both the scroll-by-offset action and a vertical axis range must be present;
                    // a node missing either is treated as an ordinary container and its children
                    // are searched.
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
                    // maxValue is a lambda read at scan time. A range whose maximum is 0 has
                    // nothing to scroll, so that node is not reported and its children are
                    // searched instead.
                    if (scrollAction != null &&
                        scrollAxisRange != null &&
                        scrollAxisRange.maxValue() > 0f
                    ) {
                        // The candidate carries the depth of this call. Its own subtree is scanned
                        // one level deeper by the recursive call, and its children are never
                        // pushed onto this stack.
                        visitor(ScrollCaptureCandidate(child, depth, bounds, coords))
                        // Nested scrollables inside this one are found by the recursive call.
                        visitScrollCaptureCandidates(child, depth + 1, visitor)
                        continue
                    }
                    // Leaving the inner loop makes the outer loop push these children before the
                    // next pop.
                    nextChildren = child.getChildren(false, false)
                    break
                }
            }
        }
}
