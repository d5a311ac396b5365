/*
 * Stacks the true and false items of a two-state setting in a full-width column, 6 sdp apart. Both
 * items come from one PickupSettingFieldsItemContent lambda with no typography, and hideModeToggle
 * is passed as the value to highlight.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
private fun PickupSettingFieldsBooleanAction(
    right: Boolean,
    onSaveFlag: (enable: Boolean) -> Unit,
    hideModeToggle: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(sdp(6)),
    ) {
        val itemContent = PickupSettingFieldsItemContent(null, hideModeToggle, right, onSaveFlag)
        listOf(true, false).forEach { value ->
            itemContent(value, Modifier.fillMaxWidth())
        }
    }
}
