/*
 * Sanitized segment text plus a flag that SegmentInputHandler treats like a full segment.
 */
package com.selvero.xyxpos.core.ui.widght

data class SegmentInputResult(
    val text: String,
    val exceededMaxValue: Boolean,
)
