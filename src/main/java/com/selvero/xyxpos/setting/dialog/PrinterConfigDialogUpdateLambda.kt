/*
 * Turns a fixed integer code into one dialog state change, so a single Function0 class can act as
 * the click handler for many controls. Each invoke() copies the captured state with one field
 * changed (overlay, step or a scene's enabled flag) and hands the copy to onStateChange. Because
 * it only ever copies the state it was built with, an instance must be rebuilt when state changes,
 * as the remember keys in PrinterConfigDialogActionsLambda do. Codes 0 to 3 and 8 clear the
 * overlay, 4 and 6 move to BASIC_INFO, and any code outside 0 to 13 opens the kitchen device
 * chooser.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogStep
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

/** Dialog state updates, picked by [classId]. */
internal class PrinterConfigDialogUpdateLambda(
    private val state: com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState,
    private val onStateChange: (com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState) -> Unit,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        // Several codes share identical bodies: 0, 1, 2, 3 and 8; 4 and 6; 7 and 10. The caller's
        // code picks the change, not the control that triggered it.
        when (classId) {
            0 -> {
                onStateChange(
                    state.copy(
                        overlay = null,
                    ),
                )
            }

            1 -> {
                onStateChange(
                    state.copy(
                        overlay = null,
                    ),
                )
            }

            2 -> {
                onStateChange(
                    state.copy(
                        overlay = null,
                    ),
                )
            }

            3 -> {
                onStateChange(
                    state.copy(
                        overlay = null,
                    ),
                )
            }

            // Only step changes here. Any open overlay stays as it was.
            4 -> {
                onStateChange(
                    state.copy(
                        step = PrinterConfigDialogStep.BASIC_INFO,
                    ),
                )
            }

            // Used as the KDS print actions click handler in the dialog's KDS settings content.
            5 -> {
                onStateChange(
                    state.copy(
                        overlay = PrinterConfigDialogOverlay.KdsPrintActionsChooser,
                    ),
                )
            }

            6 -> {
                onStateChange(
                    state.copy(
                        step = PrinterConfigDialogStep.BASIC_INFO,
                    ),
                )
            }

            7 -> {
                onStateChange(
                    state.copy(
                        overlay = PrinterConfigDialogOverlay.DeviceChooser,
                    ),
                )
            }

            8 -> {
                onStateChange(
                    state.copy(
                        overlay = null,
                    ),
                )
            }

            9 -> {
                onStateChange(
                    state.copy(
                        overlay = PrinterConfigDialogOverlay.FrontDeskDeviceChooser,
                    ),
                )
            }

            10 -> {
                onStateChange(
                    state.copy(
                        overlay = PrinterConfigDialogOverlay.DeviceChooser,
                    ),
                )
            }

            11 -> {
                // Never disable the front desk scene while the kitchen scene is off.
                val scene = state.frontDeskScene
                // Example: front desk on and kitchen off gives false, so nothing changes. Both on
                // gives true, and front desk turns off. Front desk off always turns it on.
                if (!scene.enabled || state.kitchenScene.enabled) {
                    onStateChange(
                        state.copy(
                            frontDeskScene = scene.copy(
                                enabled = !scene.enabled,
                            ),
                        ),
                    )
                }
            }

            12 -> {
                // DocumentRules is built with a constructor call on each click, while the other
                // overlays are referenced without a call.
                onStateChange(
                    state.copy(
                        overlay = PrinterConfigDialogOverlay.DocumentRules(),
                    ),
                )
            }

            13 -> {
                // Never disable the kitchen scene while the front desk scene is off.
                val scene = state.kitchenScene
                // Example: kitchen on and front desk off leaves both unchanged. Kitchen off always
                // turns on, whatever the front desk state.
                if (!scene.enabled || state.frontDeskScene.enabled) {
                    onStateChange(
                        state.copy(
                            kitchenScene = scene.copy(
                                enabled = !scene.enabled,
                            ),
                        ),
                    )
                }
            }

            else -> {
                // Any code not listed above, including negative values, lands here and opens the
                // kitchen device chooser.
                onStateChange(
                    state.copy(
                        overlay = PrinterConfigDialogOverlay.KitchenDeviceChooser,
                    ),
                )
            }
        }
    }
}
