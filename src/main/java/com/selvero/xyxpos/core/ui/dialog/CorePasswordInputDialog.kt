/*
 * Shows a numeric PIN dialog in which the caller owns the password string: the dialog draws one
 * dot per allowed character and reports digit, delete, clear and dismiss events, and the caller
 * must update the password and recompose for the dots to change. CorePasswordInputDialog puts the
 * layer in an AutoSizeDialog window. The layer sizes a BaseDialog from the window's orientation
 * and filters every callback against the enabled flag and the length limits. It then hands the
 * filtered callbacks to the content, which stacks the header, prompt, dots field, a fixed hint
 * slot and the keypad.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Only a back press or a window dismiss request while enabled reaches onDismiss, and clicks
 * outside never dismiss. Digits are not stored here, so the caller must append each reported digit
 * to the password it passes back in.
 */
@Composable
fun CorePasswordInputDialog(
    title: String,
    password: String,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
    hint: String? = null,
    maxLength: Int = 6,
    enabled: Boolean = true,
    prompt: String? = null,
) {
    AutoSizeDialog(
        onDismissRequest = { if (enabled) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = enabled,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        CorePasswordInputDialogLayer(
            maxLength = maxLength,
            title = title,
            password = password,
            hint = hint,
            prompt = prompt,
            enabled = enabled,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick,
            onDismiss = onDismiss,
        )
    }
}

/**
 * This is where the input rules are applied, so the content below may assume that every callback
 * it receives is already allowed.
 */
@Composable
fun CorePasswordInputDialogLayer(
    title: String,
    password: String,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
    hint: String?,
    maxLength: Int,
    enabled: Boolean,
    prompt: String?,
) {
    // A maxLength of zero or less becomes 1, so at least one dot is drawn and one digit can still
    // be typed. For example, maxLength = 0 gives one dot and accepts a single digit.
    val safeMaxLength = maxLength.coerceAtLeast(1)
    val metrics = LocalComposeWindowMetrics.current
    BaseDialog(
        onDismiss = { if (enabled) onDismiss() },
        config = BaseDialogConfig(
            scrimColor = Color(0x9919191C),
            dismissOnOutsideClick = false,
            widthDp = CorePasswordDialogWidth,
            heightDp = if (metrics.availableHeight > metrics.availableWidth) {
                CorePasswordDialogPortraitHeight
            } else {
                CorePasswordDialogLandscapeHeight
            },
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        CorePasswordInputDialogContent(
            maxLength = safeMaxLength,
            title = title,
            password = password,
            hint = hint,
            prompt = prompt,
            onDeleteClick = {
                if (enabled && password.isNotEmpty()) {
                    onDeleteClick()
                }
            },
            onClearClick = {
                if (enabled && password.isNotEmpty()) {
                    onClearClick()
                }
            },
            onDismiss = onDismiss,
            onDigitClick = { digit ->
                if (enabled && password.length < safeMaxLength) {
                    onDigitClick(digit)
                }
            },
            enabled = enabled,
        )
    }
}

/**
 * This function adds no guards of its own, so when it is called directly every key press goes
 * straight to the callbacks.
 */
@Composable
fun CorePasswordInputDialogContent(
    prompt: String?,
    title: String,
    password: String,
    hint: String?,
    maxLength: Int,
    enabled: Boolean,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (enabled) 1f else 0.62f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CorePasswordDialogHeader(
            title = title,
            enabled = enabled,
            onClose = onDismiss,
        )

        // This column takes all the height under the header, and the keypad inside it then takes
        // what the fixed-size rows leave over.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(
                    start = 40f.sdp,
                    top = 18.sdp,
                    end = 40f.sdp,
                    bottom = 54.sdp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CoreAutoSizeText(
                text = prompt ?: stringResource(R.string.core_base_enter_password_to_authorize),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xB319191C),
                fontSize = 26.ssp,
                minFontSize = 21.sspAtLeast(minDp = 8.dp),
                fontWeight = FontWeight.Medium,
                style = TextStyle(lineHeight = 38.ssp),
            )
            Spacer(modifier = Modifier.height(12.sdp))
            // The filled count is the raw password length, so a password longer than maxLength
            // simply fills every dot.
            CorePasswordDotsField(filledCount = password.length, maxLength = maxLength)
            // The box has a fixed height whether a hint is shown or not, so a hint that appears or
            // disappears does not move the keypad.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.sdpAtLeast(30.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A blank hint is treated the same as no hint.
                if (!hint.isNullOrBlank()) {
                    CoreAutoSizeText(
                        text = hint,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFDC2626),
                        fontSize = 22.ssp,
                        minFontSize = 18.sspAtLeast(minDp = 8.dp),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 28.ssp),
                    )
                }
            }
            CorePasswordNumericKeypad(
                onDigitClick = onDigitClick,
                onClearClick = onClearClick,
                onDeleteClick = onDeleteClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
    }
}

/**
 * The title takes the row's leftover width through weight(1f), so a long title shrinks its text
 * rather than pushing the close button out of the row.
 */
@Composable
fun CorePasswordDialogHeader(
    title: String,
    enabled: Boolean,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 80.sdp)
                .padding(start = 40.sdp, top = 0.dp, end = 8.sdp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            CoreAutoSizeText(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF19191C),
                fontSize = 36.ssp,
                minFontSize = 26.sspAtLeast(minDp = 8.dp),
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(lineHeight = 46.ssp),
            )
            CoreDialogCloseButton(
                onClick = onClose,
                enabled = enabled,
                containerColor = Color.Transparent,
                contentColor = Color(0xFF19191C),
                touchSizeDp = 40f,
                visualSizeDp = 32f,
            )
        }
        // The padding comes before the background, so the 1-unit divider line is inset 40 units
        // from each side instead of spanning the full width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp)
                .padding(horizontal = 40.sdp, vertical = 0.dp)
                .background(Color(0xFFE4E4E4)),
        )
    }
}

/**
 * Dots are filled from the left. With filledCount = 2 and maxLength = 6, dots 0 and 1 are solid in
 * the theme primary color, and dots 2 to 5 are clear circles with a grey outline.
 */
@Composable
fun CorePasswordDotsField(
    filledCount: Int,
    maxLength: Int,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.sdpAtLeast(48.dp))
            .background(Color.White, CircleShape)
            .border(1.sdp, Color(0xFFE4E4E4), CircleShape),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(maxLength) { index ->
            val filled = index < filledCount
            // The filled color comes from the current MaterialTheme, so it follows the app's theme
            // and not a fixed value.
            val primary = MaterialTheme.colorScheme.primary
            val dotColor = if (filled) primary else Color.Transparent
            val borderColor = if (filled) primary else Color(0xFF9A9A9A)
            Box(
                modifier = Modifier
                    .size(20.sdpAtLeast(16.dp))
                    .background(dotColor, CircleShape)
                    .border(2.sdp, borderColor, CircleShape),
            )
        }
    }
}

/**
 * Builds four rows of equal weight: three from CorePasswordDigitRows and a bottom row with clear,
 * 0 and backspace. Each row splits its width into three equal keys with 20-unit gaps.
 */
@Composable
fun CorePasswordNumericKeypad(
    onDigitClick: (String) -> Unit,
    onClearClick: () -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 14.sdp),
        verticalArrangement = Arrangement.spacedBy(20.sdp),
        horizontalAlignment = Alignment.Start,
    ) {
        CorePasswordDigitRows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(20.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { digit ->
                    CorePasswordKey(
                        text = digit,
                        onClick = { onDigitClick(digit) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
        // The bottom row is built by hand because it mixes the clear label, a digit and an icon
        // key.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(20.sdp),
            verticalAlignment = Alignment.Top,
        ) {
            CorePasswordKey(
                text = stringResource(R.string.core_base_clear),
                onClick = onClearClick,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                fontSize = 28,
            )
            CorePasswordKey(
                text = "0",
                onClick = { onDigitClick("0") },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            // Backspace is a separate Box and not a CorePasswordKey because it shows an icon and
            // uses its own background color. Its clicks still go to the guarded onDeleteClick.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(Color(0xFFFFF1EF), CircleShape)
                    .clickable(role = Role.Button, onClick = onDeleteClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.core_password_backspace),
                    contentDescription = stringResource(R.string.core_base_delete),
                    modifier = Modifier.size(40.sdp, 30.sdp),
                    tint = Color.Unspecified,
                )
            }
        }
    }
}

/**
 * The font size is a plain number scaled through ssp, and the line height is 1.25 times it. For
 * example, the default 42 gives a line height of 52.5.
 */
@Composable
fun CorePasswordKey(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    fontSize: Int = 42,
) {
    Box(
        modifier = modifier
            .background(Color(0xFFF8F9FD), CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color(0xFF1E2939),
            fontSize = fontSize.ssp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = (fontSize * 1.25f).ssp,
        )
    }
}

/**
 * These sizes are handed straight to BaseDialogConfig's widthDp and heightDp.
 */
private val CorePasswordDialogWidth = 661f
private val CorePasswordDialogLandscapeHeight = 780f
private val CorePasswordDialogPortraitHeight = 1040f
/**
 * Only 1 to 9 are listed here, and 0 is added separately in the bottom row. Changing this list
 * changes the number of keypad rows, which all share the height equally.
 */
val CorePasswordDigitRows = listOf(
    listOf("1", "2", "3"),
    listOf("4", "5", "6"),
    listOf("7", "8", "9"),
)
