/*
 * Renders a stateless body for choosing which stations a KDS device serves. The mode, chosen ids,
 * station list and saveEnabled all come from the caller. Each tap only reports a new value through
 * onModeChange, onBoundStallIdsChange, onSubmit or onCancel, so nothing on screen changes until
 * the caller passes the updated values back. saveEnabled is taken as given; this code does not
 * derive it from the chosen ids.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Body of the KDS stall binding dialog (the composable form of the surface and column bodies of
 * KdsStallBindingDialogSyntheticLambda0): the two binding modes, and in PARTIAL mode the station
 * list, or an empty view when there are no stations. Save does nothing while [saveEnabled] is
 * false; the button only turns grey then.
 */
@Composable
fun KdsStallBindingDialogContent(
    mode: KdsStallBindingMode,
    boundStallIds: Set<Long>,
    allStalls: List<ShopStallEntity>,
    saveEnabled: Boolean,
    onModeChange: (KdsStallBindingMode) -> Unit,
    onBoundStallIdsChange: (Set<Long>) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    // The body is fixed at 700 wide, and the 32 padding leaves 636 for the content.
    Surface(
        modifier = Modifier.width(sdp(700)),
        shape = RoundedCornerShape(sdp(16)),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(20)),
            horizontalAlignment = Alignment.Start,
        ) {
            // The close button is hidden, but onCancel is still passed as the title row's dismiss
            // handler, the same callback the Cancel button uses.
            CoreDialogTitleRow(onDismiss = onCancel, showCloseButton = false) {
                Text(
                    text = stringResource(R.string.setting_kds_station_binding),
                    color = Color(0xFF212521),
                    fontSize = ssp(28),
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = stringResource(R.string.setting_select_stations_for_this_device),
                color = Color(0xFF6B7280),
                fontSize = ssp(22),
            )
            // Each mode row is marked selected by comparing with mode. Tapping a row reports its
            // mode even when that mode is already selected.
            KdsStallModeRow(
                stringResource(R.string.core_common_all_stations),
                mode == KdsStallBindingMode.ALL,
            ) { onModeChange(KdsStallBindingMode.ALL) }
            KdsStallModeRow(
                stringResource(R.string.core_common_selected_stations),
                mode == KdsStallBindingMode.PARTIAL,
            ) { onModeChange(KdsStallBindingMode.PARTIAL) }
            // The station list and its error appear only in PARTIAL mode.
            if (mode == KdsStallBindingMode.PARTIAL) {
                if (allStalls.isEmpty()) {
                    // With no stations, an empty view at least 220 tall replaces the list; the
                    // at-least-one error is not shown then.
                    CoreEmptyView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = sdp(220)),
                        title = stringResource(R.string.setting_no_stations),
                        description = stringResource(R.string.setting_no_stations_available_sync_store_station_data_first),
                        imageSize = sdp(110),
                    )
                } else {
                    // The list grows with its content up to 320 and scrolls beyond that.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = sdp(320)),
                        verticalArrangement = Arrangement.spacedBy(sdp(10)),
                    ) {
                        // Items are keyed by stall id, so ids in allStalls must be unique, because
                        // LazyColumn throws on a key used twice.
                        items(allStalls, key = { it.id }) { stall ->
                            val checked = stall.id in boundStallIds
                            // Each tap sends a new set built from the current one. With {3, 7},
                            // tapping stall 7 sends {3} and tapping stall 5 sends {3, 5, 7}. Ids
                            // with no matching stall in allStalls are never shown, but they are
                            // carried along unchanged.
                            KdsStallOptionRow(stall, checked) {
                                onBoundStallIdsChange(
                                    if (checked) boundStallIds - stall.id else boundStallIds + stall.id
                                )
                            }
                        }
                    }
                    // The hint follows saveEnabled alone, not the set, and appears only below a
                    // non-empty list in PARTIAL mode.
                    if (!saveEnabled) {
                        Text(
                            text = stringResource(R.string.setting_select_at_least_one_station),
                            color = Color(0xFFEF4444),
                            fontSize = ssp(20),
                        )
                    }
                }
            }
            // Cancel comes before Save, and both are pushed to the end edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KdsStallDialogButton(
                    stringResource(R.string.core_common_cancel),
                    Color(0xFFF3F4F6),
                    Color(0xFF333333),
                    onCancel,
                )
                // Only the fill colour follows saveEnabled. The button stays tappable, and the
                // guard inside the lambda decides whether onSubmit runs.
                KdsStallDialogButton(
                    stringResource(R.string.core_common_save),
                    if (saveEnabled) Color(0xFFFF5C00) else Color(0xFFE5E7EB),
                    Color.White,
                ) {
                    // Nothing is saved while the selection is missing; the click is dropped.
                    if (saveEnabled) onSubmit()
                }
            }
        }
    }
}
