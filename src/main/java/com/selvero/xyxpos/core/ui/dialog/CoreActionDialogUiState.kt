/*
 * Holds what the action dialog shows; null progress hides its bar.
 */
package com.selvero.xyxpos.core.ui.dialog

data class CoreActionDialogUiState(
    val title: String,
    val message: String,
    val actions: List<CoreDialogAction>,
    val progress: Float?
)
