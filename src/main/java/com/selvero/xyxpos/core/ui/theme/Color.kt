@file:JvmName("ThemeColorValues")

package com.selvero.xyxpos.core.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand accent, the same orange as the primary buttons. */
val BrandOrange = Color(0xFFFF5C00)

/** Light neutral used for backgrounds and surfaces. */
val Mist = Color(0xFFF5F6F8)

/** Light blue-grey used for secondary surfaces. */
val SoftSky = Color(0xFFE8EEF6)

object CoreColors {
    val AppTextPrimary = Color(0xFF19191C)
    val AppTextSecondary = Color(0xFF6B7280)
}
