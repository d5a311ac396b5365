/*
 * Holds the rows written, whether anything changed, and the failure messages of one apply.
 */
package com.selvero.xyxpos.core.data.realdata

internal data class RealDataApplyResult(
    val rowCount: Int,
    val changed: Boolean,
    val failures: List<String>
)
