/*
 * Holds a title and a progress value that can be null.
 */
package com.selvero.xyxpos.ordersystem.activation

data class ActivationImportState(
    val title: String,
    val progress: Float?
)
