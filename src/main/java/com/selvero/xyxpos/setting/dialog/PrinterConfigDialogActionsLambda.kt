/*
 * Renders the body of a printer configuration dialog as a Compose column with four parts: a header
 * whose title and optional action depend on the dialog step, a thin divider, a scrollable content
 * area, and a bordered footer of actions. The class holds layout flags, the current UI state and
 * callbacks, and invoke() reads them on each composition. It never changes state in place: every
 * edit builds a new state value and passes it to onStateChange. The content switches between basic
 * info, KDS settings and scene rules, and step changes are handed to
 * PrinterConfigDialogUpdateLambda with fixed classId codes.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogStep
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

/**
 * The isCompact and isWide flags pick between two layouts. If neither is set, the dialog wraps its
 * content and caps the middle area's height. If either is set, the dialog fills the available
 * height and the middle area takes the leftover space.
 */
internal class PrinterConfigDialogActionsLambda(
    private val isCompact: Boolean,
    private val isWide: Boolean,
    private val state: com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState,
    private val onStateChange: (com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState) -> Unit,
    private val onBack: () -> Unit,
    private val showBasicInfo: Boolean,
    private val onCancel: () -> Unit,
    private val onSave: () -> Unit,
    private val onTest: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The step is read once, so the title and the header action below are chosen from the same
        // value.
        val step = state.step
        Column(
            modifier =
                Modifier.fillMaxWidth(1f)
                    .then(
                        if ((!isCompact && !isWide)) {
                            Modifier
                        } else {
                            Modifier.fillMaxHeight(1f)
                        },
                    )
                    .background(
                        Color(0xFFF4F4F5),
                        RectangleShape,
                    ),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Examples: on SCENE_RULES a KDS device shows the printer settings title and other
            // devices show choose printer purpose. On any other step, CREATE mode shows add
            // printer and every other mode shows printer settings.
            val titleId =
                if (step == PrinterConfigDialogStep.SCENE_RULES) {
                    if (state.isKdsDevice) {
                        R.string.setting_ui_printer_settings
                    } else {
                        R.string.setting_ui_choose_printer_purpose
                    }
                } else {
                    if (state.mode == PrinterConfigDialogMode.CREATE) {
                        R.string.setting_ui_add_printer_title
                    } else {
                        R.string.setting_ui_printer_settings
                    }
                }
            // The second argument is non-null only on the SCENE_RULES step. There it is the
            // classId 4 handler, which moves the step to BASIC_INFO.
            PrinterDialogHeader(
                stringResource(titleId),
                if (step == PrinterConfigDialogStep.SCENE_RULES) {
                    // Keying remember on state recreates the handler whenever state changes.
                    // Without the key, the handler would copy an old state and overwrite later
                    // edits.
                    remember(onStateChange, state) {
                        PrinterConfigDialogUpdateLambda(
                            onStateChange = onStateChange,
                            state = state,
                            classId = 4,
                        )
                    }
                } else {
                    null
                },
                onBack,
            )
            // Divider, one sdp tall, between the header and the content.
            Box(
                modifier =
                    Modifier.fillMaxWidth(1f)
                        .height(sdp(1))
                        .background(Color(0xFFDCE0E8), RectangleShape),
            )
            // The size modifiers come before verticalScroll, so the scroll viewport is bounded by
            // weight or by the 660 sdp cap. The padding comes after, so it scrolls with the
            // content.
            Column(
                modifier =
                    Modifier.fillMaxWidth(1f)
                        .then(
                            if ((isCompact || isWide)) {
                                Modifier.weight(1f)
                            } else {
                                Modifier.heightIn(max = sdp(660))
                            },
                        )
                        .verticalScroll(rememberScrollState())
                        .padding(
                            horizontal = sdp(36),
                            vertical =
                                sdp(26),
                        ),
                verticalArrangement = Arrangement.spacedBy(sdp(16)),
            ) {
                // showBasicInfo is checked first, so basic info is shown whatever isKdsDevice
                // says.
                if (showBasicInfo) {
                    PrinterBasicInfoContent(
                        state = state,
                        onUiStateChange = onStateChange,
                        wideLayout = isWide,
                    )
                } else {
                    if (state.isKdsDevice) {
                        val copies = state.kdsCopies
                        // The new copy count goes through state.withKdsCopies rather than a plain
                        // copy, unlike the auto-print flag below.
                        val kdsCopiesChanged: (Int) -> Unit = {
                            onStateChange(state.withKdsCopies(it))
                        }
                        val autoPrint = state.kdsAutoPrintOrder
                        // Each of these callbacks copies the state captured in this composition,
                        // so they are rebuilt whenever the column recomposes with new state.
                        val kdsAutoPrintChanged: (Boolean) -> Unit = {
                            onStateChange(state.copy(kdsAutoPrintOrder = it))
                        }
                        val printActions = state.kitchenScene.kdsPrintActions
                        PrinterKdsSettingsContent(
                            copies = copies,
                            onCopiesChange = kdsCopiesChanged,
                            autoPrintOrder = autoPrint,
                            onAutoPrintOrderChange = kdsAutoPrintChanged,
                            printActions = printActions,
                            onPrintActionsClick =
                                remember(onStateChange, state) {
                                    // classId 5 sets the overlay to the KDS print actions chooser.
                                    PrinterConfigDialogUpdateLambda(
                                        onStateChange = onStateChange,
                                        state = state,
                                        classId = 5,
                                    )
                                },
                        )
                    } else {
                        PrinterSceneRulesContent(
                            state = state,
                            onUiStateChange = onStateChange,
                        )
                    }
                }
            }
            // The footer repeats the dialog background and adds a one sdp border. The first
            // argument it passes is !isWide, which is true in both compact and normal layouts.
            Box(
                modifier =
                    Modifier.fillMaxWidth(1f)
                        .background(
                            Color(0xFFF4F4F5),
                            RectangleShape,
                        )
                        .border(
                            sdp(1),
                            Color(0xFFDCE0E8),
                            RectangleShape,
                        )
                        .padding(
                            horizontal = sdp(36),
                            vertical = sdp(18),
                        ),
            ) {
                // The bottom actions take the three actions in the dialog's order: delete, test
                // print, save (held here as onCancel, onSave, onTest).
                PrinterConfigBottomActions(
                    !isWide,
                    state,
                    onBack,
                    onCancel,
                    onSave,
                    onTest,
                    onStateChange,
                )
            }
        }
    }
}
