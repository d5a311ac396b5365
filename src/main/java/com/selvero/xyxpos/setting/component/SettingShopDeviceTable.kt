/*
 * Draws the settings page's shop device list in one of two layouts, chosen by isPortraitWindow().
 * In landscape, a header card and one card per device share a seven-column weight grid. In
 * portrait, the header card draws nothing and each device becomes a stacked card of label and
 * value fields. Both layouts build the same unbind and make-primary buttons from
 * SettingShopDeviceUiState flags and the caller's shared canSetMaster flag, and report a tap by
 * handing the device back through the caller's callbacks. Nothing here holds state, so every
 * change on screen comes from the caller passing new device values.
 */
@file:JvmMultifileClass
@file:JvmName("DmsSettingEntryKt")

package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

// The shop device table of the settings page (device section), split out of DmsSettingEntry.kt;
// same JVM facade.
@Composable
fun DeviceField(label: String, value: String) {
    // Row spacing is taken out before the weights share the rest, so in a 700-wide row the label
    // gets 0.35 × 684 ≈ 239 and the value about 445.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        verticalAlignment = Alignment.Top,
    ) {
        // Label and value split width 35/65. Long values wrap instead of being cut.
        Text(
            text = label,
            modifier = Modifier.weight(0.35f),
            fontSize = 24.ssp(),
            lineHeight = 32.ssp(),
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.65f),
            fontSize = 24.ssp(),
            lineHeight = 32.ssp(),
        )
    }
}

@Composable
fun SettingPlaceholderCard(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes first, then the white rounded fill, then 32 of padding on every
    // side. Because the fill comes before the padding, the padding area is drawn white too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.sdp()))
            .padding(32.sdp(), 32.sdp()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The empty view has a 220 minimum height, plus 32 padding above and below, so the card is
        // never shorter than 284.
        CoreEmptyView(
            modifier = Modifier.fillMaxWidth().heightIn(min = 220.sdp()),
            title = title,
            description = description,
            imageSize = 110.sdp(),
        )
    }
}

@Composable
fun SettingShopDeviceActionButton(
    text: String,
    enabled: Boolean,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Disabled wins over primary. Primary is the white, red-text variant used for unbind; the
    // default is the filled brand colour.
    val background = if (!enabled) {
        Color(0xFFF3F4F6)
    } else if (primary) {
        Color.White
    } else {
        BrandOrange
    }
    // Text and border colours use the same disabled, primary, default order as the background, so
    // a button always takes all three colours from the same branch. For example, enabled = false
    // with primary = true gives the disabled set for all three.
    val textColor = if (!enabled) {
        Color(0xFF9CA3AF)
    } else if (primary) {
        Color(0xFFD92D20)
    } else {
        Color.White
    }
    val borderColor = if (!enabled) {
        Color(0xFFE5E7EB)
    } else if (primary) {
        Color(0xFFF5B8B2)
    } else {
        BrandOrange
    }
    val shape = RoundedCornerShape(8.sdp())
    // Modifier order matters here. Clip comes before background, which keeps the fill inside the
    // rounded shape, and the border is drawn on the same shape. Clickable sits before padding, so
    // the padding area also takes taps. With enabled false, the button still draws but drops taps.
    // fillMaxWidth makes it fill whatever width its parent gives, such as its weight share in the
    // portrait button row.
    val buttonModifier = modifier
        .fillMaxWidth()
        .heightIn(min = sdpAtLeast(44f, 44))
        .clip(shape)
        .background(background)
        .border(1.sdp(), borderColor, shape)
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 12.sdp(), vertical = 10.sdp())
    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Font size and line height each repeat the same isPortraitWindow() check, so a change to
        // one branch here needs its partner in the line-height block below.
        val fontSize = if (isPortraitWindow()) {
            currentComposeAutoSize().spAtLeast(22f, 12f)
        } else {
            16.ssp()
        }
        val lineHeight = if (isPortraitWindow()) {
            currentComposeAutoSize().spAtLeast(30f, 16f)
        } else {
            20.ssp()
        }
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = lineHeight,
        )
    }
}

@Composable
fun SettingShopDeviceActionCell(
    device: SettingShopDeviceUiState,
    modifier: Modifier = Modifier,
    canSetMaster: Boolean,
    onSetMasterClick: (SettingShopDeviceUiState) -> Unit,
    onDeleteClick: (SettingShopDeviceUiState) -> Unit,
) {
    // The cell always holds the unbind button and at most one more, stacked 8 apart and centred in
    // the cell's weight. With canSetMaster false, both buttons show disabled whatever the device
    // flags say.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unbind also requires the shared canSetMaster flag, and is disabled while an unbind for
        // this device is pending.
        SettingShopDeviceActionButton(
            text = stringResource(R.string.setting_device_unbind),
            enabled = canSetMaster && !device.unbindPending,
            primary = true,
            onClick = { onDeleteClick(device) },
        )
        // The make-primary button is never offered for the current host, and is shown only when
        // the device state asks for it.
        if (device.showSetMaster && !device.isHost) {
            // The button is shown but disabled when the shared flag is true and
            // device.canSetMaster is false, or the reverse. Both must be true to enable it.
            SettingShopDeviceActionButton(
                text = stringResource(R.string.core_common_make_primary),
                enabled = canSetMaster && device.canSetMaster,
                onClick = { onSetMasterClick(device) },
            )
        }
    }
}

@Composable
fun SettingShopDeviceCell(
    text: String,
    modifier: Modifier = Modifier,
    header: Boolean = false,
) {
    // Header cells keep one line at size 18 in SemiBold, while data cells allow two lines at size
    // 20 in Medium. Both pass 12 as minFontSize to CoreAutoSizeText and centre their text.
    CoreAutoSizeText(
        text = text,
        modifier = modifier,
        color = Color(if (header) 0xFF6B7280 else 0xFF111827),
        fontSize = if (header) 18.ssp() else 20.ssp(),
        minFontSize = 12.ssp(),
        fontWeight = if (header) FontWeight.SemiBold else FontWeight.Medium,
        textAlign = TextAlign.Center,
        maxLines = if (header) 1 else 2,
    )
}

@Composable
fun SettingShopDeviceDataRow(
    device: SettingShopDeviceUiState,
    canSetMaster: Boolean,
    onSetMasterClick: (SettingShopDeviceUiState) -> Unit,
    onDeleteClick: (SettingShopDeviceUiState) -> Unit,
) {
    // Portrait shows a stacked card instead of the table row, and the header card hides itself in
    // portrait to match.
    if (isPortraitWindow()) {
        // The return skips the Box below, so the portrait card has no row background and no
        // current-device marker. It still sits inside the Surface of SettingShopDeviceRowCard.
        SettingShopDevicePortraitContent(device, canSetMaster, onSetMasterClick, onDeleteClick)
        return
    }
    // A Box wraps the Row so the current-device marker below can be layered over the row's start
    // edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(8.sdp())),
    ) {
        // Column weights and their order must stay equal to SettingShopDeviceHeaderRow (1.4, 1.4,
        // 1, 0.8, 1.2, 0.9, 1.4), or cells drift out from under their headers.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.sdp())
                .padding(16.sdp(), 14.sdp()),
            horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingShopDeviceCell(device.name, Modifier.weight(1.4f))
            SettingShopDeviceCell(device.snText, Modifier.weight(1.4f))
            // An appVersion that is empty or only whitespace is replaced by "--" before
            // formatting, so the format string always receives deviceTypeText and a non-blank
            // version text.
            SettingShopDeviceCell(
                stringResource(
                    R.string.core_device_type_version_format,
                    device.deviceTypeText,
                    device.appVersion.ifBlank { "--" },
                ),
                Modifier.weight(1f),
            )
            SettingShopDeviceCell(device.roleText, Modifier.weight(0.8f))
            SettingShopDeviceCell(device.ipText, Modifier.weight(1.2f))
            // Unlike the other columns, online status is drawn as a pill rather than plain text;
            // see SettingShopDeviceUsageCell.
            SettingShopDeviceUsageCell(device, Modifier.weight(0.9f))
            SettingShopDeviceActionCell(
                device = device,
                modifier = Modifier.weight(1.4f),
                canSetMaster = canSetMaster,
                onSetMasterClick = onSetMasterClick,
                onDeleteClick = onDeleteClick,
            )
        }
        // Drawn over the row at the start edge to mark this device.
        if (device.isCurrentDevice) {
            // The marker is 4 wide at the start edge, inside the Row's 16 start padding, so it
            // never covers the name cell. It is 44 tall and vertically centred, so in a row at its
            // 72 minimum it leaves 14 clear above and below.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(4.sdp())
                    .height(44.sdp())
                    .background(BrandOrange, RoundedCornerShape(2.sdp())),
            )
        }
    }
}

@Composable
fun SettingShopDeviceHeaderCard(
    modifier: Modifier = Modifier,
) {
    // Returning early leaves no header in portrait. This must stay in step with the same check in
    // SettingShopDeviceDataRow, or portrait cards would sit under a landscape header.
    if (isPortraitWindow()) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White,
    ) {
        SettingShopDeviceHeaderRow()
    }
}

@Composable
fun SettingShopDeviceHeaderRow() {
    // Weights mirror SettingShopDeviceDataRow column for column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF3F4F6), RoundedCornerShape(8.sdp()))
            .padding(16.sdp(), 14.sdp()),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Seven headers have weights summing to 8.1. A 1.4 column gets 1.4/8.1 ≈ 17% of the width
        // left after 16 padding on each side and six 12 gaps. "SN" and "IP" are fixed text; the
        // other five come from string resources.
        SettingShopDeviceCell(stringResource(R.string.core_common_name), Modifier.weight(1.4f), true)
        SettingShopDeviceCell("SN", Modifier.weight(1.4f), true)
        SettingShopDeviceCell(stringResource(R.string.core_device_type_version), Modifier.weight(1f), true)
        SettingShopDeviceCell(stringResource(R.string.setting_host_client), Modifier.weight(0.8f), true)
        SettingShopDeviceCell("IP", Modifier.weight(1.2f), true)
        SettingShopDeviceCell(stringResource(R.string.setting_online_status), Modifier.weight(0.9f), true)
        SettingShopDeviceCell(stringResource(R.string.setting_operation), Modifier.weight(1.4f), true)
    }
}

@Composable
fun SettingShopDevicePortraitContent(
    device: SettingShopDeviceUiState,
    canSetMaster: Boolean,
    onSetMasterClick: (SettingShopDeviceUiState) -> Unit,
    onDeleteClick: (SettingShopDeviceUiState) -> Unit,
) {
    // This shows the same fields as the landscape row, except that online status is plain
    // usageText without the inUse pill colours.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.sdp()),
        verticalArrangement = Arrangement.spacedBy(16.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = device.name,
            fontSize = 28.ssp(),
            fontWeight = FontWeight.SemiBold,
            lineHeight = 36.ssp(),
        )
        DeviceField("SN", device.snText)
        DeviceField(
            stringResource(R.string.core_device_type_version),
            stringResource(
                R.string.core_device_type_version_format,
                device.deviceTypeText,
                device.appVersion.ifBlank { "--" },
            ),
        )
        DeviceField(stringResource(R.string.setting_host_client), device.roleText)
        DeviceField("IP", device.ipText)
        DeviceField(stringResource(R.string.setting_online_status), device.usageText)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.sdp()),
            verticalAlignment = Alignment.Top,
        ) {
            // These buttons repeat the enable and visibility rules of SettingShopDeviceActionCell,
            // so a rule change must be made in both places. Each button takes weight 1f: alone,
            // unbind fills the row, and with make-primary shown, each gets half of the width left
            // after the 16 gap.
            SettingShopDeviceActionButton(
                text = stringResource(R.string.setting_device_unbind),
                enabled = canSetMaster && !device.unbindPending,
                primary = true,
                modifier = Modifier.weight(1f),
                onClick = { onDeleteClick(device) },
            )
            if (device.showSetMaster && !device.isHost) {
                SettingShopDeviceActionButton(
                    text = stringResource(R.string.core_common_make_primary),
                    enabled = canSetMaster && device.canSetMaster,
                    modifier = Modifier.weight(1f),
                    onClick = { onSetMasterClick(device) },
                )
            }
        }
    }
}

@Composable
fun SettingShopDeviceRowCard(
    device: SettingShopDeviceUiState,
    modifier: Modifier = Modifier,
    canSetMaster: Boolean = true,
    onSetMasterClick: (SettingShopDeviceUiState) -> Unit = {},
    onDeleteClick: (SettingShopDeviceUiState) -> Unit = {},
) {
    // The defaults make canSetMaster true and both callbacks no-ops, so a caller passing only
    // device gets enabled buttons whose taps do nothing.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White,
    ) {
        SettingShopDeviceDataRow(
            device = device,
            canSetMaster = canSetMaster,
            onSetMasterClick = onSetMasterClick,
            onDeleteClick = onDeleteClick,
        )
    }
}

@Composable
fun SettingShopDeviceUsageCell(
    device: SettingShopDeviceUiState,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The pill fill is set before padding, so it covers the 14 by 7 padding around the text.
        // The 100 corner radius fully rounds the ends of any pill under 200 tall. Fill and text
        // colours depend only on inUse, which gives the pill two looks.
        Text(
            text = device.usageText,
            modifier = Modifier
                .background(
                    color = Color(if (device.inUse) 0xFFE8F8EF else 0xFFFFF1F2),
                    shape = RoundedCornerShape(100.sdp()),
                )
                .padding(horizontal = 14.sdp(), vertical = 7.sdp()),
            color = Color(if (device.inUse) 0xFF15803D else 0xFFB91C1C),
            fontSize = 18.ssp(),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
