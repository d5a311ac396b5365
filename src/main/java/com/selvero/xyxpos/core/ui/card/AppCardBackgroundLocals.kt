package com.selvero.xyxpos.core.ui.card

import androidx.compose.runtime.ProvidableCompositionLocal

/** Kotlin face of [AppCardBackgroundColorsKt.LocalAppCardBackgroundLevel]: the same local. */
@Suppress("UNCHECKED_CAST")
val LocalAppCardBackgroundLevel: ProvidableCompositionLocal<AppCardBackgroundLevel>
    get() = AppCardBackgroundColorsKt.LocalAppCardBackgroundLevel as ProvidableCompositionLocal<AppCardBackgroundLevel>
