/*
 * Lower bound, upper bound and current trial size of a font-size search, in sp.
 */
package com.selvero.xyxpos.core.ui.widght

data class AutoSizeSearchState(
    val minimumSp: Int,
    val maximumSp: Int,
    val candidateSp: Int,
)
