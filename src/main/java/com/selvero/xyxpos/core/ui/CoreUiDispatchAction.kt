package com.selvero.xyxpos.core.ui

import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel

/**
 * The default values of core.ui's composition locals, chosen by classId (the ids they had in
 * OrderUtilDispatchAction); any other id falls through to the last branch.
 */
class CoreUiDispatchAction(
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            5 -> ComposeAutoSize(1920f, 1920f, 1f, 1f)
            6 -> ComposeWindowMetrics(0.dp, 0.dp, null)
            // No page above the reader provides an approval requester.
            18 -> null
            else -> AppCardBackgroundLevel.DEFAULT
        }
    }
}
