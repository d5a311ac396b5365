/*
 * Builds the app theme by reading font-scale and card-background levels from their stores as
 * lifecycle-aware state. It replaces the ambient density with one whose font scale is at least 1,
 * and sizes layouts from a design width and the chosen font-scale factor. It then provides these
 * values through composition locals and wraps the content in MaterialTheme.
 */
package com.selvero.xyxpos.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.card.LocalAppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore

/**
 * A light-only scheme; roles not listed keep the lightColorScheme defaults.
 */
val LightColors = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Mist,
    background = Mist,
    onBackground = Color.Black,
    surface = Mist,
    onSurface = Color.Black,
    surfaceVariant = SoftSky,
    onSurfaceVariant = Color(0xFF6B7280)
)

@Composable
fun OrderSystemTheme(
    designWidthDp: Float = 1920f, // 设计稿逻辑宽度
    content: @Composable () -> Unit
) {
    // A new level emitted by either store recomposes the theme with updated providers.
    val appFontScaleLevel by AppFontScaleStore.level.collectAsStateWithLifecycle()
    val appCardBackgroundLevel by AppCardBackgroundStore.level.collectAsStateWithLifecycle()
    val baseDensity = LocalDensity.current
    // Never let the system font scale shrink text below 1x
    val safeFontScale = baseDensity.fontScale.coerceAtLeast(1f)
    // Keyed on both inputs, so the Density object changes only when they do. A system scale of
    // 0.85 becomes 1.0, while 1.3 stays 1.3.
    val appDensity = remember(baseDensity.density, safeFontScale) {
        Density(
            density = baseDensity.density,
            fontScale = safeFontScale
        )
    }

    // 动态计算尺寸
    val composeAutoSize = rememberComposeAutoSize(
        designWidthDp = designWidthDp,
        fontScale = appFontScaleLevel.scaleFactor
    )

    // MaterialTheme sits inside these providers, so its content reads the adjusted density and
    // auto-size.
    CompositionLocalProvider(
        LocalDensity provides appDensity,
        LocalComposeAutoSize provides composeAutoSize,
        LocalAppCardBackgroundLevel provides appCardBackgroundLevel
    ) {
        MaterialTheme(
            colorScheme = LightColors,
            typography = Typography,
            content = content
        )
    }
}
