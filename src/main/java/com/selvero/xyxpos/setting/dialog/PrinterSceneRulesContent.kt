/*
 * Renders the printer purpose settings as two stacked cards, one for the front desk cashier scene
 * and one for the kitchen scene, each with a title, summary lines, an edit label and a checkbox.
 * The screen keeps no state of its own: it reads an immutable PrinterConfigDialogUiState and
 * answers every tap by building a modified copy and passing it to onUiStateChange. The caller must
 * store that copy and recompose for any change to appear. PrinterPurposeSection draws one card,
 * using PurposeSummaryText for its lines and PrinterPurposeCheckbox for the toggle, while
 * toPurposeSummary flattens a scene's document rules into one line of text.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import com.selvero.xyxpos.setting.toSettingLabel

/**
 * The orange is used for the edit label and for the checked checkbox, the soft orange for the
 * border of an enabled card, and the three greys for the title, the summary and the detail and
 * extra lines.
 */
val PrinterPurposeOrange = Color(0xFFFF5C00)

val PrinterPurposeOrangeSoft = Color(0xFFFFB889)

val PrinterPurposePrimary = Color(0xFF3E4653)

val PrinterPurposeSecondary = Color(0xFF727B89)

val PrinterPurposeMuted = Color(0xFF9BA2AE)

/**
 * Each card wires two actions: the checkbox only flips the scene's enabled flag, while tapping the
 * text also sets selectedSceneType and forces enabled to true, so opening a scene's editor always
 * switches that scene on as well.
 */
@Composable
fun PrinterSceneRulesContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(sdp(24)),
    ) {
        // The cashier card passes the rule summary unformatted as its detail and null as extra, so
        // it shows only two summary lines.
        PrinterPurposeSection(
            title = stringResource(R.string.setting_ui_front_desk_cashier),
            value = stringResource(R.string.setting_ui_cashier_output),
            state = state.frontDeskScene,
            summary = stringResource(
                R.string.setting_ui_print_area_format,
                stringResource(R.string.setting_ui_all)
            ),
            detail = state.frontDeskScene.documentRules.toPurposeSummary(),
            extra = null,
            onToggle = {
                onUiStateChange(
                    state.copy(
                        frontDeskScene = state.frontDeskScene.copy(enabled = !state.frontDeskScene.enabled)
                    )
                )
            },
            onEdit = {
                onUiStateChange(
                    state.copy(
                        selectedSceneType = PrinterSceneType.CASHIER,
                        frontDeskScene = state.frontDeskScene.copy(enabled = true)
                    )
                )
            }
        )

        // The kitchen card wraps its rule summary in a documents format string and adds a third
        // line with the scene's dispatch policy label.
        PrinterPurposeSection(
            title = stringResource(R.string.setting_ui_kitchen),
            value = stringResource(R.string.setting_ui_kitchen_output),
            state = state.kitchenScene,
            summary = stringResource(
                R.string.setting_ui_print_outlet_format,
                stringResource(R.string.setting_ui_all)
            ),
            detail = stringResource(
                R.string.setting_ui_print_documents_format,
                state.kitchenScene.documentRules.toPurposeSummary()
            ),
            extra = stringResource(
                R.string.setting_ui_print_policy_format,
                state.kitchenScene.dispatchPolicy.toSettingLabel()
            ),
            onToggle = {
                onUiStateChange(
                    state.copy(
                        kitchenScene = state.kitchenScene.copy(enabled = !state.kitchenScene.enabled)
                    )
                )
            },
            onEdit = {
                onUiStateChange(
                    state.copy(
                        selectedSceneType = PrinterSceneType.KITCHEN,
                        kitchenScene = state.kitchenScene.copy(enabled = true)
                    )
                )
            }
        )
    }
}

/**
 * Two separate tap targets: the whole text column calls onEdit and the checkbox calls onToggle.
 * The card border is soft orange while state.enabled is true and transparent otherwise, so it is
 * visible only for enabled scenes.
 */
@Composable
fun PrinterPurposeSection(
    title: String,
    value: String,
    state: PrinterSceneEditorUiState,
    summary: String,
    detail: String,
    extra: String?,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
) {
    // One shape is shared by the background and the border so both follow the same rounded
    // corners.
    val shape = RoundedCornerShape(sdp(8))
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        Text(
            text = title,
            color = PrinterPurposeSecondary,
            fontSize = ssp(24),
            fontWeight = FontWeight.Medium,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(158))
                .background(Color.White, shape)
                .border(
                    sdp(2),
                    if (state.enabled) PrinterPurposeOrangeSoft else Color.Transparent,
                    shape
                )
                .padding(horizontal = sdp(28), vertical = sdp(20)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the text column all width left over by the checkbox, which keeps
            // the checkbox pinned to the card's right edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onEdit),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(sdp(18)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = value,
                        color = PrinterPurposePrimary,
                        fontSize = ssp(26),
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.setting_ui_edit),
                        color = PrinterPurposeOrange,
                        fontSize = ssp(21),
                        fontWeight = FontWeight.Medium,
                    )
                }
                PurposeSummaryText(summary, PrinterPurposeSecondary)
                PurposeSummaryText(detail, PrinterPurposeMuted)
                // The third line is drawn only when extra is non-null; with null the column simply
                // ends after the detail line.
                extra?.let { PurposeSummaryText(it, PrinterPurposeMuted) }
            }
            PrinterPurposeCheckbox(
                checked = state.enabled,
                onClick = onToggle,
            )
        }
    }
}

/**
 * Each summary line is held to one line and cut with an ellipsis, so a long list of document rules
 * cannot wrap and grow the card.
 */
@Composable
fun PurposeSummaryText(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = ssp(19),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun PrinterPurposeCheckbox(
    checked: Boolean,
    onClick: () -> Unit,
) {
    // A 36-unit rounded box: when checked it is filled and outlined in orange with a white check
    // mark, and when unchecked it is white with a grey outline and empty.
    Box(
        modifier = Modifier
            .size(sdp(36))
            .background(
                if (checked) PrinterPurposeOrange else Color.White,
                RoundedCornerShape(sdp(5))
            )
            .border(
                sdp(2),
                if (checked) PrinterPurposeOrange else Color(0xFFCFD4DC),
                RoundedCornerShape(sdp(5))
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon has no content description, so the check mark itself gives no label for
        // accessibility.
        if (checked) {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = null,
                modifier = Modifier.size(sdp(24)),
                tint = Color.White,
            )
        }
    }
}

// Each rule as "label*copies", with at least one copy shown.
@Composable
fun List<PrinterDocumentRuleEditorUiState>.toPurposeSummary(): String {
    // Each copies value below 1 is shown as 1. For example, rules with copies 2 and 0 become
    // "label*2 / label*1", and an empty rule list gives an empty string.
    return map { "${it.documentType.toSettingLabel()}*${it.copies.coerceAtLeast(1)}" }
        .joinToString(" / ")
}
