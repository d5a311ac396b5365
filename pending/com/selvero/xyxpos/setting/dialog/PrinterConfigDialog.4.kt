package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState
import okio.CoreActionButtonText

@Composable
fun KdsWorkResponsibilityOptionRow(
    responsibility: KdsWorkResponsibility,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Modifier order matters: clickable comes before padding, so the padded area also takes the
    // tap, and the background is drawn first so it covers the full padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onClick)
            .padding(
                horizontal = sdp(20),
                vertical = sdp(14)
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The checkbox's checked-change callback ignores the new value and just forwards the click.
        CoreDialogCheckboxIndicator(
            selected,
            { onClick() }
        )
        Text(
            text = stringResource(
                when (responsibility) {
                    KdsWorkResponsibility.Prep -> R.string.core_common_prep
                    KdsWorkResponsibility.Make -> R.string.core_make
                    KdsWorkResponsibility.PassTheDishes -> R.string.core_pass_the_dishes
                }
            ),
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun KitchenConfigSummaryRow(
    label: String,
    value: String,
    dashed: Boolean = false,
    onClick: () -> Unit
) {
    // The 82 minimum keeps short rows the same height; rows with wrapped text still grow past it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(82))
            .background(Color.White, RoundedCornerShape(sdp(7)))
            .clickable(onClick = onClick)
            .padding(
                horizontal = sdp(24),
                vertical = sdp(12)
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon has no weight, so it is measured first and the two texts split the remaining
        // width 40/60.
        Text(
            text = label,
            color = Color(0xFF555D6A),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium,
            lineHeight = ssp(39),
            modifier = Modifier.weight(0.4f)
        )
        Text(
            text = value,
            color = Color(0xFF343B47),
            fontSize = ssp(23),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            lineHeight = ssp(34.5f),
            modifier = Modifier.weight(0.6f)
        )
        // dashed only changes the chevron direction; the row stays clickable either way.
        Icon(
            painter = painterResource(
                id = if (dashed) {
                    R.drawable.ic_setting_chevron_down
                } else {
                    R.drawable.ic_setting_chevron_right
                }
            ),
            contentDescription = null,
            modifier = Modifier.size(sdp(24)),
            tint = Color(0xFF8C94A2)
        )
    }
}

@Composable
fun PaymentTerminalDialogButton(
    text: String,
    onClick: () -> Unit
) {
    // heightIn comes before padding, so the minimum height includes the vertical padding;
    // clickable also comes before padding, so the whole pill takes the tap.
    Box(
        modifier = Modifier
            .background(Color(0xFFFF5C00), CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44f, 60))
            .clickable(onClick = onClick)
            .padding(
                horizontal = sdp(32),
                vertical = sdp(14)
            ),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = Color.White,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun PaymentTerminalInfoBlock(state: PaymentTerminalInfoDialogUiState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(12)))
            .padding(sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = state.terminalName,
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium
        )
        Text(
            text = state.statusText,
            color = Color(0xFFFF5C00),
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium
        )
        Text(
            text = state.description,
            color = Color(0xFF4B5563),
            fontSize = ssp(22)
        )
        // An empty requirementLines list adds no rows, and spacedBy puts gaps only between
        // children that exist.
        state.requirementLines.forEach { requirement ->
            Text(
                text = "- $requirement",
                color = Color(0xFF6B7280),
                fontSize = ssp(20)
            )
        }
    }
}

@Composable
fun PaymentTerminalInfoDialog(
    state: PaymentTerminalInfoDialogUiState,
    onDismiss: () -> Unit
) {
    CoreFormDialog(
        onDismiss = onDismiss,
        widthDp = 720f
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = sdp(32),
                    vertical = sdp(28)
                ),
            verticalArrangement = Arrangement.spacedBy(sdp(18)),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = state.title,
                color = Color(0xFF111827),
                fontSize = ssp(32),
                fontWeight = FontWeight.Bold
            )
            PaymentTerminalInfoBlock(state = state)
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Confirm has no action of its own and just dismisses the dialog, the same as
                // dismissing it any other way.
                PaymentTerminalDialogButton(
                    text = state.confirmText,
                    onClick = onDismiss
                )
            }
        }
    }
}
