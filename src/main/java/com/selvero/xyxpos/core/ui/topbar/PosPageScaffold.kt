/*
 * Builds the page frame and top bar of a POS screen in Jetpack Compose: the scaffold puts a header
 * above a content area that takes the remaining height, and the top bar picks a portrait, stacked
 * or side-by-side layout. All three layouts end in PosTopBarTrailingContent, which places the
 * search field, date clock, status chips, avatar and time clock in one adaptive flow row. User
 * input leaves these composables only through the onAction callback as PosTopBarAction values
 * (SearchClick, SearchTextChange, StatusClick). Status chips turn a status key string plus
 * availability, transport and signal fields into an icon, colours and an accessibility label. The
 * power chip is first refreshed with the live battery state.
 */
package com.selvero.xyxpos.core.ui.topbar

import android.util.TypedValue
import android.view.Gravity
import android.widget.TextClock
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.network.CoreWifiSignalLevel
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.battery.CoreBatteryIndicator
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.battery.rememberCoreBatteryState
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * 页面骨架：固定头部区域 + 通过 weight 撑开的正文区域。
 */
@Composable
fun PosPageScaffold(
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The header is measured at its own height first, and the Box with weight(1f) then takes every
    // pixel left over. So content never pushes the header off screen, whatever size the content
    // asks for.
    Column(modifier = modifier.fillMaxSize()) {
        header()

        val trace = LocalFlowTrace.current
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            content()
        }
    }
}

/**
 * 页面顶栏：竖屏窗口、窄窗口和宽窗口分别使用不同的布局。
 */
@Composable
fun PosTopBar(
    state: PosTopBarState,
    onAction: (PosTopBarAction) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    dateContent: @Composable () -> String? = { null },
    leadingAction: @Composable () -> Unit = {}
) {
    val windowMetrics = LocalComposeWindowMetrics.current
    val trace = LocalFlowTrace.current
    // The portrait branch returns early, so the landscape layouts below are used only when
    // isPortraitWindow() is false.
    if (isPortraitWindow()) {
        // With compact set, the whole bar gets a plain white rectangle behind it. Otherwise it
        // stays transparent over whatever the caller draws.
        CorePortraitContentScope(
            900f,
            modifier.fillMaxWidth().then(
                if (compact) Modifier.background(Color.White, RectangleShape) else Modifier
            )
        ) {
            PosTopBarPortraitStatusRow(
                state = state,
                onAction = onAction,
                compact = compact,
                dateContent = dateContent,
                leadingAction = leadingAction
            )
        }
        return
    }

    // For example, a scale factor of 1.5 gives a threshold of 1680; an available width of 1200 is
    // below it, so the bar stacks. An available width of 0 fails the greater-than-zero check and
    // always gets the wide row. A negative scale factor is clamped to 0, which gives a threshold
    // of 0, so the stacked layout is never chosen.
    val scaledBasePx = 1120f * currentComposeAutoSize().scaleFactor.coerceAtLeast(0f)
    // 可用宽度小于缩放后的基准宽度时，左右两部分改为上下排列。
    val compactLayout = windowMetrics.availableWidth.value > 0f && windowMetrics.availableWidth.value < scaledBasePx
    if (compactLayout) {
        // Stacked layout: the leading action sits on its own full-width line, and the trailing
        // content gets a full-width line below it, 14 units apart.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(
                    horizontal = sdp(16),
                    vertical = sdp(22)
                ),
            verticalArrangement = Arrangement.spacedBy(sdp(14))
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart
            ) {
                leadingAction()
            }
            PosTopBarTrailingContent(
                state = state,
                onAction = onAction,
                dateContent = dateContent,
                modifier = Modifier.fillMaxWidth()
            )
        }
        return
    }

    // Wide layout: the leading box takes weight 1f, so it absorbs all spare width. The trailing
    // content keeps its natural width at the right edge. Top alignment keeps a taller, wrapped
    // trailing row from pulling the leading action down.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = sdp(16),
                vertical = sdp(22)
            ),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            leadingAction()
        }
        Spacer(
            modifier = Modifier.width(sdpAtLeast(12f, 18))
        )
        PosTopBarTrailingContent(
            state = state,
            onAction = onAction,
            dateContent = dateContent
        )
    }
}

/**
 * 竖屏顶栏：首行内容在上，状态区在下；紧凑模式且没有状态项时只显示首行内容。
 */
@Composable
fun PosTopBarPortraitStatusRow(
    state: PosTopBarState,
    onAction: (PosTopBarAction) -> Unit,
    compact: Boolean,
    dateContent: @Composable () -> String?,
    leadingAction: @Composable () -> Unit
) {
    // Compact mode shrinks the side padding, the vertical padding and the gap between the two
    // lines. The trailing row is pushed to the right by the CenterEnd box inside
    // PosTopBarTrailingContent, even though this column aligns to the start.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = if (compact) sdpAtLeast(10f, 24) else sdp(20),
                vertical = if (compact) sdp(8) else sdp(16)
            ),
        verticalArrangement = Arrangement.spacedBy(if (compact) sdp(4) else sdp(16)),
        horizontalAlignment = Alignment.Start
    ) {
        // The leading action is always drawn, even when the status area below is dropped.
        leadingAction()
        // In compact mode the trailing content is hidden when there are no status items.
        if (!(compact && state.statusItems.isEmpty())) {
            PosTopBarTrailingContent(
                state = state,
                onAction = onAction,
                dateContent = dateContent,
                modifier = Modifier.fillMaxWidth(),
                compact = compact
            )
        }
    }
}

/**
 * Draws the right-hand cluster in a fixed order: search, date, status chips, avatar, time. The
 * CenterEnd box keeps the row flush right when it is narrower than the space given. Compact mode
 * cuts the gap between items from 18 to 8 units.
 */
@Composable
fun PosTopBarTrailingContent(
    state: PosTopBarState,
    onAction: (PosTopBarAction) -> Unit,
    dateContent: @Composable () -> String?,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd
    ) {
        CoreAdaptiveFlowRow(
            horizontalArrangement = Arrangement.spacedBy(sdp(if (compact) 8 else 18))
        ) {
            // The search chip is the only item that can raise SearchClick and SearchTextChange;
            // every edit is forwarded as a SearchTextChange carrying the new text.
            if (state.searchVisible) {
                PosTopBarSearchChip(
                    state.searchHint,
                    { onAction(PosTopBarAction.SearchClick) },
                    { keyword -> onAction(PosTopBarAction.SearchTextChange(keyword)) }
                )
            }
            // With compact set the clock uses CompactTopBarInk, otherwise a fixed light colour.
            PosTopBarDateClock(
                compact,
                (if (compact) CompactTopBarInk else Color(0xFFF6F6F6)).toArgb(),
                dateContent
            )
            // One chip per status item, in list order. A chip whose key has no icon draws nothing,
            // so unknown keys take no space and no clicks.
            state.statusItems.forEach { item ->
                PosTopBarLiveStatusChip(item, onAction, compact)
            }
            if (state.accountAvatarVisible) {
                PosTopBarAvatar(state.avatarText, state.avatarUrl)
            }
            // The time clock is always shown and always comes last, whatever state holds.
            PosTopBarTimeClock(compact)
        }
    }
}

/**
 * 状态按钮：电量项使用实时电量，点击时发出 StatusClick。
 */
@Composable
fun PosTopBarLiveStatusChip(
    state: PosTopBarStatusUiState,
    onAction: (PosTopBarAction) -> Unit,
    compact: Boolean
) {
    // Only the "power" item is rebuilt. copy keeps every other field and swaps in the battery
    // state that rememberCoreBatteryState keeps current. Every other key passes through unchanged.
    val shownState = if (state.statusKey == "power") {
        val battery by rememberCoreBatteryState()
        state.copy(batteryState = battery)
    } else {
        state
    }
    PosTopBarStatusChip(
        state = shownState,
        // The shown state goes out, so a power click reports the live battery level.
        onClick = { onAction(PosTopBarAction.StatusClick(shownState)) },
        compact = compact
    )
}

/**
 * 搜索框：圆角托盘内显示搜索图标与输入文字；点击图标发出搜索，输入变化时回调新文字。
 */
@Composable
fun PosTopBarSearchChip(
    text: String,
    onClick: () -> Unit,
    onTextChange: (String) -> Unit
) {
    // The pill has a fixed height and a minimum width, and grows with its text. Only the magnifier
    // icon is clickable. Edits travel separately through onTextChange.
    Row(
        modifier = Modifier
            .height(sdp(64))
            .widthIn(min = sdp(240))
            .clip(CircleShape)
            .background(Color(0x26FFFFFF))
            .padding(horizontal = sdp(18)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = stringResource(R.string.core_common_search),
            tint = Color.White,
            modifier = Modifier
                .size(sdp(28))
                .clickable(onClick = onClick)
        )
        Spacer(modifier = Modifier.width(sdp(10)))
        // The field is controlled by the text parameter, so a typed character shows only after the
        // caller passes the new string back in on recomposition.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = ssp(22)),
            cursorBrush = SolidColor(Color.White)
        )
    }
}

/**
 * Foreground colour for compact mode. It is used for the date and time text and for the tint of an
 * available compact status chip.
 */
val CompactTopBarInk = Color(0xFF4B5260)

/**
 * Foreground tint for a compact status chip whose state is not available.
 */
val CompactTopBarWarning = Color(0xFFC83C2D)

/**
 * Tray colour behind an available compact status chip. An unavailable compact chip uses a light
 * red tray instead.
 */
val CompactTopBarStatusBackground = Color(0xFFF3F4F7)
/**
 * 顶栏状态按钮：圆形托盘内显示状态图标，数量大于 0 时在右上角叠加数量徽标。
 */
@Composable
fun PosTopBarStatusChip(
    state: PosTopBarStatusUiState,
    onClick: () -> Unit,
    compact: Boolean = false
) {
    val batteryState = state.batteryState
    val available = state.available
    val statusKey = state.statusKey
    // 电量状态使用自定义电量图标，其余状态使用图标资源或矢量图标。
    val isPowerChip = statusKey == "power"
    // Only the three service keys get a drawable. Network picks Ethernet icons only for ETHERNET;
    // any other transport, including null, takes the Wi-Fi path. For example, network + available
    // + STRONG gives the strong-signal icon. If available is false, the disconnected Wi-Fi icon is
    // used whatever the signal level.
    val serviceStatusIcon = when (statusKey) {
        "master_link" -> if (available) R.drawable.core_ic_master_link_online else R.drawable.core_ic_master_link_offline
        "server_push" -> if (available) R.drawable.core_ic_cloud_online else R.drawable.core_ic_cloud_offline
        "network" -> when (state.networkTransport) {
            CoreNetworkTransport.ETHERNET -> {
                if (available) R.drawable.core_ic_ethernet_online else R.drawable.core_ic_ethernet_offline
            }
            else -> {
                if (!available) {
                    R.drawable.core_ic_wifi_disconnected
                } else when (state.wifiSignalLevel) {
                    null, CoreWifiSignalLevel.UNKNOWN, CoreWifiSignalLevel.DISCONNECTED -> R.drawable.core_ic_wifi_disconnected
                    CoreWifiSignalLevel.STRONG -> R.drawable.core_ic_wifi_signal_strong
                    CoreWifiSignalLevel.GOOD -> R.drawable.core_ic_wifi_signal_good
                    CoreWifiSignalLevel.WEAK -> R.drawable.core_ic_wifi_signal_weak
                    CoreWifiSignalLevel.VERY_WEAK -> R.drawable.core_ic_wifi_signal_very_weak
                }
            }
        }
        else -> null
    }
    // 没有可用图标时不绘制空按钮。
    val fallbackIcon = when (statusKey) {
        "approval" -> Icons.Outlined.Assignment
        "recovery" -> Icons.Default.Restore
        else -> null
    }
    // For example, "power" always goes on and "approval" goes on with its vector fallback. A key
    // such as "printer" has neither icon, so it returns before any layout and leaves no click
    // target.
    if (!isPowerChip && fallbackIcon == null && serviceStatusIcon == null) return
    // A null battery state falls back to a default CoreBatteryState for the label. A battery that
    // is not present reads as external power; otherwise the level goes into the charging or level
    // string.
    val accessibilityLabel = when (statusKey) {
        "approval" -> stringResource(R.string.core_top_bar_pending_review)
        "recovery" -> stringResource(R.string.core_top_bar_recovery_tasks)
        "network" -> stringResource(
            if (available) R.string.core_top_bar_network_connected
            else R.string.core_top_bar_network_disconnected
        )
        "master_link" -> stringResource(
            if (available) R.string.core_top_bar_master_connected
            else R.string.core_top_bar_master_disconnected
        )
        "server_push" -> stringResource(
            if (available) R.string.core_top_bar_server_connected
            else R.string.core_top_bar_server_disconnected
        )
        "power" -> (batteryState ?: CoreBatteryState()).let { state ->
            when {
                !state.present -> stringResource(R.string.core_top_bar_external_power)
                state.charging -> stringResource(R.string.core_top_bar_battery_charging, state.level)
                else -> stringResource(R.string.core_top_bar_battery_level, state.level)
            }
        }
        else -> ""
    }
    // 紧凑态按可用状态区分前景色和托盘色；普通态下非服务类且不可用的状态使用警示托盘色。
    val buttonSize = if (compact) sdpAtLeast(24f, 64) else (currentComposeAutoSize().scaleFactor.coerceAtLeast(0f) * 64f).dp
    // Outside compact mode the foreground is white no matter what available says. Availability
    // then shows only through the tray colour or the drawable.
    val chipColor = when {
        compact && available -> CompactTopBarInk
        compact -> CompactTopBarWarning
        else -> Color.White
    }
    // For example, in normal mode an unavailable "approval" chip gets the translucent red tray. An
    // unavailable "network" chip keeps the translucent white tray, and its offline state shows
    // through the offline drawable instead.
    val containerColor = when {
        compact && available -> CompactTopBarStatusBackground
        compact -> Color(0xFFFFEEE9)
        statusKey.equals("server_push") || statusKey.equals("master_link") || statusKey.equals("network") || available -> Color(0x26FFFFFF)
        else -> Color(0x99C93C2E)
    }
    // The outer box is the click target and the badge anchor. In compact mode it can be wider than
    // the circular tray, which stays centred at buttonSize. In normal mode the width is
    // buttonSize: for example, a scale factor of 1.5 gives 96.dp.
    val buttonWidth = if (compact) sdpAtLeast(44f, 94) else buttonSize
    val buttonHeight = buttonSize
    Box(
        modifier = Modifier
            .width(buttonWidth)
            .height(buttonHeight)
            .clickable(onClick = onClick)
    ) {
        // 状态托盘居中显示，数量徽标单独浮在右上角。
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(buttonSize)
                .clip(CircleShape)
                .background(containerColor)
        ) {
            // The power chip draws the battery indicator in the chip foreground colour; a null
            // battery state shows the default CoreBatteryState.
            if (isPowerChip) {
                CoreBatteryIndicator(
                    state = batteryState ?: CoreBatteryState(),
                    color = chipColor,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(sdp(32))
                        .height(sdp(18))
                )
            } else {
                // A drawable takes priority; the vector fallback is used only when no drawable
                // exists for the key, so each chip draws at most one icon.
                serviceStatusIcon?.let { iconRes ->
                    // 图标资源默认保持原色，紧凑态改用状态前景色着色。
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = accessibilityLabel,
                        tint = if (compact) chipColor else Color.Unspecified,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(sdp(32))
                    )
                } ?: fallbackIcon?.let { imageVector ->
                    Icon(
                        imageVector = imageVector,
                        contentDescription = accessibilityLabel,
                        tint = chipColor,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(sdp(28))
                    )
                }
            }
        }

        // A null or zero count draws no badge. The text caps at two digits: a count of 7 shows
        // "7", and 150 shows "99+".
        val statusBadgeCount = state.badgeCount
        if (statusBadgeCount != null && statusBadgeCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .height(sdp(26))
                    .widthIn(min = sdp(26))
                    .clip(CircleShape)
                    .background(Color(0xFFE53935))
                    .padding(horizontal = sdp(5), vertical = 0.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (statusBadgeCount > 99) "99+" else statusBadgeCount.toString(),
                    color = Color.White,
                    fontSize = ssp(15),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = ssp(15),
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Shows the shop-local time through a platform TextClock. Size, colour and time zone are pushed
 * into the view from Compose state on each recomposition.
 */
@Composable
fun PosTopBarTimeClock(
    compact: Boolean = false
) {
    // Collecting with lifecycle stops updates while the screen is below the started state. A new
    // zone id triggers recomposition, and so the update block below.
    val timeZoneId by CoreTimeManager.shopTimeZoneIdState.collectAsStateWithLifecycle()
    val textSize = if (compact) sspAtLeast(11f, 25) else ssp(26)
    val textColor = if (compact) CompactTopBarInk.toArgb() else Color.White.toArgb()
    val density = LocalDensity.current
    // TextClock takes a raw pixel size here, so the sp value is converted with the current density
    // first.
    val textSizePx = with(density) { textSize.toPx() }

    // 使用原生 TextClock 显示时间，字号、颜色和商户时区随状态更新。
    AndroidView(
        factory = { context ->
            TextClock(context).apply {
                // Dropping font padding and centring keep the digits vertically centred inside the
                // fixed-height slot set by the modifier.
                includeFontPadding = false
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(textColor)
                // TextClock applies format24Hour only while the system is in 24-hour mode;
                // format12Hour is left at its default.
                format24Hour = "HH:mm"
                // A null or blank id leaves the clock on its default zone.
                timeZoneId?.takeIf(String::isNotBlank)?.let { timeZone = it }
            }
        },
        update = { timeClock ->
            timeClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            timeClock.setTextColor(textColor)
            val targetTimeZone = timeZoneId?.takeIf(String::isNotBlank)
            if (timeClock.timeZone != targetTimeZone) {
                // The zone is assigned only when it differs, so an unchanged id does not touch the
                // view on every update. A null target returns TextClock to the system default
                // zone.
                timeClock.timeZone = targetTimeZone
            }
        },
        modifier = Modifier
            .height(sdpAtLeast(if (compact) 24f else 48f, 64))
    )
}

/**
 * Circular avatar slot on a translucent tray. The initial is drawn in a blue fallback when
 * CoreRemoteAvatarImage shows no image.
 */
@Composable
fun PosTopBarAvatar(
    initial: String,
    imageUrl: String?
) {
    Box(
        modifier = Modifier
            .size(sdp(76))
            .clip(CircleShape)
            .background(Color(0x26FFFFFF))
    ) {
        // 头像加载失败时显示首字母占位。
        CoreRemoteAvatarImage(
            imageUrl = imageUrl,
            modifier = Modifier.fillMaxSize(),
            fallback = {
                Text(
                    text = initial,
                    color = Color(0xFF005BFF),
                    fontSize = ssp(27),
                    fontWeight = FontWeight.Black
                )
            }
        )
    }
}
