/*
 * Renders a stateless dialog body for editing the three KDS timeout thresholds; the caller owns
 * all state. The three minute values are only displayed and passed to the sliders, and each slider
 * change goes back to the caller through its callback. The validity hint and the save action both
 * use `updatedSettings`, not the three minute values. So the caller must rebuild `updatedSettings`
 * after each change, or the hint and the submitted settings will not match the sliders.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlin.math.roundToInt

/**
 * Composable body of the KDS timeout setting dialog: a 720-wide surface holding the title row,
 * three timeout sliders, a hint while the settings are invalid, and the cancel and save buttons.
 */
@Composable
internal fun kdsTimeoutSettingDialogContent(
    onDismiss: () -> Unit,
    aboutToTimeoutMinutes: Int,
    timeoutMinutes: Int,
    seriousTimeoutMinutes: Int,
    updatedSettings: KdsTimeoutSettings,
    onAboutToTimeoutMinutesChange: (Int) -> Unit,
    onTimeoutMinutesChange: (Int) -> Unit,
    onSeriousTimeoutMinutesChange: (Int) -> Unit,
    onSubmit: (KdsTimeoutSettings) -> Unit,
) {
    Surface(
        modifier = Modifier.width(sdp(720)),
        shape = RoundedCornerShape(sdp(16)),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(24)),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title row's close button is hidden, and the cancel button below calls the same
            // `onDismiss`.
            CoreDialogTitleRow(onDismiss = onDismiss, showCloseButton = false) {
                Text(
                    text = stringResource(R.string.setting_timeout_settings),
                    color = Color(0xFF212521),
                    fontSize = ssp(28),
                    fontWeight = FontWeight.Bold,
                )
            }
            // Each slider reports a Float; the minutes kept are the nearest whole number.
            KdsTimeoutSliderRow(
                stringResource(R.string.setting_about_to_time_out),
                aboutToTimeoutMinutes,
            ) { onAboutToTimeoutMinutesChange(it.roundToInt()) }
            // `roundToInt` rounds a half upward, so a slider value of 7.5 becomes 8 while 7.49
            // becomes 7.
            KdsTimeoutSliderRow(
                stringResource(R.string.setting_timeout),
                timeoutMinutes,
            ) { onTimeoutMinutesChange(it.roundToInt()) }
            KdsTimeoutSliderRow(
                stringResource(R.string.setting_critical_timeout),
                seriousTimeoutMinutes,
            ) { onSeriousTimeoutMinutesChange(it.roundToInt()) }
            // The hint depends only on `updatedSettings.isValid()`, so it shows whatever the
            // caller's combined settings say, even if the minute values passed in differ from
            // them.
            if (!updatedSettings.isValid()) {
                Text(
                    text = stringResource(R.string.setting_please_ensure_that_the_upcoming_timeout_is_less_than_the),
                    color = Color(0xFFEF4444),
                    fontSize = ssp(20),
                )
            }
            // `Arrangement.End` pushes both buttons to the right edge, with cancel placed before
            // save.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KdsTimeoutDialogButton(
                    stringResource(R.string.core_common_cancel),
                    Color(0xFFF3F4F6),
                    Color(0xFF333333),
                    onDismiss,
                )
                // Save hands `updatedSettings` to `onSubmit` exactly as received, and this body
                // does not check its validity first.
                KdsTimeoutDialogButton(
                    stringResource(R.string.core_common_save),
                    Color(0xFFFF5C00),
                    Color.White,
                ) { onSubmit(updatedSettings) }
            }
        }
    }
}
