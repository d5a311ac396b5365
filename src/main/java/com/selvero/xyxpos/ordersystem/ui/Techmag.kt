/*
 * Builds the opening page's text styles by copying the Material theme's headline and body styles
 * with one fixed light colour and sizes from ssp; only the headline also turns semi-bold.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp

/** Text styles and colours of the opening (permission) page, on its dark background. */
internal object Techmag {
    @Composable
    fun headlineMedium(): TextStyle =
        MaterialTheme.typography.headlineMedium.copy(color = openingText(), fontSize = ssp(32), fontWeight = FontWeight.SemiBold)

    @Composable
    fun bodyMedium(): TextStyle =
        MaterialTheme.typography.bodyMedium.copy(color = openingText(), fontSize = ssp(20))

    fun openingText(): Color = Color(0xFFF5F7FA)

    /**
     * Kept apart from the text colour; neither style in this object uses it.
     */
    fun openingDanger(): Color = Color(0xFFFF6B6B)
}
