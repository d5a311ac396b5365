/*
 * Packs eleven unrelated two-argument callbacks into one Function2. The five captured values are
 * stored untyped, and on each invoke classId picks the body that casts them back and runs. Eight
 * bodies are Compose content: they receive the Composer and change flags as p1 and p2 and hand
 * them to a composable block through runComposable. Two bodies log failures, and one of them also
 * appends the failure to a captured list. The order-remark body loads an order, applies a remark
 * to the order, an item or a package item, bumps the revision only on a real change, and returns a
 * prepared mutation with a receipt.
 */
package com.selvero.xyxpos.core.ui.pickup

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderRemarkInput
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.data.order.load
import com.selvero.xyxpos.core.data.order.nextOrderRevision
import com.selvero.xyxpos.core.data.order.prepare
import com.selvero.xyxpos.core.data.order.prepareReceipt
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizePendingOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialogContent
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialogUiState
import com.selvero.xyxpos.core.ui.dialog.CoreAlertDialog
import com.selvero.xyxpos.core.ui.dialog.CoreMasterRiskDialog
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState
import com.selvero.xyxpos.setting.component.SettingToggleSwitch
import com.selvero.xyxpos.setting.dialog.KdsTextSettingDialog
import com.selvero.xyxpos.setting.dialog.PrinterStallSelectionDialog
import com.selvero.xyxpos.setting.dialog.SettingDeviceNameDialog
import com.selvero.xyxpos.sync.order.InventoryConfigurationOrigin
import com.selvero.xyxpos.sync.order.InventoryConfigurationSync

/**
 * Shared two-argument callback; [classId] selects which callback body runs with the captured values.
 */
@Suppress("UNCHECKED_CAST")
class PickupBoardExternalLambda2(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val classId: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Puts pickupCall in the fourth slot and now in the fifth, the layout invokePickupBoard reads
     * back, and sets classId 0 to select that body. Passing now and pickupCall to the primary
     * constructor in declared order would make those casts fail.
     */
    constructor(
        context: Context,
        config: PickupScreenConfig,
        boardState: MutableState<PickupBoardUiState>,
        now: MutableLongState,
        pickupCall: MutableState<PickupCall?>,
    ) : this(context, config, boardState, pickupCall, now, 0)

    // The first Int only tells this overload apart from the primary constructor.
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Function<*>,
        fifth: Function<*>,
        unused: Int,
        classId: Int,
    ) : this(first, second, third, fourth, fifth, classId)

    /**
     * classId values 0 to 9 each map to one body, and 10 or any other value falls to the
     * inventory-log body. The composable and logging bodies return Unit, while invokeOrderRemark
     * returns its PreparedLocalMutation as the result of the call.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
        0 -> invokePickupBoard(p1, p2)
        1 -> invokeOrderRemark(p1, p2)
        2 -> invokeSyncLedger(p1, p2)
        3 -> invokeDeviceSwitch(p1, p2)
        4 -> invokeAlertDialog(p1, p2)
        5 -> invokeAutoClear(p1, p2)
        6 -> invokeKdsText(p1, p2)
        7 -> invokeStallSelection(p1, p2)
        8 -> invokeDeletePassword(p1, p2)
        9 -> invokeDeviceName(p1, p2)
        else -> invokeInventoryLog(p1, p2)
    }

    /** Runs [content] with the composer and change flags this callback receives. */
    private fun runComposable(p1: Any?, p2: Any?, content: @Composable () -> Unit) {
        (content as (Composer, Int) -> Unit).invoke(p1 as Composer, p2 as Int)
    }

    /**
     * Draws the pickup board as two lists, waiting under the preparing title and ready. They are
     * stacked in a portrait window and placed side by side otherwise, and the call reminder is
     * drawn over them in the same Box.
     */
    private fun invokePickupBoard(p1: Any?, p2: Any?) {
        val context = first as Context
        val config = second as PickupScreenConfig
        val boardState = third as MutableState<PickupBoardUiState>
        // Reads now from fifth and pickupCall from fourth, matching the slot order the typed
        // constructor writes.
        val now = fifth as MutableLongState
        val pickupCall = fourth as MutableState<PickupCall?>
        runComposable(p1, p2) {
            // Checked on each recomposition, so rotating or resizing the window switches between
            // the Column and Row layouts.
            val portraitWindow = isPortraitWindow()
            Box(Modifier.fillMaxSize()) {
                if (portraitWindow) {
                    Column(Modifier.fillMaxSize()) {
                        // Each half gets weight 1f, so the two lists split the height evenly. The
                        // fourth argument is true for every layout except PickupLayout.FULL.
                        // Reading boardState.value and now.longValue during composition makes the
                        // board recompose when either state changes.
                        PickupBoardColumn(
                            context.getString(R.string.pickup_preparing),
                            boardState.value.waiting,
                            false,
                            config.layout != PickupLayout.FULL,
                            context.getString(R.string.pickup_more),
                            now.longValue,
                            Modifier.weight(1f).fillMaxWidth(),
                            true,
                        )
                        // Differs from the waiting list only in title, list, hint text and the
                        // third argument, which is true here and false there.
                        PickupBoardColumn(
                            context.getString(R.string.pickup_ready),
                            boardState.value.ready,
                            true,
                            config.layout != PickupLayout.FULL,
                            context.getString(R.string.pickup_collect_hint),
                            now.longValue,
                            Modifier.weight(1f).fillMaxWidth(),
                            true,
                        )
                    }
                } else {
                    // Landscape branch with the same two lists, each weighted 1f so they split the
                    // width; it omits the final true argument that the portrait branch passes.
                    Row(Modifier.fillMaxSize()) {
                        PickupBoardColumn(
                            context.getString(R.string.pickup_preparing),
                            boardState.value.waiting,
                            false,
                            config.layout != PickupLayout.FULL,
                            context.getString(R.string.pickup_more),
                            now.longValue,
                            Modifier.weight(1f),
                        )
                        PickupBoardColumn(
                            context.getString(R.string.pickup_ready),
                            boardState.value.ready,
                            true,
                            config.layout != PickupLayout.FULL,
                            context.getString(R.string.pickup_collect_hint),
                            now.longValue,
                            Modifier.weight(1f),
                        )
                    }
                }
                // Read once into a local so the null check and displayNumber see the same value.
                // Declared after the lists inside the Box, the reminder draws on top of them, and
                // a null pickupCall shows no reminder.
                val call = pickupCall.value
                if (call != null) {
                    PickupCallReminder(
                        call.displayNumber,
                        context.getString(R.string.pickup_collect_now),
                        config.layout != PickupLayout.FULL,
                    )
                }
            }
        }
    }

    /**
     * Prepares a remark edit as a local mutation, with p1 as the active scope token and p2
     * collecting the rows to write. The order is loaded for the token's shop and refused if its
     * revision differs from request.baseOrderRevision. The edit then goes to the order, an item or
     * a package item according to input.targetType. Only a real text change bumps the revision and
     * prepares change rows, but a receipt with the resulting revision is prepared either way.
     */
    private fun invokeOrderRemark(p1: Any?, p2: Any?): PreparedLocalMutation {
        val token = first as ShopDataScopeToken
        val database = second as CoreRoomDatabase
        val request = third as OrderMutationRequest
        val context = fourth as OrderMutationCommitContext
        val input = fifth as OrderRemarkInput
        val current = p1 as ShopDataScopeToken
        val rows = p2 as PreparedMutationRows
        // Throws IllegalArgumentException when the call runs under a different shop scope than the
        // captured one.
        require(current == token)
        val orderId = request.orderId
        val shopId = token.shopId
        // The lookup is scoped to the token's shop, so an order id from another shop yields null
        // and requireNotNull throws.
        val order = requireNotNull(database.orderInfoDao().getByIdForShop(orderId, shopId))
        val orderStatus = order.orderStatus
        val revision = order.revision
        // Optimistic check that refuses the edit if another change moved the revision after the
        // request was built. For example, base revision 5 against stored revision 6 throws instead
        // of overwriting the newer state.
        require(revision == request.baseOrderRevision) { "备注修改基线已变化" }
        // update holds before, the loaded snapshot, and next, the state to write back; every
        // branch below replaces next with an edited copy.
        val update = load(database, order, token)
        val before = update.before
        val now = CoreTimeManager.currentUtcDateTime()
        val operatorName = context.processOperatorName
        val targetId = input.targetId
        val text = input.text
        // Target type ordinals: 0 whole order, 1 goods item, 2 package item.
        val changed = when (input.targetType.ordinal) {
            0 -> {
                // A whole-order remark must target the order itself.
                require(targetId == orderId)
                val deskRecord = before.deskRecord
                // An order that references a desk record or desk must have that desk record
                // loaded; only an order with neither may go without one.
                check(deskRecord != null || (order.deskRecordId == null && order.deskId == null)) {
                    "整单备注缺少关联开桌记录 orderId=$orderId"
                }
                // Null remarks count as empty, so a null remark and empty text are unchanged. With
                // a desk record present, a mismatch in either the order remark or the open-desk
                // remark counts as a change.
                val remarkChanged = (order.remark ?: "") != text ||
                    (deskRecord != null && (deskRecord.openDeskRemarkText ?: "") != text)
                // The text goes to both the order and the desk record, and the desk record also
                // gets operator and time. The order's own updateBy and updateTime are stamped
                // later, and only when changed is true.
                update.next = update.next.copy(
                    order = order.copy(remark = text),
                    deskRecord = deskRecord?.copy(
                        openDeskRemarkText = text,
                        updateBy = operatorName,
                        updateTime = now,
                    ),
                )
                remarkChanged
            }
            1 -> {
                // Item remarks are refused once the stored status maps to SETTLE, RETURN or VOID;
                // a null status skips the check.
                if (orderStatus != null) {
                    val status = OrderLifecycleStatus.requireFromStorageValue(orderStatus)
                    check(
                        status != OrderLifecycleStatus.SETTLE &&
                            status != OrderLifecycleStatus.RETURN &&
                            status != OrderLifecycleStatus.VOID
                    ) { "订单已关闭，不能修改菜品备注" }
                }
                val items = before.items
                // The target must be among the loaded items and belong to this order and shop.
                // single then also throws if two loaded items share the id.
                require(items.any { it.id == targetId && it.orderId == orderId && it.deptId == shopId })
                val target = items.single { it.id == targetId }
                // A null item remark counts as empty, as for the order remark.
                val itemChanged = (target.remark ?: "") != text
                // Only the targeted item is copied with the new remark and audit fields; the other
                // items keep their instances.
                update.next = update.next.copy(
                    items = items.map {
                        if (it.id == targetId) {
                            it.copy(remark = text, updateBy = operatorName, updateTime = now)
                        } else {
                            it
                        }
                    },
                )
                itemChanged
            }
            // Applies the item-branch rules to package items, with its own closed-order message.
            2 -> {
                if (orderStatus != null) {
                    val status = OrderLifecycleStatus.requireFromStorageValue(orderStatus)
                    check(
                        status != OrderLifecycleStatus.SETTLE &&
                            status != OrderLifecycleStatus.RETURN &&
                            status != OrderLifecycleStatus.VOID
                    ) { "订单已关闭，不能修改套餐备注" }
                }
                val packageItems = before.packageItems
                require(packageItems.any { it.id == targetId && it.orderId == orderId && it.deptId == shopId })
                val target = packageItems.single { it.id == targetId }
                val packageChanged = (target.remark ?: "") != text
                update.next = update.next.copy(
                    packageItems = packageItems.map {
                        if (it.id == targetId) {
                            it.copy(remark = text, updateBy = operatorName, updateTime = now)
                        } else {
                            it
                        }
                    },
                )
                packageChanged
            }
            else -> throw NoWhenBranchMatchedException()
        }
        // On a change, the revision is advanced through nextOrderRevision, operator and time are
        // stamped, and rows are prepared for the update. With no change, next is reset to before
        // so nothing stamped above is written, and an empty JSONArray is returned in place of
        // prepared changes.
        val array = if (changed) {
            val next = update.next
            update.next = next.copy(
                order = next.order.copy(
                    revision = nextOrderRevision(revision),
                    updateBy = operatorName,
                    updateTime = now,
                ),
            )
            prepare(database, rows, token, listOf(update))
        } else {
            update.next = before
            JSONArray()
        }
        // This is the bumped revision after a change and the stored one otherwise; requireNotNull
        // throws if the order has no revision.
        val committedRevision = requireNotNull(update.next.order.revision)
        // The receipt is prepared in both cases, so even an edit with unchanged text records a
        // result that carries context.commandId and the revision.
        prepareReceipt(
            database,
            rows,
            token,
            context,
            OrderMutationCommitResult(context.commandId, request.orderId, committedRevision),
        )
        // Called after all rows are prepared and just before they are built into the returned
        // mutation.
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(context.writeAuthority)
        return PreparedLocalMutation(rows.build(), array, Unit, false)
    }

    /**
     * Logs the failure in p2 with the captured event id, scope token, source, event type and lease
     * reservation; the body returns Unit and does not rethrow.
     */
    private fun invokeSyncLedger(p1: Any?, p2: Any?) {
        val eventId = first as String
        val token = second as ShopDataScopeToken
        val sourceSn = third as String
        val eventType = fourth as String
        val reservation = fifth as SyncInboxLeaseReservation
        p1 as String
        val failure = p2 as Exception
        CoreLogger.e(
            "SyncEventLedger",
            "Inbox历史清理失败 eventId=$eventId token=$token sourceSn=$sourceSn eventType=$eventType reservation=$reservation",
            failure,
        )
    }

    /**
     * Dialog content for switching device type. State updates write straight into dialogState, and
     * both lambdas are remembered so they keep one instance across recompositions until their keys
     * change.
     */
    private fun invokeDeviceSwitch(p1: Any?, p2: Any?) {
        val firstText = first as String
        val secondText = second as String
        val dialogState = third as MutableState<CoreDeviceTypeSwitchDialogUiState>
        val onConfirmSwitch = fourth as () -> Unit
        val onDismiss = fifth as () -> Unit
        runComposable(p1, p2) {
            val value = dialogState.value
            val onStateChange = remember(dialogState) {
                { updated: CoreDeviceTypeSwitchDialogUiState -> dialogState.value = updated }
            }
            // Also keyed on onConfirmSwitch, so a new confirm callback produces a new wrapper
            // instead of keeping a stale one.
            val onConfirm = remember(dialogState, onConfirmSwitch) { { onConfirmSwitch() } }
            CoreDeviceTypeSwitchDialogContent(firstText, secondText, value, onStateChange, onConfirm, onDismiss)
        }
    }

    /**
     * Passes the five captured values to CoreAlertDialog unchanged, in the slot order they were
     * stored.
     */
    private fun invokeAlertDialog(p1: Any?, p2: Any?) {
        val onDismiss = first as () -> Unit
        val content = second as @Composable () -> Unit
        val modifier = third as Modifier
        val fourthContent = fourth as @Composable () -> Unit
        val fifthContent = fifth as @Composable () -> Unit
        runComposable(p1, p2) {
            CoreAlertDialog(onDismiss, content, modifier, fourthContent, fifthContent)
        }
    }

    /**
     * Auto-clear setting panel with a toggle bound to state.enabled and a description. While
     * enabled it also shows a delay row whose dropdown lists delayOptions.
     */
    private fun invokeAutoClear(p1: Any?, p2: Any?) {
        val state = first as AutoTableClearSettingUiState
        val onEnabledChange = second as (Boolean) -> Unit
        val menuExpanded = third as MutableState<Boolean>
        val delayOptions = fourth as List<Int>
        val onDelayChange = fifth as (Int) -> Unit
        runComposable(p1, p2) {
            Column(
                modifier = Modifier.padding(horizontal = sdp(40), vertical = sdp(24)),
                verticalArrangement = Arrangement.spacedBy(sdp(16)),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.setting_auto_clear_table_after_checkout),
                        color = Color.Black,
                        fontSize = ssp(28),
                        fontWeight = FontWeight.Medium,
                    )
                    SettingToggleSwitch(state.enabled, null, onEnabledChange)
                }
                Text(
                    stringResource(R.string.setting_when_enabled_the_table_record_is_cleared_after_checkout_so),
                    color = Color(0xFF9CA3AF),
                    fontSize = ssp(22),
                )
                // When disabled, the delay row and its menu leave composition, so an open menu
                // disappears even though menuExpanded keeps its value.
                if (state.enabled) {
                    Box(Modifier.fillMaxWidth()) {
                        // Clicking anywhere on the row opens the menu. The click lambda is
                        // remembered with no key, which holds because menuExpanded is the same
                        // captured state object for the life of this callback.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = sdp(76))
                                .background(Color(0xFFF7F7F8), RoundedCornerShape(sdp(8)))
                                .clickable(onClick = remember { { menuExpanded.value = true } })
                                .padding(horizontal = sdp(24), vertical = sdp(16)),
                            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(sdp(6)),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Orange marker shown before the delay label.
                                Text("*", color = Color(0xFFFF5C00), fontSize = ssp(24))
                                Text(
                                    stringResource(R.string.setting_clear_delay_minutes_0_clears_immediately),
                                    color = Color(0xFF374151),
                                    fontSize = ssp(24),
                                )
                            }
                            Box {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Shows the current delay through setting_min_format, so a
                                    // delay of 5 is formatted into that string as 5.
                                    Text(
                                        stringResource(R.string.setting_min_format, state.delayMinutes),
                                        color = Color(0xFF374151),
                                        fontSize = ssp(24),
                                    )
                                    Image(
                                        painterResource(R.drawable.ic_setting_chevron_down),
                                        null,
                                        Modifier.size(sdp(24)),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                                // Dismissing only closes the menu. Picking an option calls
                                // onDelayChange with that option's minutes and then closes the
                                // menu; an empty delayOptions gives an empty menu.
                                CoreDropdownMenu(
                                    menuExpanded.value,
                                    remember { { menuExpanded.value = false } },
                                    Modifier
                                        .widthIn(sdp(240), sdp(360))
                                        .heightIn(max = sdp(480)),
                                ) {
                                    delayOptions.forEach { minutes ->
                                        DropdownMenuItem(
                                            text = { Text(stringResource(R.string.setting_min_format, minutes)) },
                                            onClick = {
                                                onDelayChange(minutes)
                                                menuExpanded.value = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the three texts and both callbacks to KdsTextSettingDialog.
     */
    private fun invokeKdsText(p1: Any?, p2: Any?) {
        val firstText = first as String
        val secondText = second as String
        val thirdText = third as String
        val onDismiss = fourth as () -> Unit
        val onConfirm = fifth as (Any?) -> Unit
        runComposable(p1, p2) {
            KdsTextSettingDialog(firstText, secondText, thirdText, onDismiss, onConfirm)
        }
    }

    /**
     * Forwards the options, print mode, current selection and both callbacks to
     * PrinterStallSelectionDialog.
     */
    private fun invokeStallSelection(p1: Any?, p2: Any?) {
        val options = first as List<Nothing>
        val mode = second as PrinterKitchenPrintItemsMode
        val selection = third as Set<Nothing>
        val onDismiss = fourth as () -> Unit
        val onConfirm = fifth as (Any?, Any?) -> Unit
        runComposable(p1, p2) {
            PrinterStallSelectionDialog(options, mode, selection, onDismiss, onConfirm)
        }
    }

    /**
     * Works in two steps. Until authorized is true it shows the authorization prompt for
     * operation; once that prompt sets the flag, the risk dialog appears, and confirming there
     * runs onConfirm wrapped by authorizedAction with the same key. Because authorized is captured
     * state, the step survives recomposition and goes back only if something else writes false.
     */
    private fun invokeDeletePassword(p1: Any?, p2: Any?) {
        val authorizationKey = first as String
        val onDismiss = second as () -> Unit
        val authorized = third as MutableState<Boolean>
        val operation = fourth as CoreAuthorizedOperation
        val onConfirm = fifth as () -> Unit
        runComposable(p1, p2) {
            if (!authorized.value) {
                val onAuthorized = remember(authorized) { { authorized.value = true } }
                CoreAuthorizePendingOperation(authorizationKey, onDismiss, onAuthorized, operation)
            } else {
                CoreMasterRiskDialog(
                    stringResource(R.string.setting_device_unbind_risk),
                    authorizedAction("pos_settings_devices", authorizationKey, onConfirm),
                    onDismiss,
                )
            }
        }
    }

    /**
     * Forwards the two texts and the three callbacks to SettingDeviceNameDialog.
     */
    private fun invokeDeviceName(p1: Any?, p2: Any?) {
        val firstText = first as String
        val secondText = second as String
        val onDismiss = third as () -> Unit
        val fourthCallback = fourth as (Any?) -> Unit
        val fifthCallback = fifth as (Any?) -> Unit
        runComposable(p1, p2) {
            SettingDeviceNameDialog(firstText, secondText, onDismiss, fourthCallback, fifthCallback)
        }
    }

    /**
     * Appends each reported failure to the captured failures list, so the list gathers every
     * failure passed through this callback. It then logs the failure with the request id, scope
     * token, origin authority, full response body and the context text from p1.
     */
    private fun invokeInventoryLog(p1: Any?, p2: Any?) {
        val failures = first as ArrayList<Exception>
        val requestId = second as String
        val token = third as ShopDataScopeToken
        val origin = fourth as InventoryConfigurationOrigin
        val result = fifth as InventoryConfigurationSync.ReceivedResult
        val failureContext = p1 as String
        val failure = p2 as Exception
        failures.add(failure)
        CoreLogger.e(
            "InventoryConfiguration",
            "库存配置项目解析失败 requestId=$requestId token=$token authority=${origin.authority} response=${result.body} $failureContext",
            failure,
        )
    }
}
