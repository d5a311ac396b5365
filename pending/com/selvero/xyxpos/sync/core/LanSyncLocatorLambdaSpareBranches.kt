/*
 * Keeps three untyped captured values and an integer id. On each two-argument invoke it casts the
 * captures to the types the selected body expects and runs that body. Composable bodies take the
 * Composer as the first argument and change flags as the second. They either call a settings,
 * printer, permission or dining-queue composable with fixed flags, or lay out rows and columns
 * themselves behind a shouldExecute check. The remaining bodies take a subject and an Exception
 * and log them with the captured token, key or peer data; one also marks a settings part as
 * failed, and another collects failed discovery targets.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.ui.authorization.PermissionUserCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.core.view.WindowInsetsControllerCompat
import androidx.room.util.TableInfoKt
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.ad.ui.DiningQueueBoard
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningRecordChangedException
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.device.CoreMasterRecoveryButton
import com.selvero.xyxpos.core.ui.topbar.PosPageScaffold
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.ui.PermissionCard
import com.selvero.xyxpos.ordersystem.ui.PermissionUiState
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import com.selvero.xyxpos.setting.component.DisabledRowTextColor
import com.selvero.xyxpos.setting.component.SettingCustomerDisplayModePanel
import com.selvero.xyxpos.setting.component.SettingOptionGrid
import com.selvero.xyxpos.setting.component.SettingPlaceholderCard
import com.selvero.xyxpos.setting.component.SettingRowTrailing
import com.selvero.xyxpos.setting.dialog.PrinterClickableRow
import com.selvero.xyxpos.setting.dialog.PrinterConnectionMethodDialog
import com.selvero.xyxpos.setting.dialog.PrinterDialogNeutralButton
import com.selvero.xyxpos.setting.dialog.PrinterIpv4AddressRow
import com.selvero.xyxpos.setting.dialog.PrinterKdsPrintActionsDialog
import com.selvero.xyxpos.setting.dialog.PrinterKitchenConfigDialog
import com.selvero.xyxpos.setting.dialog.SettingMasterSwitchPasswordDialog
import com.selvero.xyxpos.setting.dialog.StoreConfigurationSyncCard
import com.selvero.xyxpos.setting.dialog.StoreConfigurationSyncDialog
import com.selvero.xyxpos.setting.dialog.TableDisplayAreaOptionList
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.order.CommittedOrderTransportOperation
import com.selvero.xyxpos.sync.order.MasterDataTransferPurpose
import com.selvero.xyxpos.sync.order.OrderMutationEnvelope
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckPayload
import com.printer.sdk.utils.XLog
import java.net.InetAddress
import kotlin.collections.ArrayList

/**
 * Spare copy of LanSyncLocatorLambda as the first commit merged it (bodies 0..26 and the default).
 * LanSyncLocatorLambda keeps body 2 (the desk-cleaning mutation that LocalTableOrderRepository
 * constructs) and the default branch; no file constructs the other bodies.
 *
 * Holder of captured values shared by several lambdas; [classId] selects the body that [invoke] runs.
 */
class LanSyncLocatorLambdaSpareBranches : Function2<Any?, Any?, Any?> {
    /**
     * This id chooses the branch in invoke. Any id without its own branch, 2 included, runs the
     * heartbeat failure body at the end.
     */
    private val classId: Int
    /**
     * The captures are untyped, and each body casts them. A mismatch between the constructor used
     * and the id therefore surfaces as a ClassCastException only when invoke runs.
     */
    private val first: Any?
    private val second: Any?
    private val third: Any?

    constructor(i: Int, i1: Int, o: Any?, o1: Any?, s: String?) {
        classId = i1
        third = s
        first = o
        second = o1
    }

    /**
     * The id is fixed at 24, the master data peer dispatch failure body, which reads the token,
     * mode and batch string in that order.
     */
    constructor(token: com.selvero.xyxpos.core.data.shop.ShopDataScopeToken, mode: MasterDataSyncMode, s: String?) {
        classId = 24
        first = token
        second = mode
        third = s
    }

    /**
     * The id is fixed at 25. The envelope goes to second and the string to third, matching the
     * casts in that body.
     */
    constructor(token: com.selvero.xyxpos.core.data.shop.ShopDataScopeToken, s: String?, envelope: OrderMutationEnvelope) {
        classId = 25
        first = token
        third = s
        second = envelope
    }

    /**
     * The id is fixed at 4, the permission user card. The trailing Int is ignored, and the
     * callback is kept in second.
     */
    constructor(state: com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState, s: String?, function: () -> Unit, i: Int) {
        classId = 4
        first = state
        third = s
        second = function
    }

    /**
     * This is the general form: the last argument is the id, and the three objects are kept in
     * order.
     */
    constructor(o: Any?, o1: Any?, o2: Any?, i: Int) {
        classId = i
        first = o
        second = o1
        third = o2
    }

    /**
     * This form matches the one above, except that the last Int is the id and the first Int is
     * ignored.
     */
    constructor(o: Any?, o1: Any?, o2: Any?, i: Int, i1: Int) {
        classId = i1
        first = o
        second = o1
        third = o2
    }

    /**
     * The string goes to third and the two objects to first and second, the layout the bodies that
     * read a title, label or key from third expect.
     */
    constructor(s: String?, o: Any?, o1: Any?, i: Int) {
        classId = i
        third = s
        first = o
        second = o1
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        when (classId) {
            // This body logs a failed read with the key, the token and the node's originalRole.
            // arg0 is not used.
            26 -> {
                val key = third as String
                val shopToken = first as com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
                val node = second as com.selvero.xyxpos.sync.order.NodeChain
                val error = arg1 as Exception
                val role = node.originalRole
                com.selvero.xyxpos.core.log.CoreLogger.e(
                    "OrderSyncTaskService",
                    "订单附属通知读取失败 key=$key token=$shopToken originalRole=$role",
                    error,
                )
            }
            // This body logs a failed ACKNOWLEDGE transport step. The token, operation, target
            // serial number and envelope are serialized together as one JSON detail string next to
            // the error.
            25 -> {
                val token = first as com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
                val operation = CommittedOrderTransportOperation.ACKNOWLEDGE
                val targetSn = third as String
                val envelope = second as OrderMutationEnvelope
                val error = arg1 as Exception
                com.selvero.xyxpos.core.data.order.Toaster.logSyncFailure(
                    "OrderSyncTaskService",
                    "已提交订单运输收尾失败，保留原Outbox",
                    JSON.toJSONString(
                        mapOf(
                            "token" to token,
                            "operation" to operation,
                            "targetSn" to targetSn,
                            "envelope" to envelope,
                        ),
                    ),
                    error,
                )
            }
            // The purpose is always LIVE_DATA_REFRESH here, whatever the mode. arg0 is the peer,
            // and its profile serial number goes into the message.
            24 -> {
                val token = first as com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
                val mode = second as MasterDataSyncMode
                val purpose = MasterDataTransferPurpose.LIVE_DATA_REFRESH
                val batchNo = third as String
                val peer = arg0 as SyncPeer
                val error = arg1 as Exception
                com.selvero.xyxpos.core.log.CoreLogger.e(
                    "OrderSyncTaskService",
                    "master data peer dispatch failed shopId=" + token.shopId +
                        " peer=" + peer.profile.sn +
                        " mode=${mode} purpose=${purpose} sourceBatchNo=$batchNo",
                    error,
                )
            }
            // Composable delegates like this one pass fixed flags from updateChangedFlags(1) and
            // ignore the incoming arg1.
            23 -> {
                val areas = first as List<Nothing>
                val selectedIds = second as Set<Long>
                val onEditSelected = third as (Any?) -> Unit
                val composer = arg0 as ComposerImpl
                TableDisplayAreaOptionList(
                    areas,
                    selectedIds,
                    onEditSelected,
                    composer,
                    updateChangedFlags(1),
                )
            }
            // This body passes updateChangedFlags(9) instead of 1, as body 1 does.
            22 -> {
                val state = first as StoreConfigurationSyncUiState
                val onDismiss = second as () -> Unit
                val onExecute = third as (StoreConfigurationSyncUiState) -> Unit
                val composer = arg0 as ComposerImpl
                StoreConfigurationSyncDialog(
                    state,
                    onDismiss,
                    onExecute,
                    composer,
                    updateChangedFlags(9),
                )
            }
            21 -> {
                // The title comes from third but is passed as the first argument, ahead of the
                // status from first.
                val title = third as String
                val status = first as StoreConfigurationSyncStatus
                val onSyncRequested = second as () -> Unit
                val composer = arg0 as ComposerImpl
                StoreConfigurationSyncCard(
                    title,
                    status,
                    onSyncRequested,
                    composer,
                    updateChangedFlags(1),
                )
            }
            20 -> {
                val state = first as SettingShopDeviceUiState
                val onDismiss = second as () -> Unit
                val onConfigurationChanged = third as () -> Unit
                val composer = arg0 as ComposerImpl
                SettingMasterSwitchPasswordDialog(
                    state,
                    onDismiss,
                    onConfigurationChanged,
                    composer,
                    updateChangedFlags(1),
                )
            }
            19 -> {
                val state = first as PrinterSceneEditorUiState
                val onDismiss = second as () -> Unit
                val onConfirm = third as (PrinterSceneEditorUiState) -> Unit
                val composer = arg0 as ComposerImpl
                PrinterKitchenConfigDialog(
                    state,
                    onDismiss,
                    onConfirm,
                    composer,
                    updateChangedFlags(1),
                )
            }
            18 -> {
                val initialSelection = first as Set<Nothing>
                val onDismiss = second as () -> Unit
                val onConfirm = third as (Any?) -> Unit
                val composer = arg0 as ComposerImpl
                PrinterKdsPrintActionsDialog(
                    initialSelection,
                    onDismiss,
                    onConfirm,
                    composer,
                    updateChangedFlags(1),
                )
            }
            17 -> {
                // first holds the option currently chosen, and third receives the new choice.
                val currentOption = first as PrinterConnectionMethodOption
                val onDismiss = second as () -> Unit
                val onSelect = third as (PrinterConnectionMethodOption) -> Unit
                val composer = arg0 as ComposerImpl
                PrinterConnectionMethodDialog(
                    currentOption,
                    onDismiss,
                    onSelect,
                    composer,
                    updateChangedFlags(1),
                )
            }
            16 -> {
                // The label sits in third and the current value in first. The change callback from
                // second receives the edited text.
                val label = third as String
                val value = first as String
                val onValueChange = second as (String) -> Unit
                val composer = arg0 as ComposerImpl
                PrinterIpv4AddressRow(
                    label,
                    value,
                    onValueChange,
                    composer,
                    updateChangedFlags(1),
                )
            }
            15 -> {
                val name = third as String
                val value = first as String
                val onClick = second as () -> Unit
                val composer = arg0 as ComposerImpl
                PrinterClickableRow(
                    name,
                    value,
                    onClick,
                    composer,
                    updateChangedFlags(1),
                )
            }
            14 -> {
                // Here the string is in third and the click action in first, the reverse of body
                // 15's order.
                val text = third as String
                val onClick = first as () -> Unit
                val modifier = second as Modifier
                val composer = arg0 as ComposerImpl
                PrinterDialogNeutralButton(
                    text,
                    onClick,
                    modifier,
                    composer,
                    updateChangedFlags(1),
                )
            }
            13 -> {
                val title = third as String
                val body = first as String
                val modifier = second as Modifier
                val composer = arg0 as ComposerImpl
                SettingPlaceholderCard(
                    title,
                    body,
                    modifier,
                    composer,
                    updateChangedFlags(1),
                )
            }
            12 -> {
                // This body lays out the option group itself, so it runs only when shouldExecute
                // allows and otherwise keeps the previous output.
                val optionGroup = first as SettingOptionGroupUiState
                // A null value selects the plain grid with maxPerRow columns. A non-null value
                // switches to the width-aware branch below.
                val singleColumnMinOptionWidth = second as Dp?
                val onOptionSelected = third as (Any?) -> Unit
                val composer = arg0 as ComposerImpl
                val changed = arg1 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    val compactHorizontalPadding = ComposeAutoSizeKt.sdp(40, composer)
                    val compactVerticalPadding = ComposeAutoSizeKt.sdp(24, composer)
                    Column(
                        modifier = Modifier
                            .padding(horizontal = compactHorizontalPadding, vertical = compactVerticalPadding),
                        verticalArrangement = Arrangement.spacedBy(ComposeAutoSizeKt.sdp(16, composer)),
                    ) {
                        Text(
                            text = optionGroup.title,
                            color = Color.Black,
                            fontSize = ComposeAutoSizeKt.ssp(28, composer),
                            fontWeight = FontWeight.Medium,
                        )
                        val description = optionGroup.description
                        // A null or blank description adds no text, so the title is followed
                        // directly by the grid.
                        if (!description.isNullOrBlank()) {
                            Text(
                                text = description,
                                color = Color(0xFF9CA3AF),
                                fontSize = ComposeAutoSizeKt.ssp(20, composer),
                            )
                        }
                        val cardSpacing = ComposeAutoSizeKt.sdp(16, composer)
                        if (singleColumnMinOptionWidth == null) {
                            SettingOptionGrid(
                                optionGroup,
                                optionGroup.maxPerRow,
                                cardSpacing,
                                onOptionSelected,
                            )
                        } else {
                            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                                // Example: if maxWidth is 300.dp and the minimum is 400.dp, the
                                // grid has 1 column. At 500.dp it uses maxPerRow columns.
                                val columns = if (maxWidth < singleColumnMinOptionWidth) 1 else optionGroup.maxPerRow
                                SettingOptionGrid(
                                    optionGroup,
                                    columns,
                                    cardSpacing,
                                    onOptionSelected,
                                )
                            }
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            11 -> {
                // Both slots are optional. A null leading slot emits nothing before the text
                // column.
                val leadingContent = first as (@Composable () -> Unit)?
                val trailingContent = second as (@Composable () -> Unit)?
                val row = third as SettingRowUiState
                val composer = arg0 as ComposerImpl
                val changed = arg1 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = ComposeAutoSizeKt.sdp(108, composer))
                            .padding(
                                horizontal = ComposeAutoSizeKt.sdp(40, composer),
                                vertical = ComposeAutoSizeKt.sdp(24, composer),
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (leadingContent != null) {
                            leadingContent()
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(ComposeAutoSizeKt.sdp(8, composer)),
                        ) {
                            // Disabled takes priority over highlight. A disabled row shows
                            // DisabledRowTextColor even if titleHighlighted is set, and only
                            // enabled highlighted rows get the highlight color.
                            Text(
                                text = row.title,
                                color = if (!row.enabled) {
                                    DisabledRowTextColor
                                } else if (row.titleHighlighted) {
                                    Color(0xFFFF5C00)
                                } else {
                                    Color.Black
                                },
                                fontSize = ComposeAutoSizeKt.ssp(28, composer),
                                fontWeight = FontWeight.Medium,
                            )
                            val subtitle = row.subtitle
                            // A null or blank subtitle is skipped, so the title then sits alone in
                            // the weighted column.
                            if (!subtitle.isNullOrBlank()) {
                                Text(
                                    text = subtitle,
                                    color = if (row.enabled) Color(0xFF9CA3AF) else DisabledRowTextColor,
                                    fontSize = ComposeAutoSizeKt.ssp(20, composer),
                                )
                            }
                        }
                        // A caller-supplied trailing slot replaces the default SettingRowTrailing,
                        // which is capped at 520 sdp wide.
                        if (trailingContent != null) {
                            trailingContent()
                        } else {
                            SettingRowTrailing(
                                row,
                                Modifier.widthIn(max = ComposeAutoSizeKt.sdp(520, composer)),
                            )
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            10 -> {
                val modes = first as List<Nothing>
                val onModeSelected = second as (Any?) -> Unit
                val modifier = third as Modifier
                val composer = arg0 as ComposerImpl
                SettingCustomerDisplayModePanel(
                    modes,
                    onModeSelected,
                    modifier,
                    composer,
                    updateChangedFlags(1),
                )
            }
            9 -> {
                // This body marks a local settings part as failed and then logs the failure. arg0
                // is the part and arg1 the error.
                val localSnapshotToken = first as com.selvero.xyxpos.core.data.shop.ShopDataScopeToken?
                val localContentStates = (second as com.selvero.xyxpos.setting.SettingActivity).localContentStates
                val section = third as SettingSection
                val part = arg0 as SettingLocalSnapshotPart
                val error = arg1 as Exception
                // The unchanged check runs before the state write. If it throws, the load state is
                // not touched and nothing is logged.
                localSnapshotToken?.let(com.selvero.xyxpos.core.data.shop.ShopDataScope::requireUnchanged)
                // A part with no entry yet starts from a default-constructed state, so hasSnapshot
                // then comes from that default.
                val current = localContentStates[part] ?: SettingContentLoadState()
                // The new state keeps hasSnapshot and passes false and true for the other two
                // positions.
                localContentStates[part] = SettingContentLoadState(current.hasSnapshot, false, true)
                com.selvero.xyxpos.core.log.CoreLogger.e(
                    "SettingActivity",
                    "本地设置读取失败 section=$section part=$part token=$localSnapshotToken",
                    error,
                )
            }
            8 -> {
                val state = first as PermissionUiState
                val modifier = second as Modifier
                val onAction = third as () -> Unit
                val composer = arg0 as ComposerImpl
                PermissionCard(
                    state,
                    modifier,
                    onAction,
                    composer,
                    updateChangedFlags(1),
                )
            }
            7 -> {
                // The query text is in third, while the clear and change callbacks are in first
                // and second.
                val query = third as String
                val onClearQuery = first as () -> Unit
                val onQueryChange = second as (String) -> Unit
                val composer = arg0 as ComposerImpl
                XLog.PosTopBarSearchChip(query, onClearQuery, onQueryChange, composer, updateChangedFlags(1))
            }
            6 -> {
                val topBar = first as @Composable () -> Unit
                val bottomBar = second as Modifier
                val content = third as @Composable () -> Unit
                val composer = arg0 as ComposerImpl
                // The scaffold receives updateChangedFlags(391) instead of the usual 1.
                PosPageScaffold(topBar, bottomBar, content, composer, updateChangedFlags(391))
            }
            5 -> {
                // This body shows update actions. If action is non-null it adds an extra versions
                // button, and retry drives the main button.
                val action = third as (() -> Unit)?
                val itemKey = first as com.selvero.xyxpos.core.update.CoreAppUpdateProgressSnapshot
                val retry = second as () -> Unit
                val composer = arg0 as ComposerImpl
                val changed = arg1 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Example by phase ordinal: 0 or 1 shows the start button, 6 to 8 show the
                        // retry button, and any other ordinal shows no main button. When action is
                        // present, the versions button appears below, in every phase.
                        when (itemKey.phase.ordinal) {
                            0, 1 -> {
                                CoreMasterRecoveryButton(retry, R.string.core_update_start)
                            }

                            6, 7, 8 -> {
                                CoreMasterRecoveryButton(retry, R.string.core_update_retry)
                            }

                            else -> Unit
                        }
                        if (action != null) {
                            Spacer(Modifier.height(ComposeAutoSizeKt.sdp(16, composer)))
                            CoreMasterRecoveryButton(action, R.string.core_device_versions_action)
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                val user = first as com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState
                val title = third as String
                val onClick = second as () -> Unit
                val composer = arg0 as ComposerImpl
                PermissionUserCard(user, title, onClick, composer, updateChangedFlags(1))
            }
            3 -> {
                val shouldShowContent = first as Boolean
                val content = second as ComposableLambdaImpl
                val toolbar = third as ComposableLambdaImpl
                val composer = arg0 as ComposerImpl
                val changed = arg1 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // Each branch opens a replace group with its own key, so flipping
                    // shouldShowContent swaps the subtree instead of reusing slots. end(false)
                    // closes whichever group was opened.
                    if (shouldShowContent) {
                        composer.startReplaceGroup(1386992919)
                        // The captured lambda is invoked directly with a full-size Modifier, the
                        // Composer and flags 6.
                        content(Modifier.fillMaxSize(), composer, 6)
                    } else {
                        composer.startReplaceGroup(1386994165)
                        toolbar(Modifier.fillMaxSize(), composer, 6)
                    }
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // 2 stands in LanSyncLocatorLambda (mended there toward the existing members).
            1 -> {
                // The board model, the call handler and the modifier are forwarded with
                // updateChangedFlags(9).
                val model = first as DiningQueueBoardView
                val onCall = second as DiningQueueBoardCall
                val modifier = third as Modifier
                val composer = arg0 as ComposerImpl
                DiningQueueBoard(
                    model,
                    onCall,
                    modifier,
                    composer,
                    updateChangedFlags(9),
                )
            }
            0 -> {
                // This body handles a failed discovery probe. It appends one entry to the shared
                // targets list and logs it with the third capture as the detail argument.
                val targets = first as ArrayList<String>
                val locator = second as LanSyncLocator
                val port = third as String
                val address = arg0 as InetAddress
                val error = arg1 as Exception
                // The entry format is host:broadcastPort:message, with an empty message when the
                // exception has none. Example: host h, broadcast port 9000 and message timeout
                // give h:9000:timeout.
                targets.add(
                    "${address.hostAddress}:${locator.config.broadcastPort}:${error.message.orEmpty()}",
                )
                com.selvero.xyxpos.core.data.order.Toaster.logSyncFailure(
                    "LanSyncLocator",
                    "发现探测发送失败 target=${address.hostAddress}:${locator.config.broadcastPort}",
                    port,
                    error,
                )
            }
            else -> {
                // This body handles a heartbeat replica recovery failure. arg0 is the step name,
                // and the captures are the master string, the request context and the ack payload.
                val master = third as String
                val requestContext = first as DeviceControlRequestContext
                val ack = second as DeviceHeartbeatAckPayload
                val step = arg0 as String
                val error = arg1 as Exception
                // The token comes from the request context, so the log records which binding the
                // failed step ran under.
                val token = requestContext.token
                com.selvero.xyxpos.core.log.CoreLogger.e(
                    "OrderSyncTaskService",
                    "心跳副本恢复失败 step=$step master=$master token=$token ack=$ack",
                    error,
                )
            }
        }
        // Every branch ends here, so invoke returns Unit for each id.
        return Unit
    }
}
