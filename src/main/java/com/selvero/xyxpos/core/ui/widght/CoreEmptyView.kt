/*
 * Shared Compose widgets: an empty-state placeholder, a full-area spinner, styled dropdown menus,
 * a dropdown selector that sizes itself from its labels, auto-shrinking text, scanner-aware text
 * fields and a four-box IPv4 entry row. Every managed text field sends its edits through
 * normalizeManagedTextInput. Each also attaches managedScannerInputFocus, which registers the
 * focused, enabled field with CoreScannerInputManager only while the lifecycle is RESUMED, and
 * trims the value when focus leaves. The String-based fields keep a local TextFieldValue draft so
 * that cursor and selection survive recomposition. CoreAutoSizeText estimates a lower font bound,
 * then drops one sp per overflowing layout pass before allowing extra lines.
 */
package com.selvero.xyxpos.core.ui.widght

import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import android.graphics.Paint
import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 通用无数据空态：居中展示图片、标题和描述文案。
 *
 * 标题、描述和图片尺寸为空时使用默认文案与尺寸。
 */
@Composable
internal fun CoreEmptyView(
    modifier: Modifier,
    title: String?,
    description: String? = null,
    imageRes: Int = R.drawable.ic_core_empty_view,
    imageSize: Dp? = null,
    textColor: Color = Color(0xFF222831),
    secondaryTextColor: Color = Color(0xFF8A93A3),
) {
    // A null title falls back to a string resource. The resolved title also serves as the image's
    // content description, so screen readers announce the same text that is shown.
    val resolvedTitle = title ?: stringResource(R.string.core_base_no_data)
    val resolvedDescription =
        description ?: stringResource(R.string.core_base_there_is_currently_no_content_to_display)
    // A null imageSize uses the adaptive 160.sdp() default. Passing an explicit Dp bypasses sdp
    // scaling entirely.
    val resolvedImageSize = imageSize ?: 160.sdp()
    val titleFontSize = 24.ssp()
    val descriptionFontSize = 20.ssp()
    // The padding is applied inside fillMaxSize, so the centered column is laid out within the
    // padded area rather than the raw bounds.
    val contentPadding = PaddingValues(horizontal = 24.sdp(), vertical = 16.sdp())
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(contentPadding),
    ) {
        // Alignment.Center inside the box centers the whole image-title-description stack both
        // vertically and horizontally.
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(id = imageRes),
                contentDescription = resolvedTitle,
                modifier = Modifier.size(resolvedImageSize),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(text = resolvedTitle, color = textColor, fontSize = titleFontSize, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(10.dp))
            // Only the description is center-aligned, because it may wrap onto several lines. The
            // title is a single bold line centered by the column.
            Text(
                text = resolvedDescription,
                color = secondaryTextColor,
                fontSize = descriptionFontSize,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * 铺满区域并居中显示的加载指示器。
 */
@Composable
@JvmName("CoreContentLoadingView_RIQooxk")
internal fun CoreContentLoadingView(
    modifier: Modifier,
    segmentColorHex: Color = Color(0xFFFF5C00),
    baseColorHex: Color,
) {
    // The box fills the given area and paints baseColorHex behind it, so the loading view covers
    // any content underneath. The spinner sits in the middle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(baseColorHex),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(42.sdp()),
            color = segmentColorHex,
        )
    }
}

/**
 * Wraps the Material3 DropdownMenu with this module's fixed shape, container color, border and a 6
 * sdp shadow. Tonal elevation is set to zero, so the container color is not tinted by elevation.
 * Callers control only visibility, dismissal, scrolling and content.
 */
@Composable
internal fun CoreDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        scrollState = scrollState,
        shape = RoundedCornerShape(10.sdp()),
        containerColor = Color(CoreDropdownMenuDefaults.ContainerColor.toULong()),
        tonalElevation = 0.sdp(),
        shadowElevation = 6.sdp(),
        border = BorderStroke(1.sdp(), Color(CoreDropdownMenuDefaults.BorderColor.toULong())),
        content = content,
    )
}

/**
 * A menu row that switches text color and background according to selected. It is meant to be
 * placed inside CoreDropdownMenu, and the caller supplies the label composable.
 */
@Composable
internal fun CoreDropdownMenuItem(
    content: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean,
    enabled: Boolean = true,
) {
    // Selected rows use BrandOrange text; other rows use the body color. Disabled rows always take
    // DisabledTextColor, whatever the selected state.
    val contentColor = if (selected) BrandOrange else Color(CoreDropdownMenuDefaults.BodyTextColor.toULong())
    val colors = MenuDefaults.itemColors(
        textColor = contentColor,
        disabledTextColor = Color(CoreDropdownMenuDefaults.DisabledTextColor.toULong()),
    )
    // The modifier order matters here. Padding comes first, so clip and background act on the
    // inset area. The selected highlight therefore appears as a rounded pill with a margin, not as
    // a full-width band.
    DropdownMenuItem(
        text = content,
        onClick = onClick,
        enabled = enabled,
        colors = colors,
        modifier = modifier
            .padding(horizontal = 8.sdp(), vertical = 2.sdp())
            .clip(RoundedCornerShape(6.sdp()))
            .background(
                color = if (selected) {
                    Color(CoreDropdownMenuDefaults.SelectedBackground.toULong())
                } else {
                    Color.Transparent
                },
            ),
        contentPadding = PaddingValues(horizontal = 16.sdp(), vertical = 8.sdp()),
    )
}

/**
 * 基于原生 DropdownMenu 的轻量选择控件。
 *
 * 尺寸与字号参数为空时按窗口方向使用自适应默认值；触发按钮宽度至少能容纳最长的文案。
 */
@Composable
internal fun <T : Any> CoreDropdownSelector(
    items: List<T>,
    expanded: Boolean,
    fallbackLabel: String,
    itemKey: (T) -> Any?,
    itemLabel: (T) -> String,
    onToggleExpanded: () -> Unit,
    onDismissRequest: () -> Unit,
    onItemClick: (T) -> Unit,
    modifier: Modifier = Modifier,
    buttonWidth: Dp? = null,
    buttonHeight: Dp? = null,
    horizontalPadding: Dp? = null,
    triggerTextSize: TextUnit? = null,
    menuTextSize: TextUnit? = null,
    itemEnabled: ((T) -> Boolean)? = null,
    isItemHighlighted: (T) -> Boolean = { false },
    menuMinWidth: Dp? = null,
    triggerTextStyle: TextStyle? = null,
) {
    // An explicit buttonWidth acts only as a minimum. triggerWidth below can still grow beyond it
    // when the measured labels need more room.
    val resolvedButtonWidth = buttonWidth ?: 150.sdp()
    val portraitWindow = isPortraitWindow()
    // In a portrait window the height is 60 scaled by the auto-size factor, floored at 44 dp. For
    // example, a scaleFactor of 0.6 gives 36, which is raised to 44 dp. Landscape windows use
    // 60.sdp(), and an explicit buttonHeight always wins.
    val triggerHeight = when {
        buttonHeight != null -> buttonHeight
        portraitWindow -> (60f * currentComposeAutoSize().scaleFactor).coerceAtLeast(44f).dp
        else -> 60.sdp()
    }
    val contentPadding = horizontalPadding ?: 20.sdp()
    val triggerTextFontSize = triggerTextSize ?: if (portraitWindow) {
        currentComposeAutoSize().spAtLeast(24f, 12f)
    } else {
        24.ssp()
    }
    val menuItemFontSize = menuTextSize ?: 22.ssp()
    // The trigger shows the label of the first item whose key is null. This lookup is re-evaluated
    // only when the items list changes.
    val selectedValue = remember(items) {
        items.firstOrNull { itemKey(it) == null }
    }
    val selectedText = selectedValue?.let(itemLabel).orEmpty()
    // When that label is blank or no such item exists, the trigger shows fallbackLabel.
    val fallbackText = selectedText.ifBlank { fallbackLabel }
    val density = LocalDensity.current
    val scrollbarReserveWidth = 34.sdp()
    // Label widths are measured with an Android Paint set to the trigger font size converted to
    // pixels, and the widest is converted back to Dp. With menuMinWidth unset, every item label
    // (blank ones replaced by fallbackLabel) plus the trigger text is measured. With menuMinWidth
    // set, only the trigger text is measured, because the menu width then comes from menuMinWidth.
    val measuredMenuContentWidth =
        remember(items, itemLabel, fallbackLabel, fallbackText, density, triggerTextFontSize, menuMinWidth) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = with(density) { triggerTextFontSize.toPx() }
            }
            val candidateTexts = if (menuMinWidth == null) {
                items.map { itemLabel(it).ifBlank { fallbackLabel } } + fallbackText
            } else {
                listOf(fallbackText)
            }
            with(density) { candidateTexts.maxOf { textPaint.measureText(it) }.toDp() }
        }
    // The preferred width is the padding on both sides, plus the widest text, plus a 34 sdp
    // reserve. For example, 20 + 20 + 120 + 34 = 194 sdp, which beats the 150 sdp default.
    val preferredButtonWidth = contentPadding * 2 + measuredMenuContentWidth + scrollbarReserveWidth
    val triggerWidth = maxOf(resolvedButtonWidth, preferredButtonWidth)
    // The menu is never narrower than the trigger. It widens only when menuMinWidth exceeds
    // triggerWidth.
    val resolvedMenuWidth = maxOf(triggerWidth, menuMinWidth ?: triggerWidth)
    // The text color comes from triggerTextStyle only when that style specifies a color; otherwise
    // a fixed dark gray is used. The same color tints the arrow icon and unhighlighted menu items.
    val textColor = triggerTextStyle?.color?.takeIf { it != Color.Unspecified } ?: Color(0xFF35353D)
    val fontWeight = triggerTextStyle?.fontWeight ?: FontWeight.Normal

    Box(
        modifier = modifier.width(triggerWidth),
        contentAlignment = Alignment.TopStart,
    ) {
        // The clip comes before background and border, so the pill shape bounds both the fill and
        // the click ripple. Padding is applied last, so it insets only the label and arrow.
        Row(
            modifier = Modifier
                .width(triggerWidth)
                .height(triggerHeight)
                .clip(RoundedCornerShape(40.sdp()))
                .background(color = Color.White.copy(alpha = 0.98f))
                .border(width = 1.sdp(), color = Color(0xFFE4E4E4), shape = RoundedCornerShape(40.sdp()))
                .clickable(onClick = onToggleExpanded)
                .padding(horizontal = contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The explicit color, fontSize and fontWeight arguments override the same properties
            // from the passed style. Line height is 1.3 times the font size so taller glyphs are
            // not clipped.
            Text(
                text = fallbackText,
                color = textColor,
                fontSize = triggerTextFontSize,
                fontWeight = fontWeight,
                lineHeight = triggerTextFontSize * 1.3f,
                style = triggerTextStyle ?: LocalTextStyle.current,
            )
            Spacer(modifier = Modifier.width(8.sdp()))
            Icon(
                imageVector = if (expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .width(24.sdp())
                    .height(24.sdp()),
                tint = textColor,
            )
        }

        // The x offset is triggerWidth minus resolvedMenuWidth, which is zero or negative. For
        // example, a 200 dp trigger with a 260 dp menu shifts the menu 60 dp left, so the right
        // edges line up.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = Modifier.width(resolvedMenuWidth),
            offset = DpOffset(x = triggerWidth - resolvedMenuWidth, y = 0.dp),
            shape = RoundedCornerShape(18.sdp()),
            containerColor = Color.White,
            tonalElevation = 0.sdp(),
            border = BorderStroke(1.sdp(), Color(0xFFE4E4E4)),
        ) {
            // key(itemKey(item)) ties each row's composition to its item key rather than to its
            // position, so reordering items moves rows instead of recomposing them in place.
            items.forEach { item ->
                key(itemKey(item)) {
                    // Highlighting only recolors the text to BrandOrange. Which item is
                    // highlighted is decided entirely by the caller's predicate, independent of
                    // the trigger's selected value.
                    val highlighted = isItemHighlighted(item)
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = itemLabel(item),
                                color = if (highlighted) BrandOrange else textColor,
                                fontSize = menuItemFontSize,
                                style = triggerTextStyle ?: LocalTextStyle.current,
                            )
                        },
                        onClick = { onItemClick(item) },
                        modifier = Modifier.width(resolvedMenuWidth),
                        enabled = itemEnabled?.invoke(item) ?: true,
                    )
                }
            }
        }
    }
}

/**
 * 按给定字号上限与文本长度估算字号，并在文本溢出时逐步缩小。
 */
@Composable
fun CoreAutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
    fontSize: TextUnit,
    minFontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = 1,
    expandedMaxLines: Int = maxLines,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    style: TextStyle = TextStyle.Default,
    role: CoreAutoSizeTextRole = CoreAutoSizeTextRole.BODY,
) {
    // Plain strings are wrapped once per distinct text, and the private AnnotatedString overload
    // below does all the sizing.
    val annotatedText = remember(text) { AnnotatedString(text) }
    CoreAutoSizeText(
        text = annotatedText,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        minFontSize = minFontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = maxLines,
        expandedMaxLines = expandedMaxLines,
        overflow = overflow,
        style = style,
        role = role,
    )
}

/**
 * For example, previous "AB" and proposed "AB123 " differ by 4 characters, so the input counts as
 * bulk and yields "AB123". Typing a single trailing space gives "AB " with a delta of 1, so only
 * leading whitespace is removed and the space stays. Deletions have a negative delta and are also
 * only trimStart'ed.
 */
@VisibleForTesting
internal fun normalizeManagedTextInput(previous: String, proposed: String): String {
    val inputLengthDelta = proposed.length - previous.length
    // 一次新增多于一个字符视为扫码枪整段输入，首尾空白都去掉
    val isBulkScannerInput = inputLengthDelta > 1
    return if (isBulkScannerInput) proposed.trim() else proposed.trimStart()
}

/**
 * BasicTextField 的托管输入包装。
 *
 * enabled 为 true 且输入框获得焦点时，会向 CoreScannerInputManager 登记为文本输入方。
 */
@Composable
fun CoreManagedBasicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean,
    textStyle: TextStyle,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onTextChange: (String) -> Unit = {},
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField -> innerTextField() },
) {
    // The draft keeps the user's cursor and selection between recompositions. Once the caller's
    // value diverges from the draft text, the external value wins and the cursor moves to the end.
    val (textFieldValue, updateTextField) = rememberManagedTextFieldValue(value)
    // When focus leaves, the current value is trimmed on both ends. onValueChange is called only
    // if trimming changed something, so unchanged fields cause no extra update.
    val managedModifier = modifier.managedScannerInputFocus(
        scannerInputEnabled = enabled,
        onDropScannerInput = {
            val trimmed = value.trim()
            if (trimmed != value) onValueChange(trimmed)
        },
    )

    // The callback is remembered against the current draft. As a result, previous always refers to
    // the text displayed before this edit when the scanner-bulk delta is computed.
    val decoratedOnValueChange =
        remember(onTextChange, textFieldValue, updateTextField, onValueChange) {
            { nextValueText: TextFieldValue ->
                val nextText = normalizeManagedTextInput(
                    previous = textFieldValue.text,
                    proposed = nextValueText.text,
                )
                // The raw edit, including its selection and composition, is stored as the draft.
                // Only the normalized text is reported. If normalization trimmed anything, the
                // caller's value then differs from the draft and rememberManagedTextFieldValue
                // resets to the caller's text.
                updateTextField(nextValueText)
                onValueChange(nextText)
                onTextChange(nextText)
            }
        }
    BasicTextField(
        value = textFieldValue,
        onValueChange = decoratedOnValueChange,
        modifier = managedModifier,
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        decorationBox = decorationBox,
    )
}

/**
 * 直接使用 TextFieldValue 的 BasicTextField 托管包装。
 */
@Composable
fun CoreManagedBasicTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    singleLine: Boolean,
    textStyle: TextStyle,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onTextChange: (String) -> Unit = {},
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit,
) {
    // This overload keeps no draft; the caller owns the full TextFieldValue. The focus-loss trim
    // preserves the caller's selection and changes only the text.
    val managedModifier = modifier.managedScannerInputFocus(
        scannerInputEnabled = enabled,
        onDropScannerInput = {
            val trimmed = value.text.trim()
            if (trimmed != value.text) onValueChange(value.copy(text = trimmed))
        },
    )
    BasicTextField(
        value = value,
        onValueChange = { nextValue ->
            val nextText = normalizeManagedTextInput(
                previous = value.text,
                proposed = nextValue.text,
            )
            onValueChange(nextValue.copy(text = nextText))
            onTextChange(nextText)
        },
        modifier = managedModifier,
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        decorationBox = decorationBox,
    )
}

/**
 * 带标题的 OutlinedTextField 托管包装。
 */
@Composable
fun CoreManagedOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    height: Float = 88f,
    enabled: Boolean = true,
    singleLine: Boolean,
    textStyle: TextStyle,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors? = null,
) {
    // This shares the draft-and-normalize flow of the String CoreManagedBasicTextField, except
    // that there is no onTextChange hook.
    val (textFieldValue, updateTextField) = rememberManagedTextFieldValue(value)
    val textFieldHeight = height.sdp()
    // heightIn is applied before the caller's modifier, so the height.sdp() minimum stays in force
    // even if the caller adds its own size constraints.
    val managedModifier = Modifier.heightIn(min = textFieldHeight).then(modifier).managedScannerInputFocus(
        scannerInputEnabled = enabled,
        onDropScannerInput = {
            val trimmed = value.trim()
            if (trimmed != value) onValueChange(trimmed)
        },
    )
    // Passing colors replaces every default below, not just the ones the caller cares about.
    val textFieldColors = colors ?: OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.Black,
        unfocusedTextColor = Color.Black,
        disabledTextColor = Color.Black,
        errorTextColor = Color.Black,
        focusedLabelColor = Color(0xFF6B7280),
        unfocusedLabelColor = Color(0xFF6B7280),
        disabledLabelColor = Color(0xFF9CA3AF),
        focusedPlaceholderColor = Color(0xFF6B7280),
        unfocusedPlaceholderColor = Color(0xFF6B7280),
        disabledPlaceholderColor = Color(0xFF9CA3AF),
    )
    val decoratedOnValueChange =
        remember(textFieldValue, updateTextField, onValueChange) {
            { nextValueText: TextFieldValue ->
                val nextText = normalizeManagedTextInput(
                    previous = textFieldValue.text,
                    proposed = nextValueText.text,
                )
                updateTextField(nextValueText)
                onValueChange(nextText)
            }
        }
    OutlinedTextField(
        value = textFieldValue,
        onValueChange = decoratedOnValueChange,
        label = label,
        placeholder = placeholder,
        visualTransformation = visualTransformation,
        modifier = managedModifier,
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        shape = shape,
        colors = textFieldColors,
    )
}

/**
 * An IPv4 entry row of four numeric boxes separated by dots. The boxes are kept in a local
 * segments list and reported to the caller as a single dot-joined string. Segments must be filled
 * left to right: a box becomes editable only after every box before it is non-blank, and focus
 * moves forward automatically.
 */
@Composable
internal fun IPAddressView(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Enter printer IP",
    enabled: Boolean = true,
) {
    // 1. 定义焦点请求和键盘控制器、焦点管理器
    val focusRequesters = remember { List(4) { FocusRequester() } }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Each segment holds its own TextFieldValue so that every box has its own cursor. The combined
    // string is rebuilt from these segments on every edit.
    val segments = remember {
        List(4) {
            TextFieldValue(text = "", selection = TextRange.Zero)
        }.toMutableStateList()
    }

    // 2. 当前选中的段（默认为空）与待获取焦点的段
    val selectedSegment = remember { mutableIntStateOf(-1) }
    var focusedInputIndex by remember { mutableStateOf<Int?>(null) }

    // 3. 监听外部 value 变化，更新内部片段状态
    CoreLaunchedEffect(value) {
        // Splitting handles partial input. For example, "192.168.1" gives three parts, so the
        // fourth box becomes empty, and any parts beyond four are ignored. Only boxes whose text
        // actually differs are replaced, which leaves the cursor of an unchanged box alone.
        val parts = value.split('.')
        for (index in 0 until 4) {
            val part = parts.getOrNull(index).orEmpty()
            if (segments[index].text != part) {
                segments[index] = TextFieldValue(text = part, selection = TextRange(part.length))
            }
        }
    }

    // 4. 焦点目标变化时请求对应片段的焦点
    CoreLaunchedEffect(focusedInputIndex) {
        // Focus requests are driven through this state, so the click handler, the onNext action
        // and the focus redirect all just assign an index.
        focusedInputIndex?.let {
            focusRequesters[it].requestFocus()
            focusedInputIndex = null
        }
    }

    // 5. 主布局：横向排列4个Box + 点号
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.sdp()),
        modifier = modifier
            .height(88f.sdp())
            .background(Color.White, RoundedCornerShape(14.sdp()))
            .border(
                width = 1.sdp(),
                color = Color(0xFFD1D5DB),
                shape = RoundedCornerShape(14.sdp())
            )
            .padding(vertical = 6.sdp(), horizontal = 10.sdp())
    ) {
        // 6. 循环4个片段（前3个带点号，最后一个不带）
        repeat(4) { index ->
            // 当前片段的输入状态
            val currentTextFieldValue = segments[index]
            val currentText = currentTextFieldValue.text
            // A box is locked while any earlier box is blank. For example, with "192", "" and ""
            // filled in, boxes 2 and 3 are locked. Locked boxes are disabled as text fields but
            // stay clickable on the surrounding Box.
            val segmentTexts = segments.map { it.text }
            // 前面还有空片段时，当前片段不可输入
            val locked = index > 0 && segmentTexts.take(index).any { it.isBlank() }

            // 选中片段高亮
            val boxBackground = if (selectedSegment.intValue == index) {
                Color(0xFFFFF3EB)
            } else {
                Color.White
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(72.sdp())
                    .background(boxBackground, RoundedCornerShape(10.sdp()))
                    .clickable(enabled = true) {
                        // Clicking a locked box redirects focus to the first blank box. Because
                        // locked means an earlier box is blank, indexOfFirst here never returns
                        // -1.
                        focusedInputIndex = if (locked) {
                            segments.indexOfFirst { it.text.isBlank() }
                        } else {
                            index
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The nested field has already normalized the text for scanner input.
                // sanitizeSegmentInput then reduces it to at most three digits no greater than
                // 255, and the cursor is forced to the end.
                CoreManagedBasicTextField(
                    value = currentTextFieldValue,
                    onValueChange = { nextValue ->
                        val result = sanitizeSegmentInput(nextValue.text)
                        segments[index] = TextFieldValue(
                            text = result.text,
                            selection = TextRange(result.text.length),
                        )
                        onValueChange(segments.joinToString(".") { it.text })
                        if (nextValue.text != currentText && (result.text.length == 3 || result.exceededMaxValue)) {
                            if (index < 3) {
                                focusedInputIndex = index + 1
                            } else {
                                keyboardController?.hide()
                                focusManager.clearFocus()
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequesters[index])
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) {
                                // A locked box that somehow gains focus passes it on to the first
                                // blank box. Only unlocked boxes get the highlight.
                                if (locked) {
                                    focusedInputIndex = segments.indexOfFirst { it.text.isBlank() }
                                } else {
                                    selectedSegment.intValue = index
                                }
                            } else if (selectedSegment.intValue == index) {
                                // The highlight is cleared only if it still belongs to this box.
                                // This way a focus loss here cannot erase the highlight that
                                // another box just claimed.
                                selectedSegment.intValue = -1
                            }
                        },
                    enabled = enabled && !locked,
                    singleLine = true,
                    textStyle = TextStyle(
                        color = Color(0xFF111827),
                        fontSize = 20.ssp(),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = if (index == 3) ImeAction.Done else ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        },
                        onNext = {
                            if (currentText.isNotBlank()) {
                                focusedInputIndex = index + 1
                            }
                        },
                    ),
                    decorationBox = { innerTextField ->
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            innerTextField()
                        }
                    },
                )
            }

            // 片段间添加点号（前3个片段后添加）
            if (index != 3) {
                Text(
                    text = ".",
                    color = Color(0xFF6B7280),
                    fontSize = 22.ssp(),
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * IPv4 格式验证：四段、每段 1~3 位数字且不超过 255，首段不能为 0。
 */
private fun isValidIpv4Address(value: String): Boolean {
    val segments = value.split('.')
    if (segments.size != 4) return false
    return segments.withIndex().all { (index, segment) ->
        if (segment.isEmpty() || segment.length >= 4) return@all false
        if (!segment.all { it in '0'..'9' }) return@all false
        val num = segment.toInt()
        num in 0..255 && !(index == 0 && num == 0)
    }
}

/**
 * Registers [inputOwner] as the active text input only while the field is focused, scanner input
 * is enabled for it and the page is RESUMED; otherwise it is unregistered.
 */
fun `managedScannerInputFocus$updateInputOwner`(
    inputOwner: Any,
    scannerInputEnabled: Boolean,
    lifecycle: Lifecycle,
    focused: MutableState<Boolean>,
) {
    val shouldActivate = focused.value &&
        scannerInputEnabled &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    CoreScannerInputManager.setTextInputActive(inputOwner, shouldActivate)
}

/**
 * Keeps CoreScannerInputManager told whether this field is the active text input. inputOwner is a
 * per-field identity token, so several fields can register and unregister independently. The field
 * is activated only when focused, enabled and RESUMED, and it is deactivated on pause, stop,
 * destroy or disposal. onDropScannerInput runs when focus leaves.
 */
@Composable
private fun Modifier.managedScannerInputFocus(
    scannerInputEnabled: Boolean,
    onDropScannerInput: () -> Unit = {},
): Modifier {
    val inputOwner = remember { Any() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Despite its name, this flag simply mirrors whether the field currently has focus. It is
    // updated on every focus event and reset to false on disposal.
    val firstFocusBeforeScannerReady = remember { mutableStateOf(false) }
    // The latest callback is read through rememberUpdatedState, so a focus-loss trim uses the
    // value from the most recent composition rather than the one captured when the modifier was
    // first built.
    val currentOnDropScannerInput by rememberUpdatedState(onDropScannerInput)

    // 仅在已获得焦点、允许扫码输入且页面处于 RESUMED 时登记为文本输入方
    val updateInputOwner = {
        `managedScannerInputFocus$updateInputOwner`(inputOwner, scannerInputEnabled, lifecycle, firstFocusBeforeScannerReady)
    }

    // The effect is re-keyed on scannerInputEnabled, so toggling enabled re-registers the observer
    // and deactivates the owner before the new state is applied.
    DisposableEffect(inputOwner, lifecycle, scannerInputEnabled) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // Resuming re-checks all three conditions rather than activating unconditionally,
                // so a field that was unfocused while paused stays inactive.
                Lifecycle.Event.ON_RESUME -> updateInputOwner()

                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                -> CoreScannerInputManager.setTextInputActive(inputOwner, false)

                else -> Unit
            }
        }
        lifecycle.addObserver(lifecycleObserver)
        // Disposal resets the focus flag, removes the observer and deactivates the owner, so a
        // field that leaves composition never stays registered as the text input.
        onDispose {
            firstFocusBeforeScannerReady.value = false
            lifecycle.removeObserver(lifecycleObserver)
            CoreScannerInputManager.setTextInputActive(inputOwner, false)
        }
    }

    return onFocusChanged { focusState ->
        val focusLost = firstFocusBeforeScannerReady.value && !focusState.isFocused
        firstFocusBeforeScannerReady.value = focusState.isFocused
        updateInputOwner()
        if (focusLost) currentOnDropScannerInput()
    }
}

/**
 * Returns the value to display together with a stable setter. The setter is created once, so it
 * can safely appear as a remember key without forcing the callback it feeds to be rebuilt.
 */
@Composable
private fun rememberManagedTextFieldValue(
    value: String,
): Pair<TextFieldValue, (TextFieldValue) -> Unit> {
    val latestDraft = remember { mutableStateOf(TextFieldValue(text = value, selection = TextRange(value.length))) }
    // 外部值与草稿不一致时以外部值为准，光标放到末尾。
    val rawTextFieldValue = if (latestDraft.value.text == value) {
        latestDraft.value
    } else {
        TextFieldValue(text = value, selection = TextRange(value.length))
    }
    val updateTextField = remember {
        { nextValue: TextFieldValue -> latestDraft.value = nextValue }
    }
    return rawTextFieldValue to updateTextField
}

/**
 * Keeps only digits, takes the first three, then appends them one by one while the running number
 * stays within 0 to 255. For example, "300" yields "30" with exceedUpperBound true, "2a5" yields
 * "25" and false, and "abc" yields "" and false. A leading zero is kept, so "05" stays "05".
 */
internal fun sanitizeSegmentInput(input: String): SegmentInputResult {
    val segmentRawText = input
        .filter(Char::isDigit)
        .take(3)
    return if (segmentRawText.isBlank()) {
        SegmentInputResult("", false)
    } else {
        val segmentNormalized = StringBuilder()
        var exceedUpperBound = false
        segmentRawText.forEach { digit ->
            val candidate = segmentNormalized.toString() + digit
            when (candidate.toIntOrNull()) {
                null -> Unit
                in 0..255 -> segmentNormalized.append(digit)
                else -> exceedUpperBound = true
            }
        }
        SegmentInputResult(segmentNormalized.toString(), exceedUpperBound)
    }
}

/**
 * Picks a starting size, estimates a minimum size from character widths, then searches downward
 * one sp per overflowing layout pass. When the size reaches that minimum and the text still
 * overflows, it switches to expandedMaxLines, if those allow more lines, and the search restarts
 * from the maximum size.
 */
@Composable
internal fun CoreAutoSizeText(
    text: AnnotatedString,
    modifier: Modifier,
    color: Color,
    fontSize: TextUnit,
    minFontSize: TextUnit,
    fontWeight: FontWeight?,
    textAlign: TextAlign?,
    maxLines: Int,
    expandedMaxLines: Int,
    overflow: TextOverflow,
    style: TextStyle,
    role: CoreAutoSizeTextRole,
) {
    // The priority is the explicit fontSize, then the style's fontSize, then the role's design
    // size scaled by the auto-size helper. Whichever wins, the maximum is floored at 8 sp.
    val resolvedFontSize = when {
        fontSize != TextUnit.Unspecified -> fontSize
        style.fontSize != TextUnit.Unspecified -> style.fontSize
        else -> LocalComposeAutoSize.current.spAtLeast(role.maximumDesignSp, 8f)
    }
    val maxFontSize = resolvedFontSize.value.coerceAtLeast(8f).sp
    val minFontSizeValue = if (minFontSize != TextUnit.Unspecified) minFontSize.value else null

    // 按字符宽度粗略估算文本长度，得出搜索的最小字号
    val resolvedMinFontSize = remember(text, maxFontSize, minFontSizeValue) {
        val plainText = text.text
        val maxSp = maxFontSize.value.coerceAtLeast(8f)
        var widthUnits = 0f
        var offset = 0
        while (offset < plainText.length) {
            val codePoint = plainText.codePointAt(offset)
            widthUnits += when {
                Character.isWhitespace(codePoint) -> 0.25f
                // 中日韩文字与全角字符按整字宽计算
                codePoint in 0x2E80 until 0xA000 ||
                    codePoint in 0xAC00 until 0xD7B0 ||
                    codePoint in 0xF900 until 0xFB00 ||
                    codePoint in 0xFE10 until 0xFE70 ||
                    codePoint in 0xFF01 until 0xFF61 ||
                    codePoint in 0xFFE0 until 0xFFE7 -> 1f
                Character.isDigit(codePoint) -> 0.62f
                Character.isLetter(codePoint) -> if (codePoint > 127) 0.8f else 0.55f
                else -> 0.65f
            }
            offset += Character.charCount(codePoint)
        }
        // Longer text gets a smaller ratio. Text of up to 4 units may shrink only to 75% of the
        // maximum size, while text over 24 units may shrink to 30%.
        val ratio = when {
            widthUnits <= 4f -> 0.75f
            widthUnits <= 8f -> 0.625f
            widthUnits <= 12f -> 0.55f
            widthUnits <= 18f -> 0.45f
            widthUnits <= 24f -> 0.375f
            else -> 0.3f
        }
        val estimatedSp = (maxSp * ratio).coerceAtLeast(8f)
        val preferredSp = minFontSizeValue?.takeIf { it.isFinite() }?.coerceIn(8f, maxSp) ?: maxSp
        minOf(estimatedSp, preferredSp).coerceIn(8f, maxSp).sp
    }

    // expandedMaxLines is never allowed to drop below maxLines, so expanding can only add lines.
    val expandedLines = if (expandedMaxLines < maxLines) maxLines else expandedMaxLines
    // The overflow flag is reset whenever the text, sizes, style or line limits change, so each
    // new input starts again at maxLines.
    val overflowed = remember(
        text, maxFontSize, resolvedMinFontSize, fontWeight, style, role, maxLines, expandedLines,
    ) {
        mutableStateOf(false)
    }
    val activeMaxLines = if (overflowed.value) expandedLines else maxLines

    // The search is re-keyed on activeMaxLines. When overflow expands the line count, the
    // candidate jumps back to the maximum size and shrinks again under the larger limit. Both
    // bounds are always specified here, so the null branch is not taken in practice.
    val searchState = remember(text, maxFontSize, resolvedMinFontSize, fontWeight, style, activeMaxLines) {
        mutableStateOf(
            if (maxFontSize != TextUnit.Unspecified && resolvedMinFontSize != TextUnit.Unspecified) {
                // The minimum is rounded up and the maximum rounded down to whole sp. The upper
                // bound is kept at or above the lower bound, so the search range is never empty.
                // For example, minimum 15.0 and maximum 24.0 give a range from 15 to 24, starting
                // at 24.
                val lowerSp = ceil(resolvedMinFontSize.value).toInt()
                val upperSp = floor(maxFontSize.value).toInt().coerceAtLeast(lowerSp)
                AutoSizeSearchState(lowerSp, upperSp, upperSp)
            } else {
                null
            }
        )
    }
    val currentFontSize = searchState.value?.let { it.candidateSp.sp } ?: maxFontSize

    // 按当前字号与最大字号的比例缩放带 sp 字号的片段样式
    val scaledText = remember(text, currentFontSize, maxFontSize) {
        val spanStyles = text.spanStyles
        if (spanStyles.any { it.item.fontSize.isSp }) {
            val scale = currentFontSize.value / maxFontSize.value
            val builder = AnnotatedString.Builder(text)
            spanStyles.forEach { range ->
                val spanFontSize = range.item.fontSize
                if (spanFontSize.isSp) {
                    builder.addStyle(
                        SpanStyle(fontSize = (spanFontSize.value * scale).coerceAtLeast(8f).sp),
                        range.start,
                        range.end,
                    )
                }
            }
            builder.toAnnotatedString()
        } else {
            text
        }
    }

    // An sp line height is raised to at least 1.25 times the current size, so glyphs are not
    // clipped. For example, a 20 sp line height with an 18 sp font becomes 22.5 sp. Line heights
    // that are unspecified or in em are passed through unchanged.
    val resolvedStyle = if (style.lineHeight != TextUnit.Unspecified && style.lineHeight.isSp) {
        style.copy(lineHeight = maxOf(style.lineHeight.value, currentFontSize.value * 1.25f).sp)
    } else {
        style
    }

    Text(
        text = scaledText,
        modifier = modifier,
        color = color,
        fontSize = currentFontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        overflow = overflow,
        softWrap = activeMaxLines > 1,
        maxLines = activeMaxLines,
        onTextLayout = { layoutResult ->
            if (layoutResult.hasVisualOverflow) {
                // Each overflowing layout lowers the candidate by 1 sp, which triggers a
                // recomposition and another layout. The loop stops once the text fits or the
                // candidate reaches minSp, and only then is expansion to more lines considered.
                val search = searchState.value
                if (search != null && search.candidateSp > search.minimumSp) {
                    searchState.value = search.copy(candidateSp = search.candidateSp - 1)
                } else if (expandedLines > maxLines && !overflowed.value) {
                    overflowed.value = true
                }
            }
        },
        style = resolvedStyle,
    )
}
