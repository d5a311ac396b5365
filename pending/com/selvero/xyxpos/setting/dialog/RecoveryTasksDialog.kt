package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

@Composable
fun BackgroundCategoryChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .heightIn(min = sdpAtLeast(44.0f, 48))
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick
            ),
        shape = RoundedCornerShape(sdp(24)),
        color = if (selected) Color(0xFFFFF0E8) else Color(0xFFF3F4F6),
        border = if (selected) BorderStroke(sdp(1), Color(0xFFFF5C00)) else null
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.padding(
                horizontal = sdp(16.0f),
                vertical = sdp(8.0f)
            )
        ) {
            CoreActionButtonText(
                text = label,
                fontSize = ssp(13),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
            )
        }
    }
}

@Composable
fun BackgroundGalleryTile(
    title: String,
    badge: String,
    preset: AppBackgroundPreset?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    measureBySize: Boolean = false
) {
    // Gallery tiles act as radio buttons in one group, while category chips use the tab role.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick
            ),
        shape = RoundedCornerShape(sdp(12)),
        color = Color.White,
        border = BorderStroke(
            width = sdp(if (selected) 2 else 1),
            color = if (selected) Color(0xFFFF5C00) else Color(0xFFDBE0E6)
        )
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(sdp(6.0f))) {
            // Only the top corners are clipped, matching the outer 12 sdp shape. The text row
            // below closes the bottom.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(topStart = sdp(12.0f), topEnd = sdp(12.0f)))
            ) {
                BackgroundPreview(
                    title = title,
                    preset = preset,
                    modifier = Modifier.fillMaxSize(),
                    measureBySize = measureBySize
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(8.0f)),
                modifier = Modifier.padding(horizontal = sdp(10.0f), vertical = sdp(8.0f))
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(sdp(2.0f)),
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = title,
                        color = Color(0xFF1C1917),
                        fontSize = ssp(13),
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                    Text(
                        text = badge,
                        color = Color(0xFF57534E),
                        fontSize = ssp(11),
                        maxLines = 1
                    )
                }
                Surface(
                    shape = RoundedCornerShape(sdp(999.0f)),
                    color = if (selected) Color(0xFFFFEDD5) else Color(0xFFF5F5F4),
                    border = BorderStroke(
                        sdp(1.0f),
                        if (selected) Color(0xFFFFC107) else Color(0xFFE5E7EB)
                    )
                ) {
                    Text(
                        text = if (selected) "React使用" else if (preset == null) "回退" else "可选",
                        color = if (selected) Color(0xFFFF4D00) else Color(0xFF78716C),
                        fontSize = ssp(10),
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = sdp(7.0f), vertical = sdp(2.0f))
                    )
                }
            }
        }
    }
}

@Composable
fun CashInitialAmountActionButton(
    text: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Order matters here. The start padding comes before background, so the 14 gap stays outside
    // the pill. The last padding comes after clickable, so it sits inside the touch area.
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(start = sdp(14))
            .widthIn(min = sdp(150), max = sdp(220))
            .heightIn(min = sdpAtLeast(44.0f, 52))
            .alpha(if (enabled) 1f else 0.45f)
            .background(
                color = if (primary) Color(0xFFFF5C00) else Color(0xFFF2F4F7),
                shape = CoreButtonTokens.PillShape
            )
            .clickable(
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = sdp(8), vertical = sdp(8))
    ) {
        CoreActionButtonText(
            text = text,
            color = if (primary) Color.White else Color(0xFF344054),
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun FileBrowserToolButton(
    text: String,
    emphasized: Boolean,
    onClick: () -> Unit
) {
    // Disabled unless emphasized, so a plain tool button cannot be pressed.
    OutlinedButton(
        onClick = onClick,
        enabled = emphasized,
        shape = RoundedCornerShape(sdp(12)),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = SettingBackgroundColors.Ink
        ),
        border = BorderStroke(
            width = sdp(1),
            color = SettingBackgroundColors.Border
        ),
        contentPadding = PaddingValues(
            horizontal = sdp(24.0f),
            vertical = sdp(8.0f)
        ),
        modifier = Modifier.heightIn(min = sdpAtLeast(44.0f, 56))
    ) {
        // Plain sp is used here, so this label does not follow the ssp scaling used by the other
        // buttons.
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun PrinterStallSelectionDialog(
    stalls: List<ShopStallEntity>,
    initialMode: PrinterKitchenPrintItemsMode,
    initialIds: Set<Long>,
    onDismiss: () -> Unit,
    onConfirm: (Set<Long>, PrinterKitchenPrintItemsMode) -> Unit
) {
    // remember has no key, so later changes to initialMode or initialIds do not reset the picks
    // while the dialog stays in composition.
    var printAll by remember { mutableStateOf(initialMode == PrinterKitchenPrintItemsMode.ALL) }
    // The seed may hold ids that are not in stalls. Every later change goes through the add
    // action, which only adds ids.
    var pendingStallIds by remember { mutableStateOf(initialIds) }
    // True when printing to all stalls, or when a non-empty pending selection only holds ids of available stalls.
    val canAddDelivery = printAll ||
        (pendingStallIds.isNotEmpty() && pendingStallIds.all { id -> stalls.any { it.id == id } })

    // The dialog width is a fixed 800 dp and is not passed through sdp, unlike the spacing inside
    // it.
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            width = 800.dp,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(sdp(12)),
            modifier = Modifier.padding(sdp(16))
        ) {
            Text(text = "选择打印档口", fontSize = ssp(18), lineHeight = ssp(24))
            // Choosing this row only sets printAll. It leaves pendingStallIds as they are, so
            // switching back to a stall keeps the earlier picks.
            PrinterStallChoiceRow(
                title = "全部档口",
                showAddButton = false,
                selected = printAll,
                onTitleClick = { printAll = true },
                onAddClick = {}
            )
            stalls.forEach { stall ->
                val checked = !printAll && stall.id in pendingStallIds
                // Stall rows never show a selection mark or selected state. Membership shows only
                // through the add button being disabled once checked.
                PrinterStallChoiceRow(
                    title = stall.name,
                    showAddButton = true,
                    showSelectionMark = false,
                    selected = false,
                    addEnabled = !printAll && !checked && canAddDelivery,
                    onTitleClick = { printAll = false },
                    onAddClick = {
                        printAll = false
                        if (stall.id !in pendingStallIds) {
                            // The guard above means a repeated tap on the same stall never creates
                            // a new set.
                            pendingStallIds = pendingStallIds + stall.id
                        }
                    }
                )
            }
            Row(
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth()
            ) {
                PrinterCriticalDialogButton(
                    text = "取消",
                    top = Color(0xFF525252),
                    bottom = Color(0xFF1C1917),
                    modifier = Modifier
                        .widthIn(min = sdpAtLeast(82.0f, 112))
                        .heightIn(min = sdpAtLeast(44.0f, 55)),
                    onClick = onDismiss
                )
                Spacer(Modifier.width(sdp(12)))
                PrinterCriticalDialogButton(
                    text = "确定",
                    top = Color(0xFFFFAF20),
                    bottom = Color(0xFFFF6B00),
                    modifier = Modifier
                        .widthIn(min = sdpAtLeast(82.0f, 112))
                        .heightIn(min = sdpAtLeast(44.0f, 55)),
                    onClick = {
                        onConfirm(
                            normalizePrinterStallSelection(printAll, pendingStallIds, stalls),
                            if (printAll) {
                                PrinterKitchenPrintItemsMode.ALL
                            } else {
                                PrinterKitchenPrintItemsMode.SELECTED
                            }
                        )
                    }
                )
            }
        }
    }
}

@Composable
fun RecoveryHeaderButton(
    label: String,
    primary: Boolean,
    enabled: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // Non-primary wins over enabled, so a non-primary button is always grey whatever enabled says.
    val containerColor = when {
        !primary -> Color(0xFFF1F2F4)
        enabled -> Color(0xFFFFE9E7)
        else -> Color(0xFFFFEEE5)
    }
    val contentColor = when {
        !primary -> Color(0xFF9A9DA3)
        enabled -> Color(0xFFD92D20)
        else -> Color(0xFFFF5C00)
    }
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .heightIn(min = sdpAtLeast(44.0f, 60))
            .background(containerColor, RoundedCornerShape(sdp(6)))
            .clickable(
                enabled = primary,
                onClick = onClick
            )
            .padding(horizontal = sdp(10), vertical = sdp(8))
    ) {
        CoreActionButtonText(
            text = label,
            color = contentColor,
            fontSize = ssp(20),
            fontWeight = FontWeight.SemiBold
        )
    }
}
