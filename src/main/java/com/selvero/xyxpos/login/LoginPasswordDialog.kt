/*
 * Renders a full-window password-entry dialog for the signed-in user. The public composable puts
 * the content in a dialog scope 860 wide and passes every argument through unchanged. The private
 * composable then scales its sizes to the window, maps the verify state to a message and a colour,
 * and lays the content out through a single-slot SubcomposeLayout. The password text and the
 * digit, delete and clear callbacks go straight to the pin pad. The only state kept here is a
 * remembered interaction source and the updated state of the close flag. Both a back press and the
 * close button call onDismiss, but different flags gate them.
 */
package com.selvero.xyxpos.login

import com.selvero.xyxpos.core.ui.image.CoreAuthenticationBackground
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Opaque base colour painted before the authentication background, so the whole window is covered
 * even where that background leaves pixels transparent.
 */
private val LOGIN_PASSWORD_FALLBACK_COLOR = Color(0xFF1C1B1B)

/**
 * 输入密码弹窗 — CoreDialog。
 *
 * 弹窗内容通过 SubcomposeLayout 铺满整个弹窗窗口，依次显示全屏底色、认证背景、头像、提示文案和密码键盘。
 */
@Composable
fun LoginPasswordDialog(
    userState: LoginUserUiState,
    password: String,
    verifyState: PasswordVerifyState,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
    /** 内容容器的修饰符，内部会再铺满最大尺寸。 */
    modifier: Modifier = Modifier,
    /** 为 true 时返回键触发 onDismiss。 */
    showCloseButton: Boolean = true,
    /** 是否显示右上角关闭按钮。 */
    showHeader: Boolean = true,
    title: String = stringResource(R.string.login_please_enter_the_short_login_password),
) {
    // Only the dialog width is fixed here; the inner content fills whatever size this scope gives
    // it.
    CoreDialogContentScope(
        widthDp = 860f,
    ) {
        LoginPasswordDialogWindowContent(
            userState = userState,
            password = password,
            verifyState = verifyState,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick,
            onDismiss = onDismiss,
            modifier = modifier,
            showCloseButton = showCloseButton,
            showHeader = showHeader,
            title = title,
        )
    }
}

@Composable
private fun LoginPasswordDialogWindowContent(
    userState: LoginUserUiState,
    password: String,
    verifyState: PasswordVerifyState,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    showCloseButton: Boolean = true,
    showHeader: Boolean = true,
    title: String = stringResource(R.string.login_please_enter_the_short_login_password),
) {
    // The back press is intercepted only while showCloseButton is true. The close button's
    // visibility is decided separately by showHeader, so the two can disagree.
    BackHandler(enabled = showCloseButton, onBack = onDismiss)
    // Holding the flag in a State lets the layout lambda read its current value, and that read
    // happens during placement.
    val showCloseButtonState = rememberUpdatedState(showCloseButton)
    val windowMetrics = LocalComposeWindowMetrics.current
    // 以 16:9 的基准高度计算缩放比例，限制在 0.82 ~ 1 之间
    val contentScale = run {
        val width = windowMetrics.availableWidth
        val height = windowMetrics.availableHeight
        // A zero or negative size yields 1 and avoids dividing by zero. For example, a 1280×600
        // window gives baseHeight 720 and ratio 0.833, which is kept. A 1280×800 window gives
        // 1.11, which is clamped to 1, and a 1280×500 window gives 0.694, which is raised to 0.82.
        if (width <= 0.dp || height <= 0.dp) 1f else {
            val baseHeight = width * 9f / 16f
            if (baseHeight.value <= 0f) 1f else (height / baseHeight).coerceIn(0.82f, 1f)
        }
    }
    // The avatar sizes and spacings scale linearly; at 0.82 the 190 avatar becomes 155.8 before
    // sdp conversion. The title's 36ssp font and the close button are not scaled.
    val avatarTopPadding = (60f * contentScale).sdp
    val avatarSize = (190f * contentScale).sdp
    val headerSpacing = (36f * contentScale).sdp
    val titleSpacing = (contentScale * 28f).sdp

    // Idle and Success show no message, so nothing is rendered below the pin pad.
    val verifyMessage = when (verifyState) {
        // A when expression with no else branch must cover every state, so a new state also needs
        // a branch here and in verifyColor.
        PasswordVerifyState.Idle, PasswordVerifyState.Success -> null
        PasswordVerifyState.Error -> stringResource(R.string.login_password_is_wrong_please_re_enter)
        PasswordVerifyState.Locked -> stringResource(R.string.login_too_many_attempts_try_again_later)
    }

    // 内容放入 SubcomposeLayout 子组合，由 layout() 按最大约束铺满
    SubcomposeLayout(modifier = modifier.fillMaxSize()) { constraints ->
        val placeables = subcompose(LoginPasswordDialogSlot.INSTANCE) {
            // Idle uses the theme accent. Success, Error and Locked use the matching status
            // colour.
            val accentColor = if (verifyState == PasswordVerifyState.Idle) {
                MaterialTheme.colorScheme.primary
            } else {
                verifyColor(verifyState)
            }
            // Because there is no indication and the onClick is empty, the full-size box absorbs
            // taps on empty areas without a ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(LOGIN_PASSWORD_FALLBACK_COLOR, RectangleShape)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {}
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Composed first inside the box, so the close button and the column draw on top of
                // it.
                CoreAuthenticationBackground(modifier = Modifier.fillMaxSize())

                // 右上角关闭按钮，由 showHeader 控制是否显示。
                if (showHeader) {
                    // Shown only when showHeader is true, and it calls the same onDismiss as the
                    // back handler.
                    CoreDialogCloseButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 40.sdp, end = 48.sdp),
                        containerColor = Color.Transparent,
                        contentColor = Color.White,
                        touchSizeDp = 72f,
                        visualSizeDp = 64f,
                        iconSizeDp = 32f,
                    )
                }

                // Anchored to the top centre and pushed down by the scaled avatarTopPadding, so
                // the stack shifts up on shorter windows.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = avatarTopPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
            // 头像
            Box(
                modifier = Modifier
                    .size(avatarSize)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(userState.avatarStartColor, userState.avatarEndColor),
                        ),
                    ),
            ) {
                // The initials are passed as a composable lambda, so they are composed only when
                // CoreRemoteAvatarImage invokes it.
                CoreRemoteAvatarImage(
                    userState.avatarUrl,
                    Modifier.fillMaxSize(),
                    { userState.initials() },
                )
            }
            Spacer(modifier = Modifier.height(headerSpacing))

            // 提示文案 36ssp
            Text(
                text = title,
                color = Color.White,
                fontSize = 36.ssp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 54.ssp,
            )
            Spacer(modifier = Modifier.height(titleSpacing))

            // 密码键盘，下方显示校验结果文案
            LoginPasswordPinPad(
                password,
                accentColor,
                contentScale,
                onDigitClick,
                onDeleteClick,
                onClearClick,
                Modifier,
            ) {
                // The message uses verifyColor directly, so its colour always matches the accent
                // passed to the pad for Error and Locked.
                if (verifyMessage != null) {
                    Text(
                        text = verifyMessage,
                        color = verifyColor(verifyState),
                    )
                }
            }
                }
        }
        }

        // Each placeable is measured with the incoming constraints unchanged. The layout then
        // reports the maximum width and height, so the content covers the dialog window.
        val contentPlaceables = placeables.map { it.measure(constraints) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            // 在摆放阶段读取最新的 showCloseButton 状态，状态变化时重新摆放
            showCloseButtonState.value
            // Every placeable is stacked at the origin, and each one is already full size.
            contentPlaceables.forEach { it.place(0, 0) }
        }
    }
}

/**
 * Idle maps to white here but is never used for the accent. Success has a colour but no message
 * text.
 */
private fun verifyColor(state: PasswordVerifyState): Color = when (state) {
    PasswordVerifyState.Idle -> Color.White
    // Each value is ARGB with a 0xFF alpha byte, so all four colours are fully opaque.
    PasswordVerifyState.Success -> Color(0xFF7CFFB2)
    PasswordVerifyState.Error -> Color(0xFFFF9B9B)
    PasswordVerifyState.Locked -> Color(0xFFFFC266)
}

/**
 * Fallback avatar content: the user's initials centred on the gradient circle.
 */
@Composable
private fun LoginUserUiState.initials() {
    // Fills the avatar circle and centres the text. The 72ssp size is not multiplied by
    // contentScale, unlike the circle it sits in.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = avatarText,
            color = Color.White,
            fontSize = 72.ssp,
            fontWeight = FontWeight.Bold,
        )
    }
}
