/*
 * Layout callback that runs one step of a binary search for the largest font size that fits. It
 * reads and writes the shared search state and a done flag.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

class CoreAutoSizeTextLambda1(
    private val maxLines: Int,
    private val minLines: Int,
    private val sizeState: MutableState<AutoSizeSearchState?>,
    private val doneState: MutableState<Boolean>,
): Function1<TextLayoutResult, Unit> {

    override fun invoke(result: TextLayoutResult) {
        // Overflow means the laid-out text is wider or taller than its box, or was cut by the line
        // limit.
        val overflow = result.size.width < result.multiParagraph.width ||
                result.multiParagraph.didExceedMaxLines ||
                result.size.height < result.multiParagraph.height
        var current = sizeState.value
        val canRetry = !doneState.value && maxLines > minLines
        val atMinimum = current == null || current.candidateSp <= current.minimumSp
        // When the text still overflows at the lower bound, maxLines exceeds minLines and the flag
        // is not yet set, only the done flag is set and the size is left as it is.
        if (overflow && canRetry && atMinimum) {
            doneState.value = true
        } else if (overflow || current == null || current.candidateSp < current.maximumSp) {
            // Binary search step: shrink the upper bound on overflow, otherwise raise the lower bound
            if (current != null && current.minimumSp < current.maximumSp) {
                // Example: with bounds 10..20 and trial 15, overflow makes the upper bound 14 and
                // the trial 12; otherwise the lower bound becomes 15 and the trial 18.
                current = if (overflow) {
                    val upper = (current.candidateSp - 1).coerceAtLeast(current.minimumSp)
                    current.copy(
                        maximumSp = upper,
                        candidateSp = (current.minimumSp + upper) / 2
                    )
                } else {
                    val lower = current.candidateSp.coerceAtMost(current.maximumSp)
                    current.copy(
                        minimumSp = lower,
                        candidateSp = (current.maximumSp + lower + 1) / 2
                    )
                }
            }
            sizeState.value = current
        }
    }
}
