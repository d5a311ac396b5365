/*
 * Renders a settings dialog in which the user picks which kitchen transfer responsibilities this
 * machine takes on. The class is itself a composable lambda, so a caller can pass an instance
 * wherever a composable block is expected. The caller owns the selection in a MutableState set:
 * each option row toggles an entry in it, the warning and Save colour read it back, and Save hands
 * it to onAction only when it is not empty.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Composable content shared by several dialogs.
 * kind 0: responsibility dialog inside a surface, kind 1: the responsibility dialog body,
 * (The connection method branch that shared this class stands in KdsConnectionMethodDialogLambda.)
 */
class KdsWorkResponsibilityDialogLambda(
    private val onDismiss: () -> Unit,
    private val state: MutableState<Set<KdsWorkResponsibility>>,
    private val onAction: (Set<KdsWorkResponsibility>) -> Unit,

    private val kind: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any kind other than 0 or 1 matches no branch, so nothing is drawn.
        when (kind) {
            0 -> {
                // Kind 0 supplies its own white rounded card of fixed scaled width; kind 1 leaves
                // the container to the caller.
                Surface(
                    modifier = Modifier.width(sdp(640)),
                    shape = RoundedCornerShape(sdp(16)),
                    color = Color.White
                ) { responsibilityContent() }
            }

            1 -> responsibilityContent()
        }
    }

    @Composable
    private fun responsibilityContent() {
        Column(
            modifier = Modifier.padding(sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(24)),
        ) {
            // The title row receives onDismiss, so closing from the title takes the same path as
            // Cancel.
            CoreDialogTitleRow(onDismiss) {
                Text(
                    text = stringResource(R.string.setting_kds_local_working_status),
                    color = Color(0xFF212521),
                    fontSize = ssp(28),
                    fontWeight = FontWeight.Bold,
                )
            }
             Text(
                 text = stringResource(R.string.setting_please_select_the_kitchen_transfer_responsibilities_that_this_machine_ne),
                     fontSize = ssp(22),
                     color = Color(0xFF6B7280),
                 )

                Column(verticalArrangement = Arrangement.spacedBy(sdp(12))) {
                    // Every enum entry gets a row, in declaration order, so adding an entry adds
                    // an option without touching this layout.
                    KdsWorkResponsibility.entries.forEach { responsibility ->
                        val selectedOption = state.value.contains(responsibility)
                        // Keying remember on the state and the responsibility keeps one click
                        // handler per row across recompositions.
                        val toggleLambda =
                            remember(
                                state,
                                responsibility
                            ) {
                                // Tapping a row checks or unchecks that responsibility.
                                {
                                    // Each tap assigns a new set, so readers of state.value
                                    // recompose; with {A}, tapping B gives {A, B} and tapping A
                                    // again gives {B}.
                                    state.value = if (responsibility in state.value) state.value - responsibility else state.value + responsibility
                                }
                            }
                        KdsWorkResponsibilityOptionRow(
                            selected = selectedOption,
                            responsibility = responsibility,
                            onClick = toggleLambda,
                        )
                    }
                }

                // Unchecking the last option, say {A} to {}, shows this warning on the same
                // recomposition that greys out Save.
                if (state.value.isEmpty()) {
                  Text(
                      text = stringResource(R.string.setting_select_at_least_one_job_responsibility),
                          fontSize = ssp(20),
                          color = Color(0xFFEF4444),
                      )

                }


            // Cancel and Save sit together at the right edge.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel only calls onDismiss; toggles already written into the caller's state are
                // not rolled back here.
                KdsWorkDialogButton(
                    text = stringResource(R.string.core_common_cancel),
                    backgroundColor = Color(0xFFF3F4F6),
                    textColor = Color(0xFF333333),
                    onClick = onDismiss,
                )
                // Saves the current selection; rebuilt only when the state or the callback changes.
                val onSave = remember(state, onAction) {
                    { if (state.value.isNotEmpty()) onAction(state.value) }
                }
                // The colour tracks an empty selection: grey when nothing is picked, orange
                // otherwise. The same onSave handler is attached in both cases and ignores an empty selection.
                KdsWorkDialogButton(
                    text = stringResource(R.string.core_common_save),
                    backgroundColor = if (state.value.isEmpty()) Color(0xFFE5E7EB) else Color(0xFFFF5C00),
                    textColor = Color.White,
                    onClick = onSave
                )
            }
        }
    }

}
