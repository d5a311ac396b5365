/*
 * Defines a font family whose Normal, Medium and Bold entries all load the same font resource,
 * each with its variation weight axis set to 400, 500 or 700. The file-level opt-in is needed
 * because FontVariation settings are an experimental Compose text API.
 */
@file:OptIn(ExperimentalTextApi::class)

package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R

/**
 * Compose uses the entry that matches the requested FontWeight and falls back to the closest of
 * these three for other weights.
 */
val PickupNumberFont = FontFamily(
    Font(
        resId = R.font.notosanssctc_extrabold,
        weight = FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))
    ),
    Font(
        resId = R.font.notosanssctc_extrabold,
        weight = FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500))
    ),
    Font(
        resId = R.font.notosanssctc_extrabold,
        weight = FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700))
    )
)
