/*
 * Activation screen UI and helpers for an order-system device, covering a landscape or portrait
 * layout, status and import panels, a network-required dialog, and suspend helpers that parse an
 * activation response and bind the device to a shop scope. ActivationScreen reads
 * ActivationUiState and picks one of three centre panels: the inactive barcode card, the import
 * progress panel, or the status card with its retry or continue button. Each user action goes back
 * to the caller as a callback, so the screen holds no state of its own beyond remembered images
 * and scroll state. parseActivationResponse turns server JSON into an ActivationResponse.
 * prepareBinding and assignFixedDevicePurpose both take a ShopDataScopeToken and check it with
 * ShopDataScope.requireUnchanged, so their later steps run only while that scope is unchanged.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.content.Context
import android.content.res.Configuration
import android.widget.TextClock
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreDeviceActivationReceipt
import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.barcode.rememberCode128ImageBitmap
import com.selvero.xyxpos.core.ui.device.CoreConnectionProgressPanel
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.image.rememberAppBackgroundImage
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceContractViolationException
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.commitDevicePurposeAssignment
import com.selvero.xyxpos.ordersystem.device.fromActivation
import com.selvero.xyxpos.ordersystem.device.submitDevicePurposeAssignment
import retrofit2.SyncLocalConfigPrefs
import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Top row: the "POS" label is always on the left, and the right side depends on the state.
 * INACTIVE mode shows the inactive status text. A non-null importState shows the current shop
 * name, weighted to fill the rest of the row and aligned to the end. Any other state shows the
 * label alone. The shop name comes from ShopInfoManager's state flow, so the header updates by
 * itself when shop info changes, and a null shop info shows as an empty string.
 */
@Composable
fun ActivationBrandHeader(
    state: ActivationUiState,
    modifier: Modifier
) {
    val shopInfo by ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "POS",
            color = Color.White,
            fontSize = ssp(50),
            fontWeight = FontWeight.Bold
        )
        if (state.mode == ActivationUiMode.INACTIVE) {
            Text(
                text = stringResource(R.string.activation_status_inactive),
                color = Color(0xFFFF5C00),
                fontSize = ssp(30),
                fontWeight = FontWeight.Light
            )
        } else if (state.importState != null) {
            Text(
                text = shopInfo?.name ?: "",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = sdp(40)),
                color = Color.White,
                fontSize = ssp(30),
                textAlign = TextAlign.End
            )
        }
    }
}

@Composable
fun ActivationFlowStatusBar(
    connected: Boolean,
    modifier: Modifier
) {
    // Collected with lifecycle awareness, so a change to the shop time zone recomposes the row and
    // the update block below pushes it into the clock.
    val timeZoneId by CoreTimeManager.shopTimeZoneIdState.collectAsStateWithLifecycle()
    // Converted to a plain Float because TextClock is an Android View and takes its text size as a
    // number, not as a Compose TextUnit.
    val clockTextSizeSp = ssp(24).value
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // TextClock is a platform View, so it is hosted through AndroidView. The factory runs once
        // to create it. The update block runs after creation and again on each recomposition that
        // reads new values, and it is the only place the text size is set.
        AndroidView(
            factory = { context ->
                TextClock(context).apply {
                    timeZone = timeZoneId
                    setTextColor(android.graphics.Color.WHITE)
                }
            },
            update = { clock ->
                clock.timeZone = timeZoneId
                clock.textSize = clockTextSizeSp
            }
        )
        // Shows the bitmap Wi-Fi drawable when connected and a tinted Material WifiOff icon
        // otherwise, both at the same minimum-clamped size so the row height does not jump.
        if (connected) {
            Image(
                painter = painterResource(R.drawable.ic_activation_wifi_high),
                contentDescription = null,
                modifier = Modifier.size(sdpAtLeast(28f, 40))
            )
        } else {
            Icon(
                imageVector = Icons.Filled.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(sdpAtLeast(28f, 40)),
                tint = Color.White
            )
        }
    }
}

/**
 * Bottom row with build info and serial number on the left and a settings button on the right. In
 * compact mode the text drops from 28 to 14 and the icon from 60 to 36, but the clickable box
 * keeps at least the sdpAtLeast(48f, ...) size, so the touch target stays larger than the icon.
 */
@Composable
fun ActivationFooter(
    buildInfo: String,
    deviceSn: String,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Read once so the same string serves as the click label for accessibility and as the image's
    // content description.
    val settingsLabel = stringResource(R.string.core_base_settings)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = sdpAtLeast(48f, 60)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take all width left after the settings box, so a long
        // build string cannot push the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(8)),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "POS $buildInfo",
                color = Color(0xCCFFFFFF),
                fontSize = ssp(if (compact) 14 else 28)
            )
            Text(
                text = "SN: $deviceSn",
                color = Color(0xCCFFFFFF),
                fontSize = ssp(if (compact) 14 else 28),
                fontFamily = ActivationSerialNumberFontFamily
            )
        }
        // The click handler is on the Box, not the Image, and has Role.Button, so accessibility
        // services announce it as a button with settingsLabel. The icon is anchored to BottomEnd
        // inside it.
        Box(
            modifier = Modifier
                .size(sdpAtLeast(48f, if (compact) 48 else 60))
                .clickable(
                    onClickLabel = settingsLabel,
                    role = Role.Button,
                    onClick = onOpenSettings
                ),
            contentAlignment = Alignment.BottomEnd
        ) {
            Image(
                painter = painterResource(R.drawable.ic_activation_inactive_settings),
                contentDescription = settingsLabel,
                modifier = Modifier.size(sdp(if (compact) 36 else 60))
            )
        }
    }
}

/**
 * Thin adapter that passes the import title and progress, plus two fixed hint strings, to the
 * shared CoreConnectionProgressPanel. The arguments are positional, so their order must match that
 * function's parameters.
 */
@Composable
fun ActivationImportPanel(
    state: ActivationImportState,
    modifier: Modifier = Modifier
) {
    CoreConnectionProgressPanel(
        state.title,
        stringResource(R.string.activation_import_network_hint),
        stringResource(R.string.activation_import_source_hint),
        modifier,
        state.progress
    )
}

/**
 * Card for a device that is not activated yet. It shows a Code 128 barcode and the text of the
 * serial number, with an instruction line below. The barcode encodes deviceSn.trim(), while the
 * text under it shows deviceSn exactly as passed.
 */
@Composable
fun ActivationInactivePanel(
    deviceSn: String,
    modifier: Modifier = Modifier
) {
    // The remembered bitmap can be null, for example before it has been produced. The card then
    // shows only the serial text instead of an empty image slot.
    val barcodeBitmap = rememberCode128ImageBitmap(deviceSn.trim(), 640, 80).value
    val cardShape = RoundedCornerShape(sdp(12))
    Column(
        modifier = modifier.width(sdp(800)),
        verticalArrangement = Arrangement.spacedBy(sdp(80)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card shape is used for the shadow, the clip and the border, so all three line up at
        // the corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(220))
                .shadow(
                    elevation = sdp(8),
                    shape = cardShape,
                    ambientColor = Color(0x1AFF5C00),
                    spotColor = Color(0x1AFF5C00)
                ),
            shape = cardShape,
            color = Color.White,
            border = BorderStroke(sdp(1), Color(0xC2FF5C00))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(sdp(24)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (barcodeBitmap != null) {
                    // weight(1f) gives the barcode all the height in the 220-high card that the
                    // serial text below does not need.
                    Image(
                        bitmap = barcodeBitmap,
                        contentDescription = deviceSn,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    )
                }
                Text(
                    text = deviceSn,
                    color = Color.Black,
                    fontSize = ssp(24),
                    fontFamily = ActivationSerialNumberFontFamily
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(60)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.activation_inactive_instruction),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xCCFFFFFF),
                fontSize = ssp(30),
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = ssp(30)
            )
        }
    }
}

/**
 * Calls resume when the effect is enabled, the flow is waiting for the master connection, and
 * CoreMasterConnection reports it is not blocked. The effect is keyed on those three values, so a
 * flip of blocked from true to false while the other two stay true triggers the resume.
 */
@Composable
fun ActivationInitialMasterRecoveryEffect(
    enabled: Boolean,
    awaitingMaster: Boolean,
    resume: () -> Unit
) {
    val masterState by CoreMasterConnection.state.collectAsStateWithLifecycle()
    // rememberUpdatedState lets the effect call the latest resume lambda without adding it as a
    // key, so a new lambda instance on recomposition does not restart the effect.
    val currentResume by rememberUpdatedState(resume)
    CoreLaunchedEffect(masterState.blocked, enabled, awaitingMaster) {
        if (enabled && awaitingMaster && !masterState.blocked) {
            currentResume()
        }
    }
}

/**
 * Small status dot beside the card title. While checking it shows a spinner and returns early.
 * Otherwise it draws a ring and a centre dot in an accent colour chosen by mode.
 */
@Composable
fun ActivationModeIndicator(state: ActivationUiState) {
    if (state.checking) {
        CircularProgressIndicator(
            modifier = Modifier.size(sdp(28)),
            color = Color(0xFFFF8A2A),
            strokeWidth = 3.dp
        )
        return
    }
    // Accent colour per mode, in the enum's declaration order.
    val accent = when (state.mode.ordinal) {
        0 -> Color(0xFFFF8A2A)
        1 -> Color(0xFFFF5A5A)
        2 -> Color(0xFFFFB545)
        else -> throw NoWhenBranchMatchedException()
    }
    Surface(
        modifier = Modifier.size(sdp(28)),
        shape = RoundedCornerShape(sdp(14)),
        color = accent.copy(alpha = 0.22f),
        border = BorderStroke(1.dp, accent)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(sdp(10))
                    .background(accent, CircleShape)
            )
        }
    }
}

/**
 * Portrait layout. It stacks the status bar, header and status panel in one centred column and
 * pins the footer to the bottom. Unlike the landscape layout, it never shows
 * ActivationInactivePanel or ActivationImportPanel, and always uses the compact status panel.
 */
@Composable
fun ActivationPortraitScreen(
    state: ActivationUiState,
    deviceSn: String,
    buildInfo: String,
    connected: Boolean,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    extraContent: (@Composable () -> Unit)?,
    onDismissDialog: () -> Unit,
    onOpenWifiSettings: () -> Unit
) {
    // Reads the parent's auto-size settings before overriding them, so the portrait-specific
    // provider keeps the same font scale factor and changes only the first argument.
    val previousComposeAutoSize = LocalComposeAutoSize.current
    CompositionLocalProvider(
        LocalComposeAutoSize provides rememberComposeAutoSize(
            430f,
            previousComposeAutoSize.fontScaleFactor
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0D0E1C))
        ) {
            // Here only INACTIVE uses the inactive background. The landscape branch also uses it
            // while importing.
            val backgroundRes = if (state.mode == ActivationUiMode.INACTIVE) {
                R.drawable.activation_inactive_background
            } else {
                R.drawable.login_password_bg
            }
            val backgroundBitmap = rememberAppBackgroundImage(backgroundRes, 1, 12.dp, 0.dp)
            if (backgroundBitmap != null) {
                Image(
                    bitmap = backgroundBitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )
            }
            // A 60% black scrim over the background image keeps the white text readable on either
            // bitmap.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.60f))
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = sdp(24),
                        vertical = sdp(32)
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                ActivationFlowStatusBar(
                    connected = connected,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(sdp(24)))
                ActivationBrandHeader(
                    state = state,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(sdp(150)))
                ActivationStatusPanel(
                    state = state,
                    onRetry = onRetry,
                    onContinue = onContinue,
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                    onDismissDialog = onDismissDialog,
                    onOpenWifiSettings = onOpenWifiSettings
                )
                // Optional caller content goes inside the centred column, directly under the
                // status panel.
                extraContent?.invoke()
            }
            // The footer sits outside the Column in the enclosing Box, aligned to BottomCenter, so
            // it stays at the bottom whatever the column's content height.
            ActivationFooter(
                buildInfo = buildInfo,
                deviceSn = deviceSn,
                onOpenSettings = onOpenSettings,
                compact = true,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(
                        horizontal = sdp(24),
                        vertical = sdp(24)
                    )
            )
        }
    }
}

/**
 * Entry point for the activation UI. Portrait devices get the whole render from
 * ActivationPortraitScreen. Landscape builds a layered Box: a background image, tint overlays, a
 * status bar, a header, one centre panel, and a footer with fixed sdp insets.
 */
@Composable
fun ActivationScreen(
    state: ActivationUiState,
    deviceSn: String,
    buildInfo: String,
    connected: Boolean,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    onDismissDialog: () -> Unit = {},
    onOpenWifiSettings: () -> Unit = {},
    onOpenSettings: () -> Unit,
    extraContent: (@Composable () -> Unit)? = null
) {
    // The orientation is read from LocalConfiguration, so a rotation recomposes this function and
    // switches between the two layouts.
    if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT) {
        ActivationPortraitScreen(
            state = state,
            deviceSn = deviceSn,
            buildInfo = buildInfo,
            connected = connected,
            onOpenSettings = onOpenSettings,
            onRetry = onRetry,
            onContinue = onContinue,
            extraContent = extraContent,
            onDismissDialog = onDismissDialog,
            onOpenWifiSettings = onOpenWifiSettings
        )
        return
    }
    val inactive = state.mode == ActivationUiMode.INACTIVE
    val importing = state.importState != null
    // Importing reuses the inactive background and its heavier overlays even when the mode is not
    // INACTIVE.
    val showInactiveBackground = inactive || importing
    val backgroundRes = if (showInactiveBackground) {
        R.drawable.activation_inactive_background
    } else {
        R.drawable.login_password_bg
    }
    // Produced for the chosen drawable. While it is null, only the solid 0xFF19191C fill shows
    // beneath the overlays.
    val backgroundBitmap = rememberAppBackgroundImage(backgroundRes, 1, 12.dp, 0.dp)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF19191C))
    ) {
        if (backgroundBitmap != null) {
            Image(
                bitmap = backgroundBitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // The three stacked translucent layers darken and tint the inactive or import background,
        // and the login background gets one lighter black layer. The overlays are drawn in order,
        // so later ones sit on top.
        if (showInactiveBackground) {
            Box(modifier = Modifier.fillMaxSize().background(Color(0x66000000)))
            Box(modifier = Modifier.fillMaxSize().background(Color(0x80131326)))
            Box(modifier = Modifier.fillMaxSize().background(Color(0x3319191C)))
        } else {
            Box(modifier = Modifier.fillMaxSize().background(Color(0x5C000000)))
        }
        ActivationFlowStatusBar(
            connected = connected,
            modifier = Modifier.padding(
                start = sdp(16),
                end = sdp(24),
                top = sdp(20)
            )
        )
        ActivationBrandHeader(
            state = state,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(
                    start = sdp(158),
                    top = sdp(84),
                    end = sdp(166)
                )
        )
        // INACTIVE takes priority over importState. An inactive device shows the barcode card even
        // if importState is set, although the header and background still follow their own rules.
        if (inactive) {
            ActivationInactivePanel(
                deviceSn = deviceSn,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(x = sdp(-4), y = sdp(36))
            )
        } else {
            // BoxWithConstraints exposes the padded area's maxHeight, so the status panel can be
            // capped to it and scroll inside instead of overflowing behind the header or footer.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = sdp(158),
                        end = sdp(158),
                        top = sdp(168),
                        bottom = sdp(148)
                    ),
                contentAlignment = Alignment.Center
            ) {
                val importState = state.importState
                if (importState != null) {
                    ActivationImportPanel(
                        state = importState,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // heightIn(max = maxHeight) gives the panel a finite limit. The weighted,
                    // scrollable card column inside ActivationStatusPanel can then shrink while
                    // the action button stays visible.
                    ActivationStatusPanel(
                        state = state,
                        onRetry = onRetry,
                        onContinue = onContinue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = maxHeight),
                        onDismissDialog = onDismissDialog,
                        onOpenWifiSettings = onOpenWifiSettings
                    )
                }
                // Caller content shares the centred constraint box with the panel, so it is laid
                // out over the same area rather than below it.
                extraContent?.invoke()
            }
        }
        ActivationFooter(
            buildInfo = buildInfo,
            deviceSn = deviceSn,
            onOpenSettings = onOpenSettings,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    start = sdp(158),
                    end = sdp(136),
                    bottom = sdp(72)
                )
        )
    }
}

/**
 * Card with the mode indicator, title, message and an optional detail line. A blank title or
 * message falls back to the "checking" strings, so an empty initial state still reads as a check
 * in progress.
 */
@Composable
fun ActivationStatusCard(
    uiState: ActivationUiState,
    modifier: Modifier = Modifier
) {
    val detail = uiState.detail
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xCC2D2A2A), RoundedCornerShape(sdp(8)))
            .padding(sdp(24)),
        verticalArrangement = Arrangement.spacedBy(sdp(14)),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(14)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ActivationModeIndicator(uiState)
            Text(
                text = uiState.title.ifBlank { stringResource(R.string.activation_checking_title) },
                color = Color.White,
                fontSize = ssp(24),
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            text = uiState.message.ifBlank { stringResource(R.string.activation_checking_message) },
            color = Color(0xE6FFFFFF),
            fontSize = ssp(18)
        )
        // Detail is shown only when it is non-null and contains a non-whitespace character. Its
        // font size uses sspAtLeast with a floor.
        if (detail != null && detail.isNotBlank()) {
            Text(
                text = detail,
                color = Color(0xCCFFFFFF),
                fontSize = sspAtLeast(8f, 15)
            )
        }
    }
}

/**
 * Wraps the status card and, only in the failed-fetch case, an action button. compact only changes
 * the spacing and makes the button fill the width instead of a fixed 360 width.
 */
@Composable
fun ActivationStatusPanel(
    state: ActivationUiState,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onDismissDialog: () -> Unit = {},
    onOpenWifiSettings: () -> Unit = {}
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f, fill = false) lets the card column take no more than the space left after the
        // button, and only what it needs. verticalScroll then scrolls a long detail text while the
        // button stays on screen. This depends on the parent giving a bounded height.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(sdp(if (compact) 20 else 34)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ActivationStatusCard(uiState = state)
        }
        // The button appears only when the check has finished and the mode is FETCH_FAILED. While
        // checking, or in any other mode, the panel shows the card alone.
        if (!state.checking && state.mode == ActivationUiMode.FETCH_FAILED) {
            Spacer(modifier = Modifier.height(sdp(18)))
            // canContinue chooses both the callback and the label. For example, canContinue = true
            // wires onContinue with the "continue" text, and false wires onRetry with the "retry"
            // text, so the two always agree.
            val onAction = if (state.canContinue) onContinue else onRetry
            val buttonModifier = if (compact) {
                Modifier.fillMaxWidth()
            } else {
                Modifier.width(sdp(360))
            }
            val horizontalPadding = sdp(24f)
            val verticalPadding = sdp(8f)
            Button(
                onClick = onAction,
                modifier = buttonModifier,
                shape = RoundedCornerShape(sdp(40)),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF5C00),
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(
                    horizontal = horizontalPadding,
                    vertical = verticalPadding
                )
            ) {
                Text(
                    text = stringResource(
                        if (state.canContinue) R.string.activation_continue else R.string.activation_retry
                    ),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Shows the network-required dialog inside CoreDialogContentScope with the given size argument.
 * language can be null, in which case the default resources are used.
 */
@Composable
fun ActivationNetworkRequiredDialog(
    language: AppLanguage?,
    onDismiss: () -> Unit,
    onOpenWifiSettings: () -> Unit
) {
    CoreDialogContentScope(620f) {
        ActivationNetworkRequiredDialogContent(
            language = language,
            onDismiss = onDismiss,
            onOpenWifiSettings = onOpenWifiSettings
        )
    }
}

@Composable
fun ActivationNetworkRequiredDialogContent(
    language: AppLanguage?,
    onDismiss: () -> Unit,
    onOpenWifiSettings: () -> Unit
) {
    // These three strings go through activationNetworkDialogString so that they can follow the
    // passed language instead of the app's current locale.
    val title = activationNetworkDialogString(
        resId = R.string.activation_network_required_title,
        language = language
    )
    val message = activationNetworkDialogString(
        resId = R.string.activation_network_required_message,
        language = language
    )
    val openWifiSettingsText = activationNetworkDialogString(
        resId = R.string.activation_open_wifi_settings,
        language = language
    )
    // dismissOnClickOutside is false, so a tap outside does not close the dialog. The back button
    // still calls onDismiss through onDismissRequest, because DialogProperties leaves
    // dismissOnBackPress at its default of true.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = ssp(30),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = message,
                color = Color(0xFFE6EEF8),
                fontSize = ssp(24),
                lineHeight = ssp(34),
                textAlign = TextAlign.Center
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both buttons use weight(1f) and a fixed 58.dp height, so they split the row
                // evenly whatever their label lengths.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(58.dp),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text(
                        text = stringResource(R.string.core_base_cancel),
                        color = Color(0xFF9F2721),
                        fontSize = ssp(24),
                        fontWeight = FontWeight.Medium
                    )
                }
                Button(
                    onClick = onOpenWifiSettings,
                    modifier = Modifier
                        .weight(1f)
                        .height(58.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFD52723),
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text(
                        text = openWifiSettingsText,
                        fontSize = ssp(24),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Returns the string for resId in the given language, or the normal resource string when language
 * is null. stringResource is still called on every composition, so the null case has a value and
 * recomposes on a locale change. The remember keys include defaultText, so a locale change also
 * recomputes the override lookup.
 */
@Composable
fun activationNetworkDialogString(
    @StringRes resId: Int,
    language: AppLanguage?
): String {
    val context = LocalContext.current
    val defaultText = stringResource(resId)
    return remember(context, language, resId, defaultText) {
        if (language != null) {
            LanguageManager.getTemporaryLanguageString(context, language, resId)
        } else {
            defaultText
        }
    }
}

/**
 * Binds this device to a fixed purpose for the shop behind token. It checks that the scope is
 * unchanged and builds the local binding info from the verified binding. It loads the saved sync
 * config and overrides sn with the trimmed cached serial and deviceType with type, then submits
 * the assignment and commits it. The returned token comes from commitDevicePurposeAssignment.
 */
internal suspend fun assignFixedDevicePurpose(
    context: Context,
    token: ShopDataScopeToken,
    active: ActivationCheckResult.Active,
    type: SyncDeviceType
): ShopDataScopeToken {
    // Checked before any work so a stale token fails before the prefs load or the network submit.
    ShopDataScope.requireUnchanged(token)
    val bindingInfo = active.verifiedBinding.toLocalBindingInfo()
    // Trimmed here so the config and the submit use the same serial without surrounding
    // whitespace.
    val deviceSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
    val config = SyncLocalConfigPrefs(context)
        .load(DeviceIdentifierUtils.defaultDeviceDisplayName())
        .copy(sn = deviceSn, deviceType = type)
    // Both lambdas call requireUnchanged again. The scope is therefore checked again at the points
    // where submitDevicePurposeAssignment invokes them, and not only at entry.
    val assignedInfo = submitDevicePurposeAssignment(
        token.shopId,
        deviceSn,
        {
            ShopDataScope.requireUnchanged(token)
            bindingInfo
        },
        { ShopDataScope.requireUnchanged(token) }
    )
    return commitDevicePurposeAssignment(context, assignedInfo, config, token, true)
}

/**
 * Turns an activation response into an ActivationResponse, checking in a fixed order. An "error"
 * key throws IllegalStateException with the raw body. A "code" or "ok" key goes through
 * requireSuccess. active == false returns an inactive result. Anything else must parse as an
 * OAuth-style receipt. For example, {"active":false} gives ActivationResponse(false, "", null,
 * null), and {"error":"x"} throws before the active flag is read.
 */
fun parseActivationResponse(
    json: JSONObject,
    responseBody: String,
    hardwareSn: String
): ActivationResponse {
    if (json.containsKey("error")) {
        error(responseBody)
    }
    if (json.containsKey("code") || json.containsKey("ok")) {
        requireSuccess(json.toJSONString())
    }
    // This is an equality check against Boolean false, so a missing "active" key or a string
    // "false" does not match and falls through to receipt parsing.
    if (json["active"] == false) {
        return ActivationResponse(false, "", null, null)
    }
    // Receipt parsing failures of either exception type are rethrown as
    // DeviceContractViolationException with the raw body attached. Errors from the earlier checks
    // are not wrapped, because they are thrown outside this try.
    val receipt = try {
        CoreDeviceActivationReceipt.fromOAuth(json, hardwareSn)
    } catch (e: IllegalArgumentException) {
        throw DeviceContractViolationException(responseBody, e)
    } catch (e: IllegalStateException) {
        throw DeviceContractViolationException(responseBody, e)
    }
    // The token, remote info and expiry all come from the same receipt, so they describe one
    // activation.
    return ActivationResponse(
        true,
        receipt.accessToken,
        fromActivation(receipt),
        receipt.expiresInSeconds
    )
}

/**
 * Prepares the shop data scope for a newly active binding and then starts persisting its access
 * token. It works on the application context, so no Activity is retained by the long-running
 * steps. It returns the token from prepareScope, and the caller uses that token for later scope
 * checks.
 */
internal suspend fun prepareBinding(
    active: ActivationCheckResult.Active,
    context: Context,
    prepareScope: suspend (Context, DeviceRemoteInfo, Long) -> ShopDataScopeToken
): ShopDataScopeToken {
    val appContext = context.applicationContext
    val bindingGeneration = active.bindingGeneration
    val bindingInfo = active.verifiedBinding.toLocalBindingInfo()
    // Runs with the binding generation from the activation result marked as active in
    // ShopDataScope. The lambda's return value is not used here.
    ShopDataScope.withActiveBindingGeneration(bindingGeneration) { bindingInfo }
    // prepareScope gets the application context, the local binding info and the same generation,
    // so the token it returns belongs to that generation.
    val token = prepareScope(appContext, bindingInfo, bindingGeneration)

    // Persist the confirmed access token for the prepared binding scope.
    val applicationContext = appContext.applicationContext
    val preparedInfo = active.verifiedBinding.toLocalBindingInfo()
    // The token is saved in the background, and the guard lambda lets the store check that the
    // prepared scope is still unchanged. The label records generation, serial and shop, for
    // example "activation prepared generation=3 sn=ABC shopId=42".
    CoreAccessTokenStore.persistInBackground(
        applicationContext,
        active.tokenConfirmation,
        "activation prepared generation=" + token.generation + " sn=" + preparedInfo.sn +
            " shopId=" + active.shopId,
        { ShopDataScope.requireUnchanged(token) }
    )
    return token
}
