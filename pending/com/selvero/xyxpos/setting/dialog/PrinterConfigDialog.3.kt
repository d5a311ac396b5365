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
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.ordersystem.advertisement.R

@Composable
internal fun KdsTextSettingDialog(
    title: String?,
    initialValue: String,
    placeholder: String?,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // The state is keyed on initialValue, so a new initial value throws away any unsaved edit.
    var textValue by remember(initialValue) { mutableStateOf(initialValue) }
    // This is recomputed on every recomposition. The field shows the raw text, while the trimmed
    // form is passed along separately.
    val normalizedValue = textValue.trim()

    CoreFormDialog(
        onDismiss = onDismiss,
        width = 900.dp,
    ) {
        kdsTextSettingDialogContent(
            onDismiss = onDismiss,
            textValue = textValue,
            normalizedValue = normalizedValue,
            title = title,
            placeholder = placeholder,
            onTextValueChange = { textValue = it },
            onSubmit = onSubmit,
        )
    }
}

@Composable
private fun KdsTimeoutDialogButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The first start padding sits outside the pill as a gap, the
    // click area covers the pill, and the last padding is inside it around the text.
    Box(
        modifier = Modifier
            .padding(start = 16.sdp())
            .background(backgroundColor, shape = CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44.dp, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.sdp(), vertical = 14.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
internal fun KdsTimeoutSettingDialog(
    initialSettings: KdsTimeoutSettings,
    onDismiss: () -> Unit,
    onSubmit: (KdsTimeoutSettings) -> Unit,
) {
    // All three fields are keyed on initialSettings, so new settings reset every slider together.
    var aboutToTimeoutMinutes by remember(initialSettings) {
        mutableStateOf(initialSettings.aboutToTimeoutMinutes)
    }
    var timeoutMinutes by remember(initialSettings) {
        mutableStateOf(initialSettings.timeoutMinutes)
    }
    var seriousTimeoutMinutes by remember(initialSettings) {
        mutableStateOf(initialSettings.seriousTimeoutMinutes)
    }
    // This is rebuilt on every recomposition, so it always matches the current slider positions.
    val updatedSettings = KdsTimeoutSettings(
        aboutToTimeoutMinutes = aboutToTimeoutMinutes,
        timeoutMinutes = timeoutMinutes,
        seriousTimeoutMinutes = seriousTimeoutMinutes,
    )

    CoreFormDialog(
        onDismiss = onDismiss,
        width = 720.dp,
    ) {
        kdsTimeoutSettingDialogContent(
            onDismiss = onDismiss,
            aboutToTimeoutMinutes = aboutToTimeoutMinutes,
            timeoutMinutes = timeoutMinutes,
            seriousTimeoutMinutes = seriousTimeoutMinutes,
            updatedSettings = updatedSettings,
            onAboutToTimeoutMinutesChange = { aboutToTimeoutMinutes = it },
            onTimeoutMinutesChange = { timeoutMinutes = it },
            onSeriousTimeoutMinutesChange = { seriousTimeoutMinutes = it },
            onSubmit = onSubmit,
        )
    }
}

/**
 * onValueChange passes the slider's raw Float straight through. Turning it back into whole minutes
 * is up to the caller.
 */
@Composable
private fun KdsTimeoutSliderRow(
    title: String,
    value: Int,
    onValueChange: (Float) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = stringResource(R.string.setting_min_format, value),
                color = Color(0xFF333333),
                fontSize = 24.ssp(),
            )
        }
        // Steps counts only the stops between the two ends, so 1..180 with 178 steps gives 180
        // stops one whole minute apart (180 - 2 = 178). Change the range and steps together, or
        // the thumb can land on fractional minutes.
        Slider(
            value = value.toFloat(),
            onValueChange = onValueChange,
            valueRange = 1f..180f,
            steps = 178,
        )
    }
}

/**
 * This has the same layout as KdsTimeoutDialogButton, so keep the two in step when changing
 * either.
 */
@Composable
internal fun KdsWorkDialogButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = 16.sdp())
            .background(backgroundColor, shape = CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44.dp, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.sdp(), vertical = 14.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
internal fun KdsWorkResponsibilityDialog(
    initialResponsibilities: Set<KdsWorkResponsibility>,
    onDismiss: () -> Unit,
    onSubmit: (Set<KdsWorkResponsibility>) -> Unit,
) {
    // An empty selection starts with every responsibility checked.
    var checkedResponsibilities by remember(initialResponsibilities) {
        // Keyed on initialResponsibilities, so a new initial set replaces whatever is currently
        // checked.
        mutableStateOf(
            if (initialResponsibilities.isEmpty()) {
                KdsWorkResponsibility.entries.toSet()
            } else {
                initialResponsibilities
            },
        )
    }

    CoreFormDialog(
        onDismiss = onDismiss,
        width = 640.dp,
    ) {
        kdsWorkResponsibilityDialogContent(
            onDismiss = onDismiss,
            checkedResponsibilities = checkedResponsibilities,
            onCheckedResponsibilitiesChange = { checkedResponsibilities = it },
            onSubmit = onSubmit,
        )
    }
}
