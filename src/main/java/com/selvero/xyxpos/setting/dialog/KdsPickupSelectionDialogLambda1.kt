/*
 * Renders one of two Compose bodies from a single callable object: a checkable list of pickup
 * screens, or an action row passed to SettingBackgroundDialogActions. Each public constructor
 * fixes which body runs and fills only the fields that body reads, leaving the rest null. The list
 * body writes toggled screen numbers straight into the caller's MutableState, so the caller reads
 * the current selection from that same state object.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Holds two composable bodies: the pickup screen list (a [ColumnScope] receiver)
 * and the background dialog action row (a [Modifier] receiver), chosen by [classId].
 */
class KdsPickupSelectionDialogLambda1 private constructor(
    private val classId: Int,
    private val screens: List<Pair<String, String>>?,
    private val saving: Boolean,
    private val editable: Boolean,
    private val selectedScreens: MutableState<Set<String>>?,
    private val onPrimaryAction: (() -> Unit)?,
    private val onSecondaryAction: (() -> Unit)?
) {
    /**
     * Builds the list variant (classId 0); both callbacks stay null.
     */
    constructor(
        screens: List<Pair<String, String>>,
        saving: Boolean,
        editable: Boolean,
        selectedScreens: MutableState<Set<String>>
    ) : this(0, screens, saving, editable, selectedScreens, null, null)

    /**
     * Builds the action-row variant (classId 1); screens and selectedScreens stay null.
     */
    constructor(
        saving: Boolean,
        onPrimaryAction: () -> Unit,
        onSecondaryAction: () -> Unit,
        editable: Boolean
    ) : this(1, null, saving, editable, null, onPrimaryAction, onSecondaryAction)

    @Composable
    operator fun invoke(receiver: Any) {
        when (classId) {
            0 -> {
                @Suppress("UNUSED_VARIABLE")
                val scope = receiver as ColumnScope
                val screens = screens!!
                val selectedScreens = selectedScreens!!
                // An empty list shows only this message, since the loop below then draws no rows.
                if (screens.isEmpty()) {
                    Text(
                        text = stringResource(R.string.pickup_no_screens),
                        fontSize = ssp(24)
                    )
                }
                for ((screenNumber, displayName) in screens) {
                    // Keying by screen number ties each row's remembered click lambda to its
                    // screen, so reordering or removing screens does not give a row another
                    // screen's handler.
                    key(screenNumber) {
                        // The lambda is rebuilt only when editable or screenNumber changes. It
                        // reads selectedScreens.value at click time, so it always sees the current
                        // selection.
                        val onClick = remember(editable, screenNumber) {
                            {
                                // When not editable, a click still fires (unless saving) but
                                // changes nothing.
                                if (editable) {
                                    // Toggles by assigning a new set, which triggers
                                    // recomposition. For example, {"1","3"} becomes {"1"} after
                                    // clicking "3", and {"1","3","2"} after clicking "2".
                                    selectedScreens.value = if (screenNumber in selectedScreens.value) {
                                        selectedScreens.value - screenNumber
                                    } else {
                                        selectedScreens.value + screenNumber
                                    }
                                }
                            }
                        }
                        // The whole row is the click target, and it is disabled while saving.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .heightIn(min = sdpAtLeast(44.0f, 64))
                                .clickable(
                                    enabled = !saving,
                                    onClick = onClick
                                )
                                .padding(vertical = sdp(12)),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox is display-only, with no handler and disabled, so its
                            // state follows only the row clicks.
                            Checkbox(
                                checked = screenNumber in selectedScreens.value,
                                onCheckedChange = null,
                                enabled = false
                            )
                            Spacer(modifier = Modifier.width(sdp(20)))
                            Text(
                                text = displayName,
                                fontSize = ssp(24),
                                lineHeight = ssp(36)
                            )
                        }
                    }
                }
            }
            else -> {
                val modifier = receiver as Modifier
                // The label shows the saving text while saving. The same flag is also passed
                // negated as the fifth argument.
                SettingBackgroundDialogActions(
                    stringResource(
                        if (saving) R.string.setting_background_saving else R.string.setting_background_apply
                    ),
                    onPrimaryAction!!,
                    onSecondaryAction!!,
                    editable,
                    !saving,
                    modifier
                )
            }
        }
    }
}
