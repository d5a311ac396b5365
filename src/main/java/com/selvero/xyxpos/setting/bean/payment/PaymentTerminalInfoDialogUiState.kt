/*
 * Carries the ready-made text for a payment terminal information dialog.
 */
package com.selvero.xyxpos.setting.bean.payment

data class PaymentTerminalInfoDialogUiState(
    val title: String,
    val terminalName: String,
    val statusText: String,
    val description: String,
    val requirementLines: List<String>,
)
