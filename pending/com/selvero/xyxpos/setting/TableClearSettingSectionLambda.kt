/*
 * Dispatches one Function3 over seven behaviors chosen by classId: one branch runs a USB bulk
 * transfer, and six build Compose UI fragments for settings and dining-queue screens. These
 * fragments are an auto table-clear card, a cancel/confirm button row, voice and language controls
 * with an announcement sample, a kitchen stall summary row, a hint overlay box and an area
 * selection list. The constructor values first, second and third hold the captured inputs, and
 * each branch casts them to the types it expects. The invoke arguments p1, p2 and p3 are either
 * forwarded to the built composable or used as the transfer's integer arguments.
 */
package com.selvero.xyxpos.setting

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.diningqueue.DiningQueueRules
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.PickupLanguageSelector
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueButton
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenLambda8
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenLambda9
import com.selvero.xyxpos.pos.diningqueue.DiningQueueVoice
import com.selvero.xyxpos.pos.diningqueue.QueueInk
import com.selvero.xyxpos.pos.diningqueue.QueueMuted
import com.selvero.xyxpos.pos.diningqueue.QueueText
import com.selvero.xyxpos.pos.diningqueue.QueueTile
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import com.selvero.xyxpos.setting.component.AutoTableClearSettingCard
import com.selvero.xyxpos.setting.dialog.KdsTextSettingDialogLambda4
import com.selvero.xyxpos.setting.dialog.KitchenConfigSummaryRow
import com.selvero.xyxpos.setting.dialog.TableDisplayAreaDialogLambda5
import com.selvero.xyxpos.sync.pickup.PickupSyncLambda9

/**
 * Shared body of several composable lambdas and a USB bulk-transfer callback; [classId] selects which one runs.
 */
class TableClearSettingSectionLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Captured values are cast before any composable is built, so a mismatch between classId and
     * the constructor values throws ClassCastException as soon as invoke runs, not later during
     * composition.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Any classId other than 0 to 5 falls through to the area list branch; 6 and -1, for
        // example, both render that list.
        when (classId) {
            0 -> {
                val state = (first) as (AutoTableClearSettingUiState)
                val onToggle = (second) as (Boolean) -> Unit
                val onValueChange = (third) as (Int) -> Unit
                // The receiver is a LazyItemScope, so p1 must be the item scope a lazy list passes
                // in.
                val content: @Composable LazyItemScope.() -> Unit = {
                    AutoTableClearSettingCard(state, onToggle, onValueChange)
                }
                // p1 is passed on as the receiver, p2 as the composer and p3 as the change flags,
                // and whatever the content returns is returned from invoke.
                return runComposable(content, p1, p2, p3)
            }
            1 -> {
                // p1 is the buffer offset, p2 the length and p3 the timeout in milliseconds; with
                // offset 0 and length 64, the first 64 bytes of the buffer are sent. A negative
                // Int comes back on failure, and a null or non-Int argument throws at the cast.
                return ((first) as (UsbDeviceConnection)).bulkTransfer((second) as (UsbEndpoint), (third) as (ByteArray), p1 as Int, p2 as Int, p3 as Int)
            }
            2 -> {
                // The cancel button calls onCancel directly, while the confirm callback combines
                // onConfirm and state and is remembered with both as keys, so it is rebuilt only
                // when either one changes.
                val onCancel = (first) as () -> Unit
                val onConfirm = (second) as (Any?) -> Unit
                val state = (third) as (MutableState<*>)
                // RowScope is needed for Modifier.weight; both buttons take weight 1 with fill, so
                // they split the row width evenly.
                val content: @Composable RowScope.() -> Unit = {
                    DiningQueueButton(label = stringResource(R.string.core_common_cancel), onClick = onCancel, modifier = Modifier.weight(1f, true), height = 64.dp)
                    DiningQueueButton(label = stringResource(R.string.core_common_confirm), onClick = remember(onConfirm, state) { DiningQueueScreenLambda8(1, state, onConfirm) as () -> Unit }, modifier = Modifier.weight(1f, true), style = PickupButtonStyle.PRIMARY, height = 64.dp)
                }
                return runComposable(content, p1, p2, p3)
            }
            3 -> {
                val language = (first) as (AppLanguage)
                val voiceState = (second) as (MutableState<DiningQueueVoice>)
                val rules = (third) as (DiningQueueRules?)
                // The column stacks a voice row, a language heading with its selector, a 32-unit
                // spacer and a tiled sample panel.
                val content: @Composable ColumnScope.() -> Unit = {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(16)), verticalAlignment = Alignment.CenterVertically) {
                        QueueText(text = stringResource(R.string.pickup_voice), modifier = Modifier.weight(1f, true), color = QueueInk, fontSize = sspAtLeast(11.0f, 24), fontWeight = FontWeight.Medium)
                        // The inner row asks for 41% of the width, and the weighted voice label to
                        // its left takes whatever width remains.
                        Row(modifier = Modifier.fillMaxWidth(0.41f), horizontalArrangement = Arrangement.spacedBy(sdp(16)), verticalAlignment = Alignment.Top) {
                            // The two buttons mirror each other's style: when voice is enabled,
                            // this button is OUTLINE and the disable button is NEUTRAL, and the
                            // reverse holds when it is disabled. Both click lambdas are keyed on
                            // voiceState only.
                            DiningQueueButton(label = stringResource(R.string.queue_enable), onClick = remember(voiceState) { DiningQueueScreenLambda9(voiceState, 12) as () -> Unit }, modifier = Modifier.weight(1f, true), style = if (voiceState.value.enabled) PickupButtonStyle.OUTLINE else PickupButtonStyle.NEUTRAL, height = 60.dp)
                            DiningQueueButton(label = stringResource(R.string.queue_disable), onClick = remember(voiceState) { DiningQueueScreenLambda9(voiceState, 13) as () -> Unit }, modifier = Modifier.weight(1f, true), style = if (!voiceState.value.enabled) PickupButtonStyle.OUTLINE else PickupButtonStyle.NEUTRAL, height = 60.dp)
                        }
                    }
                    QueueText(text = stringResource(R.string.pickup_language), modifier = Modifier.padding(top = sdp(34), bottom = sdp(12)), color = QueueInk, fontSize = sspAtLeast(11.0f, 24), fontWeight = FontWeight.Medium)
                    PickupLanguageSelector(selectedLabel = language.name, onClick = remember(voiceState) { KdsTextSettingDialogLambda4(voiceState, 11) as (Any?) -> Unit }, modifier = Modifier.fillMaxWidth(), enabled = true, textStyle = DiningQueueTextStyle)
                    Spacer(modifier = Modifier.height(sdp(32)))
                    Column(modifier = Modifier.fillMaxWidth().background(QueueTile, RoundedCornerShape(sdp(16))).padding(horizontal = sdp(24), vertical = sdp(14)), verticalArrangement = Arrangement.spacedBy(sdp(8)), horizontalAlignment = Alignment.Start) {
                        QueueText(text = stringResource(R.string.pickup_sample), color = QueueMuted, fontSize = sspAtLeast(11.0f, 20))
                        // Every "{queueNumber}" in the template is replaced with "A12", so "Now
                        // serving {queueNumber}" becomes "Now serving A12". A template without the
                        // placeholder is shown unchanged, and null rules show "A12" alone.
                        QueueText(text = if (rules != null) rules.announcementTemplate.replace("{queueNumber}", "A12") else "A12", color = QueueInk, fontSize = sspAtLeast(11.0f, 24), fontWeight = FontWeight.Medium)
                    }
                }
                return runComposable(content, p1, p2, p3)
            }
            4 -> {
                val uiState = (first) as (State<PrinterSceneEditorUiState>)
                val allKitchenStalls = (second) as (State<List<ShopStallEntity>>)
                val stallSaveState = (third) as (MutableState<Any?>)
                val content: @Composable LazyItemScope.() -> Unit = {
                    KitchenConfigSummaryRow(title = stringResource(R.string.setting_printer_stall_selection), value = if (uiState.value.printItemsMode == PrinterKitchenPrintItemsMode.ALL) {
                            // In ALL mode the all-stations label is shown without looking at
                            // selectedStallIds.
                            stringResource(R.string.core_common_all_stations)
                        } else {
                            // The filter keeps the order of allKitchenStalls, not the order of
                            // selectedStallIds, and ids with no matching stall are dropped. If
                            // nothing matches, the joined value is an empty string.
                            val selectedStalls = allKitchenStalls.value.filter { uiState.value.selectedStallIds.contains(it.id) }
                            // Matching stalls are joined with " / ", so two stalls produce "first
                            // / second". The transform and the checkbox callback below are
                            // remembered without keys, so each is created once for this position
                            // in composition.
                            selectedStalls.joinToString(separator = " / ", transform = remember { SettingScreenLambda3(25) as (ShopStallEntity) -> CharSequence })
                        }, selected = true, onToggleCheckbox = remember { TableDisplayAreaDialogLambda5(stallSaveState, 1) as () -> Unit })
                }
                return runComposable(content, p1, p2, p3)
            }
            5 -> {
                val isHidden = (first) as (State<Boolean>)
                val selectedLabel = (second) as (String)
                val hint = (third) as (String)
                // This content takes the inner composable as its argument rather than a scope
                // receiver, so p1 here must be that inner composable. When isHidden is true, the
                // box aligns its children to CenterStart; otherwise it aligns them to CenterEnd.
                val content: @Composable (@Composable () -> Unit) -> Unit = { inner ->
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (isHidden.value) Alignment.CenterStart else Alignment.CenterEnd) {
                        // isBlank is true for an empty string and for whitespace only, so a label
                        // of "  " still shows the hint.
                        if (selectedLabel.isBlank()) {
                            Text(text = hint, color = Color(0xFF9CA3AF), fontSize = ssp(20))
                        }
                        // inner is drawn after the hint, so in the Box it is layered on top of the
                        // hint.
                        inner()
                    }
                }
                return runComposable(content, p1, p2, p3)
            }
            else -> {
                val availableAreas = (first) as (List<*>)
                val allAreasSelected = (second) as (MutableState<Boolean>)
                val visibleAreas = (third) as (MutableState<Any?>)
                // The whole row is clickable through a callback that is remembered without keys
                // and built around allAreasSelected.
                val content: @Composable ColumnScope.() -> Unit = {
                    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = remember { TableDisplayAreaDialogLambda5(allAreasSelected, 6) as () -> Unit }).padding(vertical = sdp(16)), horizontalArrangement = Arrangement.spacedBy(sdp(16)), verticalAlignment = Alignment.CenterVertically) {
                        // A null onCheckedChange leaves the indicator to display state only, so
                        // clicks are handled by the row around it.
                        CoreDialogCheckboxIndicator(checked = allAreasSelected.value, onCheckedChange = null)
                        Text(text = stringResource(R.string.core_common_all_stations), fontSize = ssp(26))
                    }
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = sdp(430)), content = remember(availableAreas) { PickupSyncLambda9(availableAreas, allAreasSelected, visibleAreas, 21) as LazyListScope.() -> Unit })
                    if (availableAreas.isEmpty()) {
                        // The list is still composed when availableAreas is empty, and this empty
                        // view appears below it, with its height computed by sdpAtLeast(160.0f,
                        // 300).
                        CoreEmptyView(modifier = Modifier.fillMaxWidth().height(sdpAtLeast(160.0f, 300)), text = stringResource(R.string.setting_no_stations))
                    }
                }
                return runComposable(content, p1, p2, p3)
            }
        }
    }

    /** Runs a composable lambda with the receiver, composer and change flags this function was invoked with. */
    @Suppress("UNCHECKED_CAST")
    private fun runComposable(content: Any, receiver: Any?, composer: Any?, changed: Any?): Any? =
        (content as (Any?, Any?, Any?) -> Any?)(receiver, composer, changed)
}
