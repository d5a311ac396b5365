/*
 * Builds composable item renderers for pickup setting selectors. Each function returns a lambda
 * that takes the item's value and a Modifier, so a caller creates it once with shared state and
 * calls it for each option. The two-state version outlines the item that equals current and maps a
 * tap through right. The generic version asks isSelected for each option, fills selected items
 * orange and ignores taps when enabled is false. It also remembers its click lambda, keyed on
 * onSelect and option, so the lambda is reused across recompositions.
 */
package com.selvero.xyxpos.core.ui.pickup

import com.selvero.xyxpos.core.ui.authorization.CoreEqualWidthSelectionText
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * Item of a two-state setting: a bordered surface for the given value, highlighted when it
 * equals [current]. With a [typography] the item is taller and fully rounded.
 */
internal fun PickupSettingFieldsItemContent(
    typography: TextStyle?,
    current: Boolean?,
    right: Boolean,
    onSaveFlag: (enable: Boolean) -> Unit,
): @Composable (Boolean, Modifier) -> Unit = { value: Boolean, item: Modifier ->
    val optionHeight = if (typography == null) {
        // Without a typography, the minimum height comes from sdpAtLeast(44f, 60); with one, it is
        // plain sdp(60).
        sdpAtLeast(44f, 60)
    } else {
        sdp(60)
    }
    val cornerRadius = if (typography == null) {
        // Without a typography the corners get a fixed sdp(30) radius; with one, the shape is a
        // CircleShape, which rounds the corners fully.
        RoundedCornerShape(sdp(30))
    } else {
        CircleShape
    }

    val contentModifier = item
        .heightIn(min = optionHeight) // 使用 heightIn + 公共函数替代 height
    Surface(
        contentModifier,
        cornerRadius,
        Color.White,
        border = BorderStroke(
            sdp(if (value != current) 1 else 2),
            if (value == current) {
                // The item equal to current gets a 2 sdp orange border and the others a 1 sdp grey
                // one; if current is null, no item is highlighted.
                PickupOrange
            } else {
                Color(0xFFE4E4E4)
            }
        ),
    ) {
        // Tapping the true item saves right and tapping the false item saves !right. With right =
        // true each item saves its own value; with right = false each saves the opposite, so
        // tapping true saves false.
        Box(
            modifier = Modifier.selectable(
                selected = value == current,
                role = Role.RadioButton,
                onClick = if (value) { { onSaveFlag(right) } } else { { onSaveFlag(!right) } },
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The label is the value's toString(), so the items read true and false.
            Text(text = value.toString(), style = typography ?: TextStyle.Default)
        }
    }
}

/**
 * Item of an option selector: a selectable box showing the option's label, filled when the
 * option is selected.
 */
internal fun <T> PickupSettingFieldsOptionItem(
    isSelected: (T) -> Boolean,
    enabled: Boolean,
    onSelect: (T) -> Unit,
    label: @Composable (T) -> String,
): @Composable (T, Modifier) -> Unit = { option: T, itemModifier: Modifier ->
    val selected = isSelected(option)
    Box(
        modifier = itemModifier
            .heightIn(min = sdpAtLeast(44f, 52))
            .background(
                if (selected) Color(0xFFFF5C00) else Color.Transparent,
                RoundedCornerShape(sdp(6))
            )
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = remember(onSelect, option) { { onSelect(option) } },
            )
            .padding(horizontal = sdp(8), vertical = sdp(8)),
        contentAlignment = Alignment.Center,
    ) {
        // The label text is white on the orange fill and dark grey otherwise.
        CoreEqualWidthSelectionText(
            label(option),
            color = if (selected) Color.White else Color(0xFF333333),
            fontSize = ssp(24),
        )
    }
}
