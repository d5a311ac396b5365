/*
 * Holds the app theme's text styles: the Material 3 default typography plus a fixed 16sp semi-bold
 * title and an 11sp regular caption.
 */
@file:JvmName("ThemeTypeValues")

package com.selvero.xyxpos.core.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Material typography of the app theme: the Material 3 defaults. */
val Typography = Typography()

object CoreTypography {
    val Title16SemiBold = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    val Caption11Regular = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal)
}
