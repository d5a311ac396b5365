/*
 * Decoration box for a segment text field that centres the inner field across the full width. Only
 * for segment 0, when both the placeholder and second are blank, it first adds a transparent
 * one-character text at size 1.ssp.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.ssp

class PlaceholderDecoration(
    private val segment: Int,
    private val placeholder: String,
    private val second: String,
) : @Composable (@Composable () -> Unit, Composer, Int) -> Unit {
    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit, composer: Composer, changed: Int) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // All three conditions must hold. A non-blank placeholder or second string, or any
            // segment other than 0, skips the invisible text.
            if (placeholder.isBlank() && segment == 0 && second.isBlank()) {
                // Invisible one-character text while every segment is empty
                Text(
                    text = "Enter printer IP".take(1),
                    color = Color.Transparent,
                    fontSize = 1.ssp,
                )
            }
            // The inner field is always drawn, in the same centred Box and after the optional
            // text, so the two overlap rather than sit side by side.
            innerTextField()
        }
    }
}
