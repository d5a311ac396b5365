/*
 * Collects UI helpers: resource fonts, rounded rectangles, selection-handle popups with a drawn
 * handle icon, a lazily built check icon, a list saver, an IME surrounding-text setter and an
 * abstract view helper base. SelectionHandle works out which side the handle points to, attaches
 * semantics, and hosts SelectionHandleIcon inside HandlePopup, which places it through a
 * HandlePositionProvider. The icon draws the bitmap from createHandleImage, which reuses a bitmap,
 * canvas and draw scope kept in HandleImageCache across calls. setInitialSurroundingText trims the
 * text on older platforms and hands the result to setSurroundingText, which writes it into the
 * EditorInfo extras. ViewUtilsBase keeps flags in its companion so that a failed hidden-API lookup
 * is not repeated.
 */
@file:JvmName("AppMathKt")

package kotlin.math

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.contextmenu.ContextMenuState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.selection.HandleHeight
import androidx.compose.foundation.text.selection.HandleImageCache
import androidx.compose.foundation.text.selection.HandlePositionProvider
import androidx.compose.foundation.text.selection.HandleWidth
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.foundation.text.selection.SelectionHandleAnchor
import androidx.compose.foundation.text.selection.SelectionHandleInfo
import androidx.compose.foundation.text.selection.SelectionHandleInfoKey
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.ResourceFont
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.concurrent.futures.AbstractResolvableFuture
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.lang.reflect.Field
/**
 * Uses the fixed bundled font resource with asynchronous loading, so text can show in a fallback
 * font until the resource has loaded; the caller chooses the weight and the variation axes.
 */
fun Font(weight: FontWeight, variationSettings: FontVariation.Settings): Font =
    ResourceFont(
        resId = R.font.pickup_lexend,
        weight = weight,
        variationSettings = variationSettings,
        loadingStrategy = FontLoadingStrategy.Async,
    )

/**
 * Works for any font resource id, with empty variation settings; loading defaults to Blocking, so
 * the font is loaded before it is first used.
 */
fun Font(
    resId: Int,
    weight: FontWeight,
    loadingStrategy: FontLoadingStrategy = FontLoadingStrategy.Blocking,
): Font =
    ResourceFont(
        resId = resId,
        weight = weight,
        variationSettings = FontVariation.Settings(),
        loadingStrategy = loadingStrategy,
    )

@Composable
internal fun HandlePopup(
    positionProvider: OffsetProvider,
    handleReferencePoint: Alignment,
    content: @Composable () -> Unit,
) {
    // Keyed on both inputs, so a new position provider is made only when the reference alignment
    // or the offset source changes.
    val popupPositionProvider = remember(handleReferencePoint, positionProvider) {
        HandlePositionProvider(handleReferencePoint, positionProvider)
    }
    // There is no dismiss callback and the popup is not focusable, so it does not take focus from
    // the text being edited; with clipping off the handle may be drawn past the window edges, and
    // the secure flag follows the parent window.
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = null,
        properties = PopupProperties(
            focusable = false,
            securePolicy = SecureFlagPolicy.Inherit,
            clippingEnabled = false,
        ),
        content = content,
    )
}

fun RoundRect(left: Float, top: Float, right: Float, bottom: Float, cornerRadius: CornerRadius): RoundRect {
    // The same radius object is then used for all four corners, so the result always has equal
    // corners.
    val radius = CornerRadius(cornerRadius.x, cornerRadius.y)
    return RoundRect(left, top, right, bottom, radius, radius, radius, radius)
}

@Composable
internal fun SelectionHandle(
    offsetProvider: OffsetProvider,
    isStartHandle: Boolean,
    direction: ResolvedTextDirection,
    handlesCrossed: Boolean,
    minTouchTargetSize: DpSize = DpSize.Unspecified,
    lineHeight: Float,
    modifier: Modifier,
) {
    // Crossed handles swap meaning. For example, a start handle in uncrossed RTL text gives false
    // here, so isLeft is false and the handle is anchored by its top-left corner.
    val isHandleLtrDirection =
        direction == ResolvedTextDirection.Ltr && !handlesCrossed ||
            direction == ResolvedTextDirection.Rtl && handlesCrossed
    val isLeft = if (isStartHandle) isHandleLtrDirection else !isHandleLtrDirection
    // The handle hangs from the corner opposite to the side it points to.
    val handleReferencePoint = if (isLeft) AbsoluteAlignment.TopRight else AbsoluteAlignment.TopLeft
    // The block calls offsetProvider.provide() each time semantics are computed, so the reported
    // position is current; visible is false while the position is unspecified.
    val semanticsProperties = remember<SemanticsPropertyReceiver.() -> Unit>(offsetProvider, isStartHandle, isLeft) {
        {
            val position = offsetProvider.provide()
            this[SelectionHandleInfoKey] = SelectionHandleInfo(
                handle = if (isStartHandle) Handle.SelectionStart else Handle.SelectionEnd,
                position = position,
                anchor = if (isLeft) SelectionHandleAnchor.Left else SelectionHandleAnchor.Right,
                visible = position.isSpecified,
            )
        }
    }
    val semanticsModifier = modifier.semantics(mergeDescendants = false, properties = semanticsProperties)
    // Read in the caller's composition and provided again inside the popup, so the handle content
    // sees the same view configuration as the text it belongs to.
    val viewConfiguration = LocalViewConfiguration.current
    HandlePopup(offsetProvider, handleReferencePoint) {
        CompositionLocalProvider(LocalViewConfiguration provides viewConfiguration) {
            SelectionHandleIcon(
                modifier = if (minTouchTargetSize.isSpecified) {
                    semanticsModifier.requiredSizeIn(
                        minWidth = minTouchTargetSize.width,
                        minHeight = minTouchTargetSize.height,
                    )
                } else {
                    semanticsModifier
                },
                iconVisible = { offsetProvider.provide().isSpecified },
                isLeft = isLeft,
            )
        }
    }
}

@Composable
internal fun SelectionHandleIcon(modifier: Modifier, iconVisible: () -> Boolean, isLeft: Boolean) {
    Spacer(
        modifier
            .size(HandleWidth, HandleHeight)
            .composed {
                // Read inside composed because the selection colour comes from the composition
                // that applies the modifier.
                val handleColor = LocalTextSelectionColors.current.handleColor
                Modifier.drawWithCache {
                    // Built in the cache block, so the image and the tint filter are recreated
                    // only when the cache is invalidated, not on every frame; the radius is half
                    // the handle width.
                    val handleImage = createHandleImage(size.width / 2f)
                    val colorFilter = ColorFilter.tint(handleColor)
                    onDrawWithContent {
                        drawContent()
                        if (iconVisible()) {
                            if (isLeft) {
                                // Mirrors the right-pointing image horizontally to make the
                                // left-pointing handle, so a single shape serves both sides.
                                scale(scaleX = -1f, scaleY = 1f) {
                                    drawImage(image = handleImage, colorFilter = colorFilter)
                                }
                            } else {
                                drawImage(image = handleImage, colorFilter = colorFilter)
                            }
                        }
                    }
                }
            },
    )
}

fun ContextMenuState.close() {
    // Closing is just a status change; anything that observes the status reacts to it.
    status = ContextMenuState.Status.Closed
}

/** Draws a filled quarter-square plus circle into a shared alpha bitmap used as the handle shape. */
internal fun CacheDrawScope.createHandleImage(radius: Float): ImageBitmap {
    // The edge is twice the rounded-up radius; for example, a radius of 10.3 gives ceil 11 and an
    // edge of 22 pixels.
    val edge = ceil(radius).toInt() * 2
    var imageBitmap = HandleImageCache.imageBitmap
    var canvas = HandleImageCache.canvas
    var drawScope = HandleImageCache.canvasDrawScope
    // Reallocates only when nothing is cached or the cached bitmap is too small, so a larger
    // bitmap is kept and reused, and the returned image can be bigger than edge by edge.
    if (imageBitmap == null || canvas == null || edge > imageBitmap.width || edge > imageBitmap.height) {
        imageBitmap = ImageBitmap(width = edge, height = edge, config = ImageBitmapConfig.Alpha8)
        HandleImageCache.imageBitmap = imageBitmap
        canvas = Canvas(imageBitmap)
        HandleImageCache.canvas = canvas
    }
    // The draw scope is cached separately from the bitmap and survives bitmap reallocation.
    if (drawScope == null) {
        drawScope = CanvasDrawScope()
        HandleImageCache.canvasDrawScope = drawScope
    }
    // Draws over the whole cached bitmap size rather than edge, so any area beyond the new shape
    // is cleared as well.
    drawScope.draw(
        this,
        layoutDirection,
        canvas,
        Size(imageBitmap.width.toFloat(), imageBitmap.height.toFloat()),
    ) {
        // Clearing first is needed because the bitmap is shared; without it, shapes from earlier
        // calls would stay in the image.
        drawRect(color = Color.Black, size = size, blendMode = BlendMode.Clear)
        // The square fills the top-left radius by radius area and the circle sits at (radius,
        // radius), so the shape is round except for a sharp top-left corner; with radius 11 the
        // square spans 0 to 11 on both axes.
        drawRect(color = Color(0xFF000000), size = Size(radius, radius))
        drawCircle(color = Color(0xFF000000), radius = radius, center = Offset(radius, radius))
    }
    return imageBitmap
}

/**
 * Backing field for Check; it stays null until Check is first read.
 */
private var _check: ImageVector? = null

private var _checkCircle: ImageVector? = null

val Check: ImageVector
    get() {
        // Built on first access and returned from the field afterwards.
        if (_check != null) {
            return _check!!
        }
        // Path coordinates are in the 24 by 24 viewport that materialIcon sets up.
        _check = materialIcon(name = "Filled.Check") {
            materialPath {
                moveTo(9.0f, 16.17f)
                lineTo(4.83f, 12.0f)
                lineToRelative(-1.42f, 1.41f)
                lineTo(9.0f, 19.0f)
                lineTo(21.0f, 7.0f)
                lineToRelative(-1.41f, -1.41f)
                close()
            }
        }
        return _check!!
    }

/**
 * Looks the key up directly in the configuration's property map and returns whatever is stored
 * under it.
 */
internal fun SemanticsConfiguration.getOrNull(key: SemanticsPropertyKey<*>): Any? =
    props.get(key)

/**
 * True when all four corners share the same radius and that radius is circular
 * (its x and y values are identical).
 */
internal val RoundRect.isSimple: Boolean
    get() = topLeftCornerRadius.x.toRawBits() == topLeftCornerRadius.y.toRawBits() &&
        topLeftCornerRadius == topRightCornerRadius &&
        topLeftCornerRadius == bottomRightCornerRadius &&
        topLeftCornerRadius == bottomLeftCornerRadius

/**
 * Wraps a list-producing save function into a general Saver whose stored form is the list itself.
 */
fun <Original, Saveable> listSaver(
    save: SaverScope.(value: Original) -> List<Saveable>,
    restore: (list: List<Saveable>) -> Original?,
): Saver<Original, Any> {
    // The cast holds because restore only ever receives the list produced by save.
    @Suppress("UNCHECKED_CAST")
    return Saver(
        save = { save(it) },
        restore = restore as (Any) -> Original?,
    )
}

@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun Float.roundToInt(): Int {
    // NaN has no integer value, so it is rejected before rounding.
    if (isNaN()) {
        throw IllegalArgumentException("Cannot round NaN value.")
    }
    // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2; values outside the Int range
    // clamp to Int.MIN_VALUE or Int.MAX_VALUE.
    return Math.round(this)
}

/**
 * Sets the initial surrounding text in this editor info.
 *
 * The text around the selection is used as an initial hint for the IME to
 * know the surrounding context of the cursor.
 *
 * Below Android R the text is kept to at most 2048 characters around the selection; a selection
 * longer than 1024 characters is left out of the kept text. Password inputs get no text.
 *
 * @param surroundingText The exact surrounding text.
 */
@Suppress("deprecation")
public fun EditorInfo.setInitialSurroundingText(surroundingText: CharSequence?) {
    // From Android R the platform method stores and trims the text itself; a null argument throws
    // here through the non-null assertion.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        setInitialSurroundingSubText(surroundingText!!, 0)
        return
    }
    // The older path also rejects null text before any selection checks.
    surroundingText!!
    val selectionHead = initialSelStart
    val selectionEnd = initialSelEnd
    // The selection may be stored reversed, so it is ordered first; a start of 10 and an end of 4
    // become the range 4 to 10.
    val trueSelHead = min(selectionHead, selectionEnd)
    val trueSelEnd = max(selectionHead, selectionEnd)

    val length = surroundingText.length
    // A selection outside the text stores no text and a zero selection.
    if (trueSelHead < 0 || trueSelEnd > length) {
        setSurroundingText(this, null, 0, 0)
        return
    }

    // Keeps only the class and variation bits, so flags such as multi-line do not stop a password
    // type from matching.
    val inputType = inputType and (EditorInfo.TYPE_MASK_CLASS or EditorInfo.TYPE_MASK_VARIATION)

    if (
        inputType == (EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD) ||
        inputType == (EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
        inputType == (EditorInfo.TYPE_CLASS_NUMBER or EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD)
    ) {
        setSurroundingText(this, null, 0, 0)
        return
    }

    // Text of up to 2048 characters is stored whole, with the selection unchanged.
    if (length <= 2048) {
        setSurroundingText(this, surroundingText, trueSelHead, trueSelEnd)
        return
    }

    // Determine how much to keep before and after the cursor. Select characters around while
    // we are below max initial length.
    var offsetToKeepBeforeCursor = trueSelEnd - trueSelHead
    // Setting this to zero makes the selection length differ from this value, which later selects
    // the concatenating branch that drops the selected characters.
    offsetToKeepBeforeCursor = if (offsetToKeepBeforeCursor > 1024) {
        0 // Chars of selection will be trimmed.
    } else offsetToKeepBeforeCursor

    val numCharactersAfterCursor = surroundingText.length - trueSelEnd

    // Room left for text outside the selection, biased towards keeping text before the cursor.
    val possibleCharsToKeep = 2048 - offsetToKeepBeforeCursor

    // Gives the text before the selection up to 80 percent of the room. Example: length 5000,
    // selection 3000 to 3010, room 2038; min(3000, 1630) is 1630, leaving 408 after the selection.
    var endOffsetAfterCursor = min(
        numCharactersAfterCursor,
        possibleCharsToKeep - min(trueSelHead, (possibleCharsToKeep * 0.8).toInt()),
    )
    // Despite its name this counts the characters kept before the selection (1630 in the example),
    // and endOffsetBeforeCursor is where the kept text starts (3000 - 1630 = 1370).
    var startOffsetBeforeCursor = min(trueSelHead, possibleCharsToKeep - endOffsetAfterCursor)
    var endOffsetBeforeCursor = trueSelHead - startOffsetBeforeCursor
    // A low surrogate at the start means its high half was cut off, so the start moves one
    // character forward and one fewer character is kept.
    if (Character.isLowSurrogate(surroundingText[endOffsetBeforeCursor])) {
        ++endOffsetBeforeCursor
        --startOffsetBeforeCursor
    }
    // A high surrogate at the end would lose its low half, so the last kept character is dropped.
    if (Character.isHighSurrogate(surroundingText[trueSelEnd + endOffsetAfterCursor - 1])) {
        --endOffsetAfterCursor
    }
    // If the selection was dropped, the text before and after it are joined and the selection
    // collapses to a cursor; otherwise one contiguous slice is kept, which in the example is 1370
    // to 3418 with selection 1630 to 1640.
    setSurroundingText(
        editorInfo = this,
        text = if (offsetToKeepBeforeCursor != trueSelEnd - trueSelHead) TextUtils.concat(
            surroundingText.subSequence(
                endOffsetBeforeCursor,
                endOffsetBeforeCursor + startOffsetBeforeCursor,
            ),
            surroundingText.subSequence(trueSelEnd, trueSelEnd + endOffsetAfterCursor),
        ) else surroundingText
            .subSequence(
                endOffsetBeforeCursor,
                endOffsetBeforeCursor + startOffsetBeforeCursor + offsetToKeepBeforeCursor + endOffsetAfterCursor,
            ),
        initSelStart = startOffsetBeforeCursor,
        initSelEnd = startOffsetBeforeCursor + offsetToKeepBeforeCursor,
    )
}

/**
 * Creates the extras bundle when absent, then stores a SpannableStringBuilder copy of the text (or
 * null) and the selection bounds under EditorInfoCompat's keys.
 */
private fun setSurroundingText(editorInfo: EditorInfo, text: CharSequence?, initSelStart: Int, initSelEnd: Int) {
    if (editorInfo.extras == null) {
        editorInfo.extras = Bundle()
    }
    editorInfo.extras.putCharSequence(
        "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
        text?.let { SpannableStringBuilder(it) },
    )
    editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", initSelStart)
    editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", initSelEnd)
}

/**
 * Gives subclasses transition alpha with a plain-alpha fallback and a reflective visibility write;
 * the abstract members must all be implemented by any concrete subclass.
 */
@SuppressLint("SoonBlockedPrivateApi")
internal abstract class ViewUtilsBase {

    open fun getTransitionAlpha(view: View): Float {
        // A NoSuchMethodError turns the shared flag off, so every later get or set goes straight
        // to plain alpha.
        if (sTryHiddenTransitionAlpha) {
            try {
                return view.transitionAlpha
            } catch (e: NoSuchMethodError) {
                sTryHiddenTransitionAlpha = false
            }
        }
        return view.alpha
    }

    open fun setTransitionAlpha(view: View, alpha: Float) {
        if (sTryHiddenTransitionAlpha) {
            try {
                view.transitionAlpha = alpha
                return
            } catch (e: NoSuchMethodError) {
                sTryHiddenTransitionAlpha = false
            }
        }
        // Also reached after the first failure, since the flag is never turned back on.
        view.alpha = alpha
    }

    open fun setTransitionVisibility(view: View, visibility: Int) {
        // The field lookup runs once; if it fails, the field stays null and later calls change
        // nothing.
        if (!sViewFlagsFieldFetched) {
            try {
                sViewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                sViewFlagsField!!.isAccessible = true
            } catch (e: NoSuchFieldException) {
                Log.i("ViewUtilsBase", "fetchViewFlagsField: ")
            }
            sViewFlagsFieldFetched = true
        }
        val viewFlagsField = sViewFlagsField
        if (viewFlagsField != null) {
            try {
                // Only the visibility bits are replaced; for example, flags 0x14 with visibility 8
                // become 0x10 or 8, which is 0x18.
                val viewFlags = viewFlagsField.getInt(view)
                // 0x0000000C is the visibility part of mViewFlags.
                viewFlagsField.setInt(view, viewFlags and 0x0000000C.inv() or visibility)
            } catch (e: IllegalAccessException) {
                // The flags stay unchanged when the field cannot be written.
            }
        }
    }

    /**
     * These abstract members have no base behaviour; each concrete subclass decides what they do
     * and what the Boolean results report.
     */
    abstract fun casListeners(
        future: AbstractResolvableFuture<*>,
        expect: AbstractResolvableFuture.Listener?,
    ): Boolean

    abstract fun casValue(future: AbstractResolvableFuture<*>, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(
        future: AbstractResolvableFuture<*>,
        expect: AbstractResolvableFuture.Waiter?,
        update: AbstractResolvableFuture.Waiter?,
    ): Boolean

    abstract fun onAnimation(fromValue: Int, toValue: Int)

    abstract fun putNext(waiter: AbstractResolvableFuture.Waiter, newValue: AbstractResolvableFuture.Waiter?)

    abstract fun putThread(waiter: AbstractResolvableFuture.Waiter, newValue: Thread)

    abstract fun stop()

    /**
     * Companion state is shared by every instance and subclass, so one failed lookup affects them
     * all for the life of the process.
     */
    companion object {
        private var sTryHiddenTransitionAlpha = true
        private var sViewFlagsFieldFetched = false

        private var sViewFlagsField: Field? = null
    }
}
