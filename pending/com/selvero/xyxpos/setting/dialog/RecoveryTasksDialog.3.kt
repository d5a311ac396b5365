package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.storage.CoreLocalImageStorageKind
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.ordersystem.advertisement.R

// The setting-background dialog's bottom row with the dismiss and confirm buttons.
@Composable
fun SettingBackgroundDialogActions(
    primaryLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean,
    dismissEnabled: Boolean = true,
    modifier: Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        verticalAlignment = Alignment.Top,
    ) {
        // The 152 and 180 weights split the row width left after the 16sdp gap. Cancel gets
        // 152/332, about 46%, and confirm gets 180/332, about 54%.
        OutlinedButton(
            onClick = onDismiss,
            enabled = dismissEnabled,
            modifier = Modifier
                .weight(152f)
                .heightIn(min = sdpAtLeast(44f, 64)),
            shape = RoundedCornerShape(sdp(999)),
            border = BorderStroke(sdp(2), Color(0xFFE4E4E4)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = SettingBackgroundColors.Ink),
            contentPadding = contentPadding(0),
        ) {
            // A single line with an ellipsis stops a long translated label from growing the
            // button's height.
            Text(
                text = stringResource(R.string.common_cancel),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Button(
            onClick = onConfirm,
            enabled = confirmEnabled,
            modifier = Modifier
                .weight(180f)
                .heightIn(min = sdpAtLeast(44f, 64)),
            shape = RoundedCornerShape(sdp(999)),
            colors = ButtonDefaults.buttonColors(
                containerColor = SettingBackgroundColors.Accent,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFFECEEF2),
                disabledContentColor = Color(0xFF9BA3AF),
            ),
            contentPadding = contentPadding(0),
        ) {
            // primaryLabel is also the header title, so the confirm button repeats the dialog's
            // title.
            Text(
                text = primaryLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * imagePickerEnabled also gates closing: when it is false the header close button is hidden and
 * Cancel is disabled, so the dialog can only be left through onApply.
 */
@Composable
internal fun SettingBackgroundDialogContent(
    primaryLabel: String,
    closeLabel: String,
    imagePickerEnabled: Boolean,
    confirmEnabled: Boolean,
    onDismiss: () -> Unit,
    onDefault: () -> Unit,
    onCustom: () -> Unit,
    onBrowse: () -> Unit,
    onApply: () -> Unit,
    confirmDisabledReason: AppBackgroundPreset?,
    content: LazyListScope.() -> Unit,
) {
    val isPortrait = isPortraitWindow()
    // Landscape gets 1440dp so the preview and options fit side by side. Portrait stacks them at
    // 540dp.
    val dialogWidth = if (isPortrait) 540.dp else 1440.dp
    CoreDialogContentScope(
        width = dialogWidth,
    ) {
        // Pin the title and actions while the preview and picker scroll.
        SettingBackgroundDialogHeader(
            title = primaryLabel,
            onDismiss = onDismiss,
            closable = imagePickerEnabled,
        )
        // weight(1f) gives the list all height left between the header and the actions. Only this
        // region scrolls, and the divider and buttons stay at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(
                    horizontal = sdp(32),
                    vertical = sdp(18),
                ),
            verticalArrangement = Arrangement.spacedBy(sdp(18)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The preview and options panel form the first list item. Items added by content()
            // always follow it and scroll with it.
            item {
                if (isPortrait) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(sdp(18)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The preview is driven by confirmDisabledReason, and null is passed
                        // through unchanged.
                        SettingBackgroundPreviewCard(
                            widthFraction = 1f,
                            preset = confirmDisabledReason,
                            modifier = Modifier.height(sdp(356)),
                        )
                        SettingBackgroundOptionsPanel(
                            modifier = Modifier.fillMaxWidth(),
                            portrait = true,
                            imagePickerEnabled = imagePickerEnabled,
                            confirmEnabled = confirmEnabled,
                            confirmDisabledReason = confirmDisabledReason,
                            onDefault = onDefault,
                            onCustom = onCustom,
                            onBrowse = onBrowse,
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The preview's 0.62 fraction and the options panel's 0.38 weight add up
                        // to 1 and give a 62/38 split, with a fixed 34sdp spacer between them.
                        SettingBackgroundPreviewCard(
                            widthFraction = 0.62f,
                            preset = confirmDisabledReason,
                            modifier = Modifier.height(sdp(680)),
                        )
                        Spacer(modifier = Modifier.width(sdp(34)))
                        SettingBackgroundOptionsPanel(
                            modifier = Modifier.weight(0.38f),
                            portrait = false,
                            imagePickerEnabled = imagePickerEnabled,
                            confirmEnabled = confirmEnabled,
                            confirmDisabledReason = confirmDisabledReason,
                            onDefault = onDefault,
                            onCustom = onCustom,
                            onBrowse = onBrowse,
                        )
                    }
                }
            }
            content()
        }
        HorizontalDivider(
            thickness = sdp(1),
            color = Color(0xFFDCE6F1),
        )
        // dismissEnabled follows imagePickerEnabled rather than confirmEnabled, so Cancel and the
        // header close button are always enabled or disabled together.
        SettingBackgroundDialogActions(
            primaryLabel = primaryLabel,
            onDismiss = onDismiss,
            onConfirm = onApply,
            confirmEnabled = confirmEnabled,
            dismissEnabled = imagePickerEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = sdp(8),
                    bottom = sdp(28),
                ),
        )
    }
}

// The setting-background dialog header strip.
@Composable
fun SettingBackgroundDialogHeader(
    title: String,
    onDismiss: () -> Unit,
    closable: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = sdp(32),
                vertical = sdp(18),
            ),
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(sdpAtLeast(48f, 64)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(sdp(52))
                    .background(SettingBackgroundColors.AccentBackground, RoundedCornerShape(sdp(12))),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.background_image),
                    contentDescription = null,
                    modifier = Modifier.size(sdp(30)),
                )
            }
        }
        // weight(1f) lets the title fill the space between the icon tile and the close button, and
        // TextAlign.Center centres it there.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = SettingBackgroundColors.Ink,
            fontSize = ssp(32),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // closable only changes visibility. onDismiss is still wired the same way.
        CoreDialogCloseButton(
            onClick = onDismiss,
            visible = closable,
            contentColor = Color.White,
            iconTint = SettingBackgroundColors.Secondary,
            buttonSizeDp = 64.dp,
            targetSizeDp = 64.dp,
            iconSizeDp = 32.dp,
        )
    }
    HorizontalDivider(
        thickness = sdp(1),
        color = Color(0xFFE5E7EB),
    )
}

// The file-picker card for a single background image entry.
@Composable
fun SettingBackgroundFileCard(
    entry: CoreLocalImageEntry,
    selected: Boolean,
    enabled: Boolean,
    isDefault: Boolean,
    onClick: () -> Unit,
) {
    val storageKind = entry.storageKind
    // A default entry shows its storage kind instead of a name, and any kind other than INTERNAL
    // reads as external. Other entries repeat entry.name here, so both text lines show the name.
    val pathLabel = if (isDefault) {
        stringResource(
            if (storageKind == CoreLocalImageStorageKind.INTERNAL) {
                R.string.setting_background_internal_storage
            } else {
                R.string.setting_background_external_storage
            },
        )
    } else {
        entry.name
    }
    // Folders get a plain clickable with no selection state. Files get selectable with the
    // RadioButton role, so accessibility services announce them as selected or not selected.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (entry.directory) {
                    Modifier.clickable(
                        enabled = enabled,
                        onClick = onClick,
                    )
                } else {
                    Modifier.selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = onClick,
                    )
                },
            ),
        shape = RoundedCornerShape(sdp(16)),
        color = if (selected) SettingBackgroundColors.AccentBackground else SettingBackgroundColors.Subtle,
        border = BorderStroke(
            sdp(if (selected) 2 else 1),
            if (selected) SettingBackgroundColors.Accent else SettingBackgroundColors.Border,
        ),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = sdp(18),
                vertical = sdp(16),
            ),
            horizontalArrangement = Arrangement.spacedBy(sdp(14)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(sdp(58))
                    .background(Color.White, RoundedCornerShape(sdp(12))),
                contentAlignment = Alignment.Center,
            ) {
                // File entries get a generic placeholder icon instead of a thumbnail. entry.name
                // is its content description for both files and folders.
                Icon(
                    imageVector = if (entry.directory) Icons.Default.Folder else Icons.Default.ImageNotSupported,
                    contentDescription = entry.name,
                    modifier = Modifier.size(sdp(28)),
                    tint = if (entry.directory) {
                        SettingBackgroundColors.Accent
                    } else {
                        SettingBackgroundColors.Secondary
                    },
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(sdp(2)),
            ) {
                Text(
                    text = if (isDefault) stringResource(R.string.setting_background_built_in) else entry.name,
                    color = SettingBackgroundColors.Ink,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The second line allows two lines because storage labels and names can be long.
                // The title line stays at one line.
                Text(
                    text = pathLabel,
                    color = SettingBackgroundColors.Secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Selected cards show a check mark; folders show a chevron.
            if (selected) {
                // The check mark takes precedence, so a selected folder shows the check instead of
                // the chevron.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier
                        .size(sdp(24))
                        .background(SettingBackgroundColors.Accent, CircleShape)
                        .padding(sdp(4)),
                    tint = Color.White,
                )
            } else if (entry.directory) {
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = SettingBackgroundColors.Secondary,
                )
            }
        }
    }
}
