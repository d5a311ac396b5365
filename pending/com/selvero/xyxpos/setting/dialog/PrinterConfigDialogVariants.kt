/*
 * These functions are composed into the PrinterConfigDialogKt JVM facade, which the file
 * annotations name and mark as multi-file, so they sit beside the other functions of that facade.
 * KdsPickupSelectionDialog drives the Composer by hand: it keeps a draft of the selected tables in
 * a remembered state and hands that one draft to both lambdas of the pickup frame.
 * PendingPrintTasksDialog binds to the current shop data scope, lists that shop's auto-print
 * pending tasks newest first, and allows one retry or delete to run at a time. PrinterConfigDialog
 * builds an entry-mode state for each set of inputs and shows PrinterConfigDialogContent, while
 * PrinterSimpleSelectDialogLayout is the generic save/cancel list dialog.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmMultifileClass
@file:JvmName("PrinterConfigDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import com.selvero.xyxpos.core.ui.pickup.PickupBoardKt
import com.selvero.xyxpos.core.ui.topbar.`PosPageScaffoldKt$$ExternalSyntheticLambda4`
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.`DiningQueueWorkAreaKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.persistence.PendingPrintTask
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskAction
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import androidx.compose.foundation.layout.width
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold


// Dialogs of the first commit's PrinterConfigDialog.kt that the settings page of this build does
// not open (the pickup selection and pending-print-task dialogs of the KDS pickup entry, the
// printer detail/policy dialogs and the older receipt/kitchen entry page). They come from
// other variants of the product and name members this build lacks; they stay here, in the same
// JVM facade, until their callers come back.
fun KdsPickupSelectionDialog(
    title: String?,
    tables: List<String>?,
    selectedSet: Set<String>?,
    kdsPickupMode: Boolean,
    kdsManualPickupEnabled: Boolean,
    onConfirm: Function1<Set<String>, Unit>,
    onDismiss: Function0<Unit>,
    composer: ComposerImpl,
    `$changed`: Int,
) {
    // This opens a restartable group. The matching endRestartGroup below must run on both paths,
    // so the skip path jumps to the group end instead of returning.
    composer.startRestartGroup(1765462676)
    // Each parameter gets its own bit slot in dirty. The higher flag is set when the composer
    // reports a change since the last composition, and the lower flag when it does not. Equality
    // decides for title and the two booleans, and instance identity for the collections and
    // callbacks. The caller's $changed bits are OR-ed in first.
    val `$dirty`: Int =
        `$changed` or (if (composer.changed(title)) 4 else 2) or
            (if (composer.changedInstance(tables)) 32 else 16) or
            (if (composer.changedInstance(selectedSet)) 256 else 128) or
            (if (composer.changed(kdsPickupMode)) 2048 else 1024) or
            (if (composer.changed(kdsManualPickupEnabled)) 16384 else 8192) or
            (if (composer.changedInstance(onConfirm)) 131072 else 65536) or
            (if (composer.changedInstance(onDismiss)) 1048576 else 524288)
    // shouldExecute gets two inputs: whether the masked dirty bits differ from the fixed
    // comparison pattern, and the low bit of dirty. From these it decides whether the body runs or
    // the previous output is kept.
    if (composer.shouldExecute((0x92493 and `$dirty`) != 599186, `$dirty` and 1)) {
        // This is a hand-written remember. The slot holds Composer.Empty only on first
        // composition, so the draft is created from selectedSet once, and later changes to
        // selectedSet do not reset it.
        var rememberedDraft = composer.rememberedValue()
        if (rememberedDraft === Composer.Empty) {
            rememberedDraft = AnchoredGroupPath.`mutableStateOf$default`(selectedSet)
            composer.updateRememberedValue(rememberedDraft)
        }
        // The draft is kept as a star-projected MutableState because this function only forwards
        // it. Both lambdas below receive the same instance, so they share one draft.
        val draft = rememberedDraft as MutableState<*>
        // This is a positional call into the frame. It passes title, fixed numeric layout
        // arguments, kdsManualPickupEnabled and onDismiss. The first lambda is built from
        // onDismiss, the flag, onConfirm and the draft. The second is built from tables, both
        // flags and the draft. Each is wrapped by rememberComposableLambda with a fixed key so it
        // keeps its identity across recompositions.
        PickupBoardKt.PickupDialogFrame(
            title,
            "",
            900.0f,
            800.0f,
            kdsManualPickupEnabled,
            onDismiss,
            false,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            false,
            0,
            null,
            Utils_jvmKt.rememberComposableLambda(
                -681740675,
                `PosPageScaffoldKt$$ExternalSyntheticLambda4`(onDismiss, kdsManualPickupEnabled, onConfirm, draft),
                composer
            ),
            Utils_jvmKt.rememberComposableLambda(
                197402820,
                `KdsPickupSelectionDialogKt$$ExternalSyntheticLambda1`(tables, kdsManualPickupEnabled, kdsPickupMode, draft),
                composer
            ),
            composer,
            (`$dirty` and 0xe) or 0xdb0 or (0xe000 and `$dirty`) or (`$dirty` shr 3 and 0x70000),
            14155776,
            65472
        )
    } else {
        // Nothing relevant changed, so the content this group emitted last time is kept as it is.
        composer.skipToGroupEnd()
    }
    // A null result means there is no recompose scope to attach a restart block to.
    val endRestartGroup: RecomposeScopeImpl? = composer.endRestartGroup()
    if (endRestartGroup != null) {
        // The restart block captures the original $changed, not dirty. A later recomposition of
        // this scope alone then re-enters the function with the same arguments and computes the
        // change bits afresh.
        endRestartGroup.block = `DiningQueueWorkAreaKt$$ExternalSyntheticLambda0`(
            title,
            tables,
            selectedSet,
            kdsPickupMode,
            kdsManualPickupEnabled,
            onConfirm,
            onDismiss,
            `$changed`
        )
    }
}

@Composable
internal fun PendingPrintTasksDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collection is lifecycle-aware, so store updates stop reaching the dialog while the host
    // lifecycle is below the started state.
    val pendingTasks by PendingPrintTaskStore.pendingTasks.collectAsStateWithLifecycle()
    // Each new binding generation reruns the first effect below, so switching shops resolves the
    // token again.
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // Only the first effect sets the token and readiness. Until it does, tasks stays empty and the
    // empty-state text is held back.
    var scopeToken by remember { mutableStateOf<ShopDataScopeToken?>(null) }
    var scopeReady by remember { mutableStateOf(false) }
    var tasks by remember { mutableStateOf(emptyList<PendingPrintTask>()) }
    // This is non-null while a retry or delete is in flight. It blocks a second operation and
    // outside dismissal, and every row receives it as running.
    var runningOperation by remember { mutableStateOf<RecoveryTaskRunningOperation?>(null) }

    // This resolves the token for the current binding. If the token is absent or not active in
    // this process, the dialog closes at once and no tasks are listed.
    CoreLaunchedEffect(bindingGeneration) {
        val token = ShopDataScope.currentToken()?.takeIf { it.isActiveInProcess() }
        if (token == null) {
            onDismiss()
            return@CoreLaunchedEffect
        }
        scopeToken = token
        scopeReady = true
    }

    // The list is recomputed when the store emits, the token changes or the context changes. A
    // token that is no longer the current binding yields an empty list. Example: if the store has
    // tasks for shops A and B and the token is bound to A, only A's auto-print tasks remain, with
    // the most recently updated first.
    CoreLaunchedEffect(pendingTasks, scopeToken, context) {
        val token = scopeToken?.takeIf { it.isCurrentBinding() }
        tasks = if (token == null) {
            emptyList()
        } else {
            pendingTasks
                .filter { it.shopId == token.shopId && isAutoPrintTask(it.sourceTaskType) }
                .sortedByDescending { it.updatedAtEpochMillis }
        }
    }

    // 重试或删除单个待打印任务；已有操作进行中时忽略。
    fun operate(row: RecoveryTaskRowUiState, retry: Boolean) {
        // The token is read once, so the launched work below uses the token that was current when
        // the row was tapped.
        val token = scopeToken
        if (runningOperation == null && token != null) {
            // The row is looked up again in the filtered list and its shop is checked. A row that
            // vanished since the last refresh shows the missing-print error and is not acted on.
            val task = tasks.firstOrNull { it.taskId == row.id && it.shopId == token.shopId }
            if (task == null) {
                CoreProminentNoticeManager.showError(context.getString(R.string.core_action_print_missing))
            } else {
                // runningOperation is set before launching, so a second tap arriving before the
                // work finishes fails the null check above and is ignored.
                runningOperation = RecoveryTaskRunningOperation.PrintTask(
                    action = if (retry) RecoveryTaskAction.RETRY_ONE else RecoveryTaskAction.DELETE_ONE,
                    taskId = row.id
                )
                // The work runs in the scope remembered by this composition.
                scope.launchIsolated {
                    // Access is checked before the operation starts. A throw from
                    // requireCurrentAccess is caught and recorded as false, so the launch is not
                    // aborted.
                    val tokenIsCurrent = runCatching { token.requireCurrentAccess() }.isSuccess
                    val result = if (retry) {
                        context.retryPrintTask(task, token)
                    } else {
                        context.deletePrintTask(task, token)
                    }
                    // Cases: if the token was current at the start, the busy flag is cleared. If
                    // it was not current at the start and is still not current, the flag is
                    // cleared. If it was not current at the start but is current now, the flag
                    // stays set.
                    if (tokenIsCurrent || !ShopDataScope.isCurrent(token)) {
                        runningOperation = null
                    }
                    // Failure is reported after the busy flag has been handled. With no message,
                    // the text falls back to the exception's simple class name, or to an empty
                    // string when that name is null.
                    result.onFailure {
                        CoreProminentNoticeManager.showError(it.message ?: it.javaClass.simpleName.orEmpty())
                    }
                }
            }
        }
    }

    // Outside taps and back presses are ignored while an operation runs. The close button below
    // calls onDismiss directly.
    AutoSizeDialog(
        onDismissRequest = {
            if (runningOperation == null) {
                onDismiss()
            }
        },
        content = {
            val scroll = rememberScrollState()
            Surface(
                shape = RoundedCornerShape(32.sdp),
                color = PairChoiceBg,
                contentColor = SheetTitle,
                modifier = Modifier
                    .fillMaxWidth(0.96f)
                    .padding(24.sdp)
                    .dialogHeightForScrollableForm()
                    .background(
                        brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFF2F0FA))),
                        shape = RoundedCornerShape(32.sdp)
                    )
                    .border(1.sdp, PairChoiceBorder, RoundedCornerShape(32.sdp))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scroll)
                        .padding(horizontal = 32.sdp, vertical = 28.sdp)
                ) {
                    Text(
                        text = stringResource(R.string.core_recovery_tasks_title),
                        color = SheetTitle,
                        fontSize = 34.ssp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The empty message waits for scopeReady, so it does not show before the token
                    // is resolved. Until then the else branch iterates an empty list.
                    if (scopeReady && tasks.isEmpty()) {
                        Text(
                            text = stringResource(R.string.core_recovery_tasks_empty),
                            color = Slate500,
                            fontSize = 26.ssp,
                            modifier = Modifier.padding(top = 24.sdp)
                        )
                    } else {
                        // Each task is mapped through toRecoveryTaskRowUiState, and both row
                        // buttons route through operate with that row's id.
                        tasks.forEach { task ->
                            val row = task.toRecoveryTaskRowUiState()
                            RecoveryTaskRow(
                                row = row,
                                running = runningOperation != null,
                                onRetry = { operate(row, true) },
                                onDelete = { operate(row, false) },
                                modifier = Modifier.padding(top = 16.sdp)
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 24.sdp),
                        horizontalArrangement = Arrangement.spacedBy(12.sdp, Alignment.CenterHorizontally)
                    ) {
                        // This button closes the dialog even while an operation runs, unlike
                        // onDismissRequest above.
                        PrimaryCloseButton(onClick = onDismiss)
                    }
                }
            }
        }
    )
}

    /**
     * 打印设置入口：入口页直接按小票/厨打展示各自连接方式。
     */
    @Composable
    fun PrinterConfigDialog(
        /**
         * 对话框是否显示。
         */
        visible: Boolean,
        /**
         * 外部指定的小票打印机名称，空值时沿用持久化名称。
         */
        receiptName: String,
        /**
         * 外部指定的厨打打印机名称，空值时沿用持久化名称。
         */
        kitchenName: String,
        /**
         * 旧版打印方式兼容参数，新设置入口已改为按打印机类型分别保存连接方式。
         */
        legacyMethod: PrinterMethod,
        /**
         * 关闭弹窗回调。
         */
        onDismiss: () -> Unit,
        /**
         * 旧版确认回调；当前直接展示的单项配置弹窗不会调用它。
         */
        onConfirm: (String, String, PrinterMethod) -> Unit,
    ) {
        // Returning early leaves nothing in composition. The screen's remembered page is dropped
        // and rebuilt the next time visible is true.
        if (!visible) return

        PrinterConfigScreen(
            receiptName = receiptName,
            kitchenName = kitchenName,
            legacyMethod = legacyMethod,
            onDismiss = onDismiss,
            onConfirm = onConfirm
        )
    }

    private enum class PrinterConfigTab {
        /**
         * 小票打印机标签。
         */
        RECEIPT,

        /**
         * 厨房单打印机标签。
         */
        KITCHEN
    }

    @Composable
    private fun PrinterConfigScreen(
        /**
         * 外部传入的小票打印机名称。
         */
        receiptName: String,
        /**
         * 外部传入的厨打打印机名称。
         */
        kitchenName: String,
        /**
         * 旧版打印方式参数，用于从旧配置迁移到分类型连接方式。
         */
        legacyMethod: PrinterMethod,
        /**
         * 关闭整个打印机设置对话框。
         */
        onDismiss: () -> Unit,
        /**
         * 旧版整页确认回调的兼容参数，当前保存动作由单项弹窗完成。
         */
        onConfirm: (String, String, PrinterMethod) -> Unit,
    ) {
        // The page is recomputed only when receiptName, kitchenName or legacyMethod changes. Entry
        // mode starts with a blank printer name and an empty error.
        val page = remember(
            receiptName,
            kitchenName,
            legacyMethod
        ) {
            buildInitialPrinterConfigUiState(
                mode = PrinterConfigDialogMode.ENTRY,
                printerName = "",
                compatibilityMethod = legacyMethod,
                errorMessage = "",
                receiptName = receiptName,
                kitchenName = kitchenName
            )
        }
        PrinterConfigDialogContent(
            state = page,
            onDismiss = onDismiss,
            onUiStateChange = { uiState -> uiState },
            onConfirm = {},
            onSave = {},
            onCancel = {},
            enabled = true
        )
    }

@Composable
fun PrinterConfigDialogContent(
    state: PrinterConfigDialogUiState,
    onDismiss: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    onConfirm: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    enabled: Boolean
) {
    // Only receipt printers get the default-name fill below. Other output types keep whatever name
    // the state already holds.
    val isReceipt = state.outputType == PrinterOutputType.RECEIPT
    // The candidate name depends only on the connection method, so switching method changes what a
    // blank receipt name would be filled with.
    val defaultPrinterName = defaultPrinterName(
        connectionMethod = state.connectionMethod
    )
    // The effect reruns whenever mode, name, method or default name changes, and writes back only
    // while the receipt name is blank. Example: a receipt state with a blank name triggers one
    // update carrying the default. The rerun then sees a non-blank name and does nothing.
    CoreLaunchedEffect(state.mode, state.printerName, state.connectionMethod, defaultPrinterName) {
        // 小票打印机名称为空时填入当前连接方式的默认名称
        if (isReceipt && state.printerName.isBlank()) {
            onUiStateChange(state.copy(printerName = defaultPrinterName))
        }
    }

    // Dismiss requests go straight to onDismiss here, with no busy check.
    AutoSizeDialog(
        onDismissRequest = onDismiss
    ) {
        // isReceipt is passed already computed, so the layout and the effect above agree on the
        // printer type.
        PrinterConfigLandscapeLayout(
            state = state,
            enabled = enabled,
            isReceipt = isReceipt,
            onDismiss = onDismiss,
            onUiStateChange = onUiStateChange,
            onConfirm = onConfirm,
            onSave = onSave,
            onCancel = onCancel
        )
    }
}


/**
 * Simple selection dialog with cancel and confirm actions.
 */
@Composable
fun PrinterSimpleSelectDialogLayout(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // The scaffold is asked not to dismiss on back press or outside taps, so the bottom bar's
    // cancel button is how this layout calls onDismiss. Save calls onConfirm with no argument, so
    // any selection must live in state that the caller owns.
    CoreDialogScaffold(
        title = title,
        onDismiss = onDismiss,
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.sdp)
            ) {
                // Equal weights split the row evenly between the two buttons, with 20 sdp between
                // them.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.common_ui_cancel))
                }
                Button(onClick = onConfirm, modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.common_ui_save))
                }
            }
        },
    ) {
        // content runs as the LazyListScope builder, so callers add rows with item or items calls
        // inside it.
        LazyColumn(content = content)
    }
}

