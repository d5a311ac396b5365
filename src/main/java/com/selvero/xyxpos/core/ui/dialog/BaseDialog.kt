/*
 * Provides the dialog layer of the point-of-sale UI, built on two hosting paths. AutoSizeDialog
 * opens a platform Dialog window whose ComposeView stays tied to the caller's composition.
 * BaseDialog instead lays out a full-size overlay in the current composition: a scrim, a panel
 * sized from BaseDialogConfig and the auto-size scale, padding that keeps the panel above the soft
 * keyboard, and an optional fade-in. The specific dialogs combine one of these hosts with shared
 * pieces: header, close button, indicators, switch and scaffold. Panels call
 * consumeDialogContentClicks, so taps inside them never reach the outer tap area that dismisses
 * the dialog.
 */
package com.selvero.xyxpos.core.ui.dialog

import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlin.math.max

/**
 * Shows content in a separate platform Dialog window while keeping it part of the caller's
 * composition, so composition locals such as the auto-size values reach it. The window exists only
 * while this call stays in composition, and leaving composition dismisses it. When the view's
 * context leads to no Activity, nothing is shown. Back press or an outside touch reaches
 * onDismissRequest through the cancel listener, but the plain dismiss on disposal does not call
 * it.
 */
@Composable
internal fun AutoSizeDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier.fillMaxSize(),
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false),
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    val autoSize = currentComposeAutoSize()
    // Walk the context wrappers up to the hosting activity, if any.
    var context: Context = view.context
    var activity: Activity? = null
    // Stops at the first Activity, so an Activity inside a theme wrapper takes one baseContext
    // step. A context that is neither an Activity nor a wrapper ends the walk with activity left
    // null.
    while (true) {
        if (context is Activity) {
            activity = context
            break
        }
        if (context !is ContextWrapper) {
            break
        }
        context = context.baseContext
    }
    val compositionContext = rememberCompositionContext()
    // These hold the latest arguments, so the window built once by the effect below still calls
    // the current dismiss callback and draws the current modifier and content after recomposition,
    // without being rebuilt.
    val currentOnDismissRequest by rememberUpdatedState(onDismissRequest)
    val currentModifier by rememberUpdatedState(modifier)
    val currentProperties by rememberUpdatedState(properties)
    val currentContent by rememberUpdatedState(content)
    // A per-call-site object set as the ComposeView's tag; remembering it keeps the same object
    // across recompositions and effect restarts.
    val dialogToken = remember { Any() }

    // Keyed on the activity, the auto-size value and the composition context, so a change to any
    // of them dismisses the current window and builds a new one. Properties are read only in here,
    // so a change to them alone does not reach a window already shown.
    DisposableEffect(activity, autoSize, compositionContext) {
        // With no activity, an empty disposal is returned, so nothing is shown and nothing is
        // dismissed later.
        val host = activity ?: return@DisposableEffect onDispose { }
        // The dialog window has its own view tree, so the lifecycle and saved-state owners are
        // looked up from the host view and set on the ComposeView, which needs them in its own
        // tree to compose.
        val lifecycleOwner = view.findViewTreeLifecycleOwner()
        val savedStateRegistryOwner = view.findViewTreeSavedStateRegistryOwner()
        val composeView = ComposeView(host).apply {
            tag = dialogToken
            // Linking to this composition lets the dialog content read the caller's composition
            // locals, such as the auto-size value.
            setParentCompositionContext(compositionContext)
            setViewTreeLifecycleOwner(lifecycleOwner)
            setViewTreeSavedStateRegistryOwner(savedStateRegistryOwner)
            setContent {
                Box(modifier = currentModifier) {
                    currentContent()
                }
            }
        }
        val dialog = Dialog(host).apply {
            setCancelable(currentProperties.dismissOnBackPress)
            setCanceledOnTouchOutside(currentProperties.dismissOnClickOutside)
            // A cancel from back press or an outside touch runs this, whichever of the two flags
            // above allows.
            setOnCancelListener { currentOnDismissRequest() }
            setContentView(composeView)
        }
        dialog.show()
        // A direct dismiss does not fire the cancel listener, so leaving composition closes the
        // window without calling onDismissRequest.
        onDispose {
            dialog.dismiss()
        }
    }
}

/**
 * Wraps the panel built by BaseDialogContent in CoreDialogContentScope, passing the config's
 * width, horizontal window margin and fill flag, so the scope and the panel work from the same
 * numbers.
 */
@Composable
internal fun BaseDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    config: BaseDialogConfig,
    content: @Composable () -> Unit,
) {
    CoreDialogContentScope(
        widthDp = config.widthDp,
        modifier = modifier,
        horizontalMarginDp = config.horizontalWindowMarginDp,
        fillMaxWidth = config.fillMaxWidth,
    ) {
        BaseDialogContent(
            onDismiss = onDismiss,
            config = config,
            content = content,
        )
    }
}

/**
 * Lays out a full-size scrim with the panel aligned inside it. The panel is sized from the config
 * scaled by the auto-size factor, capped by the window's available size minus its margins, lifted
 * above the soft keyboard and faded in when the config asks.
 */
@Composable
internal fun BaseDialogContent(
    onDismiss: () -> Unit,
    config: BaseDialogConfig,
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    var context: Context = view.context
    var activity: Activity? = null
    while (true) {
        if (context is Activity) {
            activity = context
            break
        }
        if (context !is ContextWrapper) {
            break
        }
        context = context.baseContext
    }
    DisposableEffect(activity) {
        onDispose {
        }
    }
    // Keyboard height in dp, recomputed on each layout; it is applied to the inner layer only, so
    // the scrim still covers the full size.
    val imeBottomPadding = rememberCoreDialogImeBottomPadding()
    val autoSize = currentComposeAutoSize()
    val windowMetrics = LocalComposeWindowMetrics.current
    // Cap for the panel width: the available width minus the scaled margin on both sides, never
    // under 1 dp. With 800 dp available, a margin of 32 and scale 1, the cap is 800 − 64 = 736 dp.
    // With only 50 dp available, 50 − 64 is raised to 1 dp. A window that reports no width gives
    // no cap.
    val maxWidth = windowMetrics.availableWidth.takeIf { it > 0.dp }?.let { available ->
        val margin = (config.horizontalWindowMarginDp * 2f * autoSize.scaleFactor).dp
        (available - margin.coerceAtLeast(0.dp)).coerceAtLeast(1.dp)
    }
    // Same rule for height, using the vertical margin.
    val maxHeight = windowMetrics.availableHeight.takeIf { it > 0.dp }?.let { available ->
        val margin = (config.verticalWindowMarginDp * 2f * autoSize.scaleFactor).dp
        (available - margin.coerceAtLeast(0.dp)).coerceAtLeast(1.dp)
    }
    // A configured width is scaled, then cut to the cap, so 760 at scale 1 under the 736 dp cap
    // above gives 736 dp. It is null when the config has no width, which lets the content size the
    // panel.
    val width = config.widthDp?.let { widthDp ->
        val scaled = (widthDp * autoSize.scaleFactor).dp
        if (maxWidth != null) scaled.coerceAtMost(maxWidth) else scaled
    }
    // Height follows the same steps. A non-null height also makes the inner box fill the card, so
    // the background covers the whole panel.
    val height = config.heightDp?.let { heightDp ->
        val scaled = (heightDp * autoSize.scaleFactor).dp
        if (maxHeight != null) scaled.coerceAtMost(maxHeight) else scaled
    }
    // The same shape serves the card and the clip of the background and content, so both share the
    // rounded edge.
    val shape = RoundedCornerShape((config.cornerRadiusDp * autoSize.scaleFactor).dp)
    // Starts false only when animating, so the first frame has alpha 0 until the effect below
    // flips it to 1. Without animation it starts true and snaps, so the panel appears at full
    // alpha at once. Keying on animateEnter resets the start value when the flag changes.
    val enterAnim = remember(config.animateEnter) { mutableStateOf(!config.animateEnter) }
    val enterAlpha by animateFloatAsState(
        targetValue = if (enterAnim.value) 1f else 0f,
        animationSpec = if (config.animateEnter) tween(140) else snap(),
        label = "core_dialog_enter_progress",
    )
    // Runs after the first composition; setting the target to 1 here is what starts the 140 ms
    // tween.
    LaunchedEffect(config.animateEnter) {
        enterAnim.value = true
    }
    // Outside taps dismiss through the full-size scrim box, with no indication drawn. The panel
    // consumes its own taps, so only taps that miss it reach this.
    val outsideModifier = if (config.dismissOnOutsideClick) {
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onDismiss,
        )
    } else {
        Modifier
    }
    // The scrim fades with the panel because its own alpha is scaled by the enter progress: a
    // scrim alpha of 0.4 at half progress draws as 0.2.
    val scrimColor = if (config.showScrim) {
        config.scrimColor.copy(alpha = enterAlpha * config.scrimColor.alpha)
    } else {
        Color.Transparent
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(scrimColor, RectangleShape)
            .then(outsideModifier),
    ) {
        // The inner layer carries the keyboard padding, so the aligned panel moves up while the
        // scrim behind it stays full size.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = imeBottomPadding),
        ) {
            // The card's container is transparent; the visible fill comes from
            // DialogBackgroundContent, drawn inside the clipped box.
            Card(
                modifier = Modifier
                    .align(config.alignment)
                    .graphicsLayer {
                        // The layer alpha fades the panel and everything in it together.
                        alpha = enterAlpha
                    }
                    .then(
                        if (config.fillMaxWidth) {
                            // Width rules apply in order: fill the width; else use the fixed
                            // width; else wrap the content up to the cap; else wrap with no cap.
                            // fillMaxWidth wins even when a width is set.
                            Modifier.fillMaxWidth(1f)
                        } else if (width != null) {
                            Modifier.width(width)
                        } else if (maxWidth != null) {
                            Modifier.wrapContentWidth().widthIn(max = maxWidth)
                        } else {
                            Modifier.wrapContentWidth()
                        },
                    )
                    .then(
                        if (config.fillMaxHeight) {
                            // Height uses the same order with fillMaxHeight, the fixed height and
                            // the height cap.
                            Modifier.fillMaxHeight(1f)
                        } else if (height != null) {
                            Modifier.height(height)
                        } else if (maxHeight != null) {
                            Modifier.wrapContentHeight().heightIn(max = maxHeight)
                        } else {
                            Modifier.wrapContentHeight()
                        },
                    )
                    .consumeDialogContentClicks(),
                shape = shape,
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
            ) {
                // Only a fixed height makes this box fill the card, so the background spans the
                // whole fixed panel rather than just the content.
                Box(
                    modifier = Modifier
                        .then(if (height != null) Modifier.fillMaxHeight() else Modifier)
                        .clip(shape),
                ) {
                    // The background is drawn first, so the content sits above it, and both are
                    // clipped to the panel shape.
                    DialogBackgroundContent(config)
                    content()
                }
            }
        }
    }
}

/**
 * Bottom padding that keeps the dialog panel above the soft keyboard.
 */
@Composable
private fun rememberCoreDialogImeBottomPadding(): Dp {
    val view = LocalView.current
    val density = LocalDensity.current
    // Pixel value kept across recompositions for this view; a new view starts again at 0.
    val imeBottomPx = remember(view) { mutableIntStateOf(0) }
    // Registered once per view: the global layout listener recomputes on every layout, and the
    // registration is removed on disposal.
    DisposableEffect(view) {
        val rect = Rect()

        // Combines two sources. One is the IME and system-bar insets when the root has insets. The
        // other is the height of the view hidden below the visible display frame.
        fun updateInsets() {
            val rootWindowInsets = ViewCompat.getRootWindowInsets(view)
            val imeBottom = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
            val systemBarsBottom = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            val imeVisible = rootWindowInsets != null && rootWindowInsets.isVisible(WindowInsetsCompat.Type.ime())
            view.getWindowVisibleDisplayFrame(rect)
            var frameBottomInset = 0
            // Hidden height below the visible frame: a 1000 px view whose visible frame ends at
            // 600 gets 400. A frame reaching past the view counts as 0, and an unmeasured view or
            // an empty frame leaves it at 0.
            if (view.height > 0 && !rect.isEmpty) {
                frameBottomInset = view.height - rect.bottom
                if (frameBottomInset < 0) {
                    frameBottomInset = 0
                }
            }
            val viewHeight = view.height
            val hasInsets = rootWindowInsets != null
            var result = 0
            // With insets, padding applies only while the IME is reported visible. Without insets,
            // the frame measure alone decides.
            if (!hasInsets || imeVisible) {
                // Without insets, only treat a large hidden area as a keyboard.
                val keyboardLikely = viewHeight > 0 && frameBottomInset > viewHeight / 5
                // Without insets, 400 px hidden of 1000 is over the 200 px fifth, so 400 px is
                // used, while 150 px hidden stays 0. With insets, an IME of 500 and system bars of
                // 80 give 420 px. A negative difference leaves 0.
                if (hasInsets || keyboardLikely) {
                    val value = max(imeBottom, frameBottomInset).coerceAtLeast(0) - systemBarsBottom.coerceAtLeast(0)
                    if (value >= 0) {
                        result = value
                    }
                }
            }
            // Written on every pass, so a hidden keyboard drops the padding back to 0.
            imeBottomPx.intValue = result
        }

        val listener = ViewTreeObserver.OnGlobalLayoutListener { updateInsets() }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Computed once right away, so a keyboard that is already open is counted without waiting
        // for the next layout.
        updateInsets()
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
    // Pixels become dp through the current density; 0 or less returns 0 dp.
    return if (imeBottomPx.intValue <= 0) 0.dp else with(density) { imeBottomPx.intValue.toDp() }
}

/**
 * Draws the config's background as a box matching the parent's size, so it takes the panel's size
 * without changing how the panel is measured. A ColorBackground fills that box with its colour in
 * a rectangle, which the caller clips to the panel shape.
 */
@Composable
private fun BoxScope.DialogBackgroundContent(config: BaseDialogConfig) {
    when (val background = config.background) {
        is DialogBackground.ColorBackground -> {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(background.color, RectangleShape),
            )
        }
    }
}

/**
 * Shows the loading panel in its own window with back press and outside touches off and an empty
 * dismiss callback, so the user can't close it. It goes away only when the caller stops composing
 * it.
 */
@Composable
internal fun CoreBlockingLoadingDialog(message: String, accentColor: Color = Color(0xFFFF5C00)) {
    AutoSizeDialog(
        onDismissRequest = {},
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        CoreBlockingLoadingDialogContent(message = message, accentColor = accentColor)
    }
}

/**
 * Full-width white panel for the loading row; taps on it are consumed.
 */
@Composable
internal fun CoreBlockingLoadingDialogContent(message: String, accentColor: Color) {
    Surface(
        modifier = Modifier
            .fillMaxWidth(1f)
            .consumeDialogContentClicks(),
        shape = RoundedCornerShape(sdp(18)),
        color = Color.White,
    ) {
        CoreBlockingLoadingDialogBody(message, accentColor)
    }
}

@Composable
private fun CoreBlockingLoadingDialogBody(
    message: String,
    indicatorColor: Color
) {
    // Spinner and message sit side by side, centred vertically, with the accent colour applied to
    // the spinner only.
    Row(
        modifier = Modifier.padding(horizontal = sdp(36), vertical = sdp(30)),
        horizontalArrangement = Arrangement.spacedBy(sdp(22)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(sdp(42)),
            color = indicatorColor,
            strokeWidth = sdp(4)
        )
        Text(
            text = message,
            color = Color(0xFF344054),
            fontSize = ssp(20),
            fontWeight = FontWeight.Medium
        )
    }
}

// The JVM name is the one its Java restart lambda calls.
@JvmName("SelfPayOrderScanActionButton_DTcfvLk")
@Composable
internal fun SelfPayOrderScanActionButton(
    text: String,
    background: Color,
    textColor: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Pill-shaped button at least 72 sdp tall. Clickable comes before the padding, so the padded
    // area takes taps too, and the default indication shows the press.
    Box(
        modifier = modifier
            .heightIn(min = sdp(72))
            .background(background, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(10), vertical = sdp(12)),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontSizeSp = ssp(24),
        )
    }
}

/**
 * Permission prompt in a BaseDialog 620 wide with 24 corners on the theme's surface colour. The
 * other settings come from BaseDialogConfig's defaults.
 */
@Composable
internal fun CorePermissionPromptDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            widthDp = 620f,
            cornerRadiusDp = 24f,
            background = DialogBackground.ColorBackground(MaterialTheme.colorScheme.surface),
        ),
    ) {
        CorePermissionPromptDialogBody(
            title = title,
            message = message,
            confirmText = confirmText,
            dismissText = dismissText,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Button for one CoreDialogAction. The primary flag picks the container and text colours, and a
 * click passes the action itself back through onAction, so the caller decides what to run.
 */
@Composable
internal fun CoreActionDialogButton(
    action: CoreDialogAction,
    modifier: Modifier = Modifier,
    onAction: (CoreDialogAction) -> Unit,
) {
    Button(
        onClick = { onAction(action) },
        modifier = modifier
            .heightIn(min = sdpAtLeast(48f, 72)),
        shape = CoreButtonTokens.PillShape,
        contentPadding = PaddingValues(horizontal = sdp(24f), vertical = sdp(8f)),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (action.primary) Color(CoreButtonTokens.PrimaryContainer.toULong()) else Color(0xFFF3F4F6),
            contentColor = if (action.primary) Color.White else Color(0xFF4D5360),
        ),
    ) {
        CoreActionButtonText(
            text = action.text,
            color = if (action.primary) Color.White else Color(0xFF4D5360),
            fontSizeSp = ssp(24),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Confirmation in a CoreFormDialog 620 wide with back press off. CoreFormDialog enables its
 * outside tap from the same flag, so only the two buttons close it.
 */
@Composable
internal fun CoreMasterRiskDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    animateEnter: Boolean = false,
) {
    CoreFormDialog(
        onDismissRequest = onDismiss,
        widthDp = 620f,
        dismissOnBackPress = false,
    ) {
        SettingScreenBody(
            message = message,
            animateEnter = animateEnter,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

/**
 * Renders an action dialog state in a BaseDialog 760 wide with 16 corners on white. The body is
 * always marked dismissible, and its dismiss path calls onCancel.
 */
@Composable
internal fun CoreActionDialogContent(
    state: CoreActionDialogUiState,
    animateEnter: Boolean,
    onCancel: () -> Unit,
    onAction: (CoreDialogAction) -> Unit,
) {
    BaseDialog(
        onDismiss = onCancel,
        config = BaseDialogConfig(
            animateEnter = animateEnter,
            widthDp = 760f,
            cornerRadiusDp = 16f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        CoreActionDialogContentBody(
            state = state,
            dismissible = true,
            onDismiss = onCancel,
            onAction = onAction,
        )
    }
}

/**
 * Minimal alert: a 480-wide content scope holding a full-size tap area that calls
 * onDismissRequest, with a white centred panel that consumes its own taps. Title and text are
 * skipped when null, and the confirm button always comes last.
 */
@Composable
internal fun CoreAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    CoreDialogContentScope(widthDp = 480f, modifier = modifier) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismissRequest,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier.consumeDialogContentClicks(),
                shape = RoundedCornerShape(sdp(24)),
                color = Color.White,
            ) {
                Column(
                    modifier = Modifier.padding(sdp(24)),
                    verticalArrangement = Arrangement.spacedBy(sdp(16)),
                ) {
                    title?.invoke()
                    text?.invoke()
                    confirmButton()
                }
            }
        }
    }
}

// The JVM name is the one its Java restart lambda calls.
@JvmName("CoreDialogCheckboxIndicator_wBJOh4Y")
@Composable
internal fun CoreDialogCheckboxIndicator(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    checkedColor: Color = Color(0xFFFF5C00),
    uncheckedColor: Color = Color(0xFFD1D5DC),
) {
    // With no callback, the box only displays the state and takes no taps. Otherwise toggleable
    // reports the inverted value with the checkbox role.
    val toggleModifier = if (onCheckedChange == null) {
        Modifier
    } else {
        Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Checkbox,
            onValueChange = onCheckedChange,
        )
    }
    val shape = RoundedCornerShape(sdp(5))
    // When checked, the fill and border take the checked colour and a white check shows. When
    // unchecked, the fill stays clear and the border uses the unchecked colour.
    Box(
        modifier = modifier
            .size(sdp(28))
            .then(toggleModifier)
            .background(if (checked) checkedColor else Color.Transparent, shape)
            .border(sdp(2), if (checked) checkedColor else uncheckedColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(sdp(20)),
                tint = Color.White,
            )
        }
    }
}

/**
 * Close control whose touch box can be larger than the drawn circle. Press feedback is an alpha
 * drop to 0.72 rather than a ripple. The localised close label gives the icon-only button its
 * accessibility description.
 */
@Composable
internal fun CoreDialogCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = Color(0xFFF3F4F6),
    contentColor: Color = Color(0xFF667085),
    touchSizeDp: Float = 48f,
    visualSizeDp: Float = 48f,
    iconSizeDp: Float = 24f,
) {
    // The button holds its own interaction source so the pressed state can be read for the alpha
    // change.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val closeLabel = stringResource(R.string.core_base_close)
    Box(
        modifier = modifier
            .size(sdpAtLeast(touchSizeDp, 48f))
            .semantics { contentDescription = closeLabel }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the icon colour stays and only the container colour changes; the click
        // itself is turned off by enabled above.
        Surface(
            modifier = Modifier
                .size(sdp(visualSizeDp))
                .alpha(if (pressed) 0.72f else 1f),
            shape = CircleShape,
            color = if (enabled) containerColor else Color(0xFFF7F7F8),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.size(sdp(iconSizeDp)),
                    tint = contentColor,
                )
            }
        }
    }
}

/**
 * Fills the available space with a BoxWithConstraints and runs the scope lambda inside it. The
 * lambda receives the auto-size value and portrait flag read here, together with the width,
 * margin, fill and content arguments.
 */
@Composable
internal fun CoreDialogContentScope(
    widthDp: Float?,
    modifier: Modifier = Modifier,
    horizontalMarginDp: Float = 32f,
    fillMaxWidth: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The content fills the available space; inside it the auto-size scale is derived from the box
    // (widthDp is the content's minimum width, horizontalMarginDp its margin on each side, and
    // fillMaxWidth keeps the inherited scale).
    val autoSize = LocalComposeAutoSize.current
    val portraitWindow = isPortraitWindow()
    val scopeContent = CoreDialogContentScopeLambda0(autoSize, widthDp, horizontalMarginDp, fillMaxWidth, portraitWindow, content)
    BoxWithConstraints(modifier = modifier.then(Modifier.fillMaxSize())) {
        scopeContent(this)
    }
}

// The JVM name is the one its Java restart lambda calls.
@JvmName("CoreDialogHeader_9fe_gUA")
@Composable
internal fun CoreDialogHeader(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    closeEnabled: Boolean = true,
    showCloseButton: Boolean = true,
    minHeightDp: Float = 72f,
    topPaddingDp: Float = 4f,
    startPaddingDp: Float = 40f,
    endPaddingDp: Float = 8f,
    fontSizeSp: Int = 30,
    fontWeight: FontWeight = FontWeight.SemiBold,
    titleColor: Color = Color(0xFF19191C),
    dividerColor: Color = Color(0xFFE8E8ED),
) {
    // A header row, then a 1 sdp divider. The top padding comes before the minimum height, so the
    // 72 sdp minimum covers the row below that padding, with the start and end padding inside that
    // height.
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = sdp(topPaddingDp))
                .heightIn(min = sdp(minHeightDp))
                .padding(start = sdp(startPaddingDp), end = sdp(endPaddingDp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title all the width the close button leaves, wrapping there. Line
            // height is 1.3 times the font size, so the default 30 gives 39.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = titleColor,
                fontSize = ssp(fontSizeSp),
                fontWeight = fontWeight,
                lineHeight = ssp(fontSizeSp * 1.3f),
            )
            // A hidden close button leaves the title the whole row; closeEnabled false keeps the
            // button visible but inert.
            if (showCloseButton) {
                CoreDialogCloseButton(onClick = onDismiss, enabled = closeEnabled)
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(1))
                .background(dividerColor, RectangleShape),
        )
    }
}

/**
 * Round radio mark: a coloured ring, with a 14 sdp dot inside the 28 sdp ring when selected. With
 * no onClick it only displays. Otherwise it is selectable with the radio role and reports clicks,
 * leaving the selection to the caller.
 */
@JvmName("CoreDialogRadioIndicator_wBJOh4Y")
@Composable
internal fun CoreDialogRadioIndicator(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selectedColor: Color = Color(0xFFFF5C00),
    unselectedColor: Color = Color(0xFFD1D5DC),
) {
    val selectModifier = if (onClick == null) {
        Modifier
    } else {
        Modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onClick,
        )
    }
    Box(
        modifier = modifier
            .size(sdp(28))
            .then(selectModifier)
            .border(sdp(2), if (selected) selectedColor else unselectedColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Box(
                modifier = Modifier
                    .size(sdp(14))
                    .background(selectedColor, CircleShape),
            )
        }
    }
}

// The JVM name is the one its Java restart lambda calls.
@JvmName("CoreDialogScaffold_tVZ2J_g")
@Composable
internal fun CoreDialogScaffold(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    closeEnabled: Boolean = true,
    scrollable: Boolean = true,
    fillMaxHeight: Boolean,
    horizontalPaddingDp: Float = 40f,
    contentTopPaddingDp: Float = 24f,
    spacingDp: Float = 24f,
    footerTopPaddingDp: Float = 16f,
    footerBottomPaddingDp: Float = 24f,
    titleFontSizeSp: Int = 30,
    titleFontWeight: FontWeight = FontWeight.SemiBold,
    backgroundColor: Color = Color.White,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Header, content and optional footer sit in one column. With fillMaxHeight the column takes
    // the full height; otherwise it wraps its children.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (fillMaxHeight) Modifier.fillMaxHeight() else Modifier)
            .background(backgroundColor, RectangleShape),
    ) {
        CoreDialogHeader(
            title = title,
            onDismiss = onDismiss,
            closeEnabled = closeEnabled,
            startPaddingDp = horizontalPaddingDp,
            fontSizeSp = titleFontSizeSp,
            fontWeight = titleFontWeight,
        )
        // Scroll state is remembered only in the scrollable branch, so switching the flag off and
        // back on starts again at the top.
        val scrollModifier = if (scrollable) {
            Modifier.verticalScroll(rememberScrollState())
        } else {
            Modifier
        }
        // The fill argument follows fillMaxHeight. A full-height scaffold gives the content all
        // the space left after the header and footer, pinning the footer to the bottom. Otherwise
        // the content takes its own height up to that space, and scrolls past it when scrollable.
        // There is no bottom padding, because the footer's top padding sets the gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = fillMaxHeight)
                .then(scrollModifier)
                .padding(
                    start = sdp(horizontalPaddingDp),
                    top = sdp(contentTopPaddingDp),
                    end = sdp(horizontalPaddingDp),
                    bottom = sdp(0f),
                ),
            verticalArrangement = Arrangement.spacedBy(sdp(spacingDp)),
        ) {
            content()
        }
        // The footer sits below the scroll area, so it stays in view while the content scrolls,
        // and it has its own top and bottom padding.
        if (footer != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = sdp(horizontalPaddingDp),
                        top = sdp(footerTopPaddingDp),
                        end = sdp(horizontalPaddingDp),
                        bottom = sdp(footerBottomPaddingDp),
                    ),
            ) {
                footer()
            }
        }
    }
}

/**
 * Track-and-thumb switch: the whole 52 by 32 sdp track toggles with the switch role, and the thumb
 * moves by aligning to the end when checked. The 4 sdp padding leaves 24 sdp of height, exactly
 * the thumb's size, so the thumb travels 44 − 24 = 20 sdp.
 */
@JvmName("CoreDialogSwitch_vtnTUvE")
@Composable
internal fun CoreDialogSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    checkedTrackColor: Color = Color(0xFF33B76B),
    uncheckedTrackColor: Color = Color(0xFFDFDFDF),
    thumbColor: Color = Color.White,
) {
    Box(
        modifier = modifier
            .size(sdp(52), sdp(32))
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .background(if (checked) checkedTrackColor else uncheckedTrackColor, CircleShape)
            .padding(sdp(4)),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .size(sdp(24))
                .background(thumbColor, CircleShape),
        )
    }
}

/**
 * Row that gives the caller's content all the width left of the optional close button, which calls
 * onDismiss. closeEnabled false keeps the button visible but inert.
 */
@Composable
internal fun CoreDialogTitleRow(
    onDismiss: () -> Unit,
    closeEnabled: Boolean = true,
    showCloseButton: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            content()
        }
        if (showCloseButton) {
            CoreDialogCloseButton(onClick = onDismiss, enabled = closeEnabled)
        }
    }
}

/**
 * Form panel in its own window: portrait windows use the full width, others the scaled widthDp,
 * centred on a full-size tap area. That tap area is enabled by dismissOnBackPress, so one flag
 * controls both back press and outside taps here. The panel consumes its own taps.
 */
@Composable
internal fun CoreFormDialog(
    onDismissRequest: () -> Unit,
    widthDp: Float,
    dismissOnBackPress: Boolean = true,
    content: @Composable () -> Unit,
) {
    val isPortrait = isPortraitWindow()
    AutoSizeDialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = dismissOnBackPress,
                    onClick = onDismissRequest,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .then(if (isPortrait) Modifier.fillMaxWidth() else Modifier.width(sdp(widthDp)))
                    .consumeDialogContentClicks(),
            ) {
                content()
            }
        }
    }
}

/**
 * Scan confirmation in a BaseDialog 760 wide with 18 corners on white, its own scrim colour and
 * the fade-in on. The body's close and cancel actions call onDismiss.
 */
@Composable
internal fun CoreSelfPayOrderScanDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            scrimColor = Color(0x66221D1F),
            animateEnter = true,
            widthDp = 760f,
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        CoreSelfPayOrderScanDialogBody(
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

/**
 * Outlined text field colours for dialog forms. The focused state changes the container, border,
 * cursor and label colours, and the disabled state reuses the unfocused container and border.
 */
@Composable
internal fun colors(): TextFieldColors {
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color(0xFF19191C),
        unfocusedTextColor = Color(0xFF19191C),
        focusedContainerColor = Color(0xFFFFF5EC),
        unfocusedContainerColor = Color(0xFFF5F6F8),
        disabledContainerColor = Color(0xFFF5F6F8),
        cursorColor = Color(0xFFFF6A00),
        focusedBorderColor = Color(0xFFFF6A00),
        unfocusedBorderColor = Color(0xFFE8EAEE),
        disabledBorderColor = Color(0xFFE8EAEE),
        focusedLabelColor = Color(0xFFFF6A00),
        unfocusedLabelColor = Color(0xFF667085),
    )
}

/**
 * Swallows taps with a no-op click and no indication, so a tap area behind the panel doesn't see
 * them. composed gives each use its own remembered interaction source.
 */
internal fun Modifier.consumeDialogContentClicks(): Modifier = this.composed {
    Modifier.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = {},
    )
}

/**
 * Permission prompt: the title row with its close action, the centred message, then cancel and
 * confirm sharing the row width equally.
 */
@Composable
private fun CorePermissionPromptDialogBody(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Title row, centred message and button row, 24 sdp apart inside 36 sdp of padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(36)),
        verticalArrangement = Arrangement.spacedBy(sdp(24)),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title row gets onDismiss, so its close action runs the same callback as the cancel
        // button.
        CoreDialogTitleRow(onDismiss = onDismiss, closeEnabled = false, showCloseButton = false) {
            Text(text = title, fontSize = ssp(30), fontWeight = FontWeight.SemiBold)
        }
        // The message spans the full width, so the centred alignment applies across the panel
        // rather than within the text's own width.
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = ssp(20),
            lineHeight = ssp(30),
            textAlign = TextAlign.Center,
        )
        // Weight 1 with fill gives each button half the row; both are at least 60 sdp tall.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(sdp(14)),
            verticalAlignment = Alignment.Top,
        ) {
            // The row's intrinsic minimum height plus fillMaxHeight on each button keeps both
            // buttons at the taller one's height when a label wraps.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = sdp(60)),
            ) {
                CoreActionButtonText(text = dismissText, fontSize = ssp(24))
            }
            Button(
                onClick = onConfirm,
                modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = sdp(60)),
            ) {
                CoreActionButtonText(text = confirmText, fontSize = ssp(24))
            }
        }
    }
}

/**
 * Master risk: the message, then cancel and confirm in one row.
 */
@Composable
private fun SettingScreenBody(
    message: String,
    animateEnter: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(36)),
        verticalArrangement = Arrangement.spacedBy(sdp(24)),
    ) {
        // Centred message spanning the width, 24 sp on a 34 sp line height.
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF19191C),
            fontSize = ssp(24),
            lineHeight = ssp(34),
            textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        ) {
            // Each callback is wrapped in a Runnable inside a CoreDialogAction, and the onAction
            // lambda runs that Runnable, so a tap reaches onDismiss or onConfirm. The two weight-1
            // buttons split the row after the 16 sdp gap.
            CoreActionDialogButton(
                CoreDialogAction(stringResource(R.string.core_common_cancel), Runnable(onDismiss), 4),
                Modifier.weight(1f),
            ) { it.onClick.run() }
            CoreActionDialogButton(
                CoreDialogAction(stringResource(R.string.core_common_confirm), Runnable(onConfirm), 0),
                Modifier.weight(1f),
            ) { it.onClick.run() }
        }
    }
}

/**
 * Self-pay order scan: the scaffold titled for the scan, its close action cancelling, and the
 * cancel and confirm buttons sharing the row.
 */
@Composable
private fun CoreSelfPayOrderScanDialogBody(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // fillMaxHeight false lets the scaffold wrap its content instead of stretching to the panel,
    // with 28 sdp between content items and the buttons in the footer.
    CoreDialogScaffold(
        title = stringResource(R.string.core_self_pay_order_scan_title),
        onDismiss = onDismiss,
        fillMaxHeight = false,
        spacingDp = 28f,
        footer = {
            // Buttons are spaced 16 sdp apart and split the row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                verticalAlignment = Alignment.Top,
            ) {
                // Positional arguments follow the parameter order: text, background, text colour,
                // modifier, then the click callback. Cancel comes first, so it sits at the start
                // of the row.
                SelfPayOrderScanActionButton(
                    stringResource(R.string.core_common_cancel),
                    Color(0xFFEDEDED),
                    Color(0xFF5B5F66),
                    Modifier.weight(1f),
                    onDismiss,
                )
                SelfPayOrderScanActionButton(
                    stringResource(R.string.core_common_confirm),
                    Color(0xFFFF5C00),
                    Color.White,
                    Modifier.weight(1f),
                    onConfirm,
                )
            }
        },
    ) {
    }
}
