package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs composable content on the composer that was handed to a plain function object
 * (a composable lambda is compiled to a function taking the composer and change flags).
 */
@Suppress("UNCHECKED_CAST")
internal fun renderWith(composer: Any?, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(composer as Composer, 0)
}
