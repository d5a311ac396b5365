/*
 * Adapts a confirm/dismiss slot to the network-required content: confirm becomes the
 * Wi-Fi-settings action, and dismiss passes through unchanged.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.core.language.AppLanguage

@Composable
internal fun ActivationNetworkRequiredDialogContentSlot(
    language: AppLanguage,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    ActivationNetworkRequiredDialogContent(
        language = language,
        onDismiss = onDismiss,
        onOpenWifiSettings = onConfirm
    )
}
