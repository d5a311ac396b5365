package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.ordersystem.advertisement.R

// JetBrains Mono NL (no ligatures) in regular and bold weights.
internal val ActivationSerialNumberFontFamily = FontFamily(
  Font(
    resId = R.font.jetbrains_mono_nl_regular,
    weight = FontWeight.Normal,
  ),
  Font(
    resId = R.font.jetbrains_mono_nl_bold,
    weight = FontWeight.Bold,
  ),
)
