package com.selvero.xyxpos.setting.dialog

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.coroutines.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.persistence.PendingPrintTask
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskAction
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation

@Composable
internal fun PendingPrintTasksDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingTasks by PendingPrintTaskStore.pendingTasks.collectAsStateWithLifecycle()
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    var scopeToken by remember { mutableStateOf<ShopDataScopeToken?>(null) }
    var scopeReady by remember { mutableStateOf(false) }
    var tasks by remember { mutableStateOf(emptyList<PendingPrintTask>()) }
    var runningOperation by remember { mutableStateOf<RecoveryTaskRunningOperation?>(null) }

    CoreLaunchedEffect(bindingGeneration) {
        // This runs again whenever the binding generation changes. Without an active token the
        // dialog closes itself and the task list is never filled.
        val token = ShopDataScope.currentToken()?.takeIf { it.isActiveInProcess() }
        if (token == null) {
            onDismiss()
            return@CoreLaunchedEffect
        }
        scopeToken = token
        scopeReady = true
    }

    CoreLaunchedEffect(pendingTasks, scopeToken, context) {
        // The binding is rechecked on every change of tasks or token. A token that is no longer
        // the current binding yields an empty list, so another shop's tasks are never shown.
        val token = scopeToken?.takeIf { it.isCurrentBinding() }
        tasks = if (token == null) {
            emptyList()
        } else {
            // Only auto-print tasks of the bound shop are kept, newest update first.
            pendingTasks
                .filter { it.shopId == token.shopId && isAutoPrintTask(it.sourceTaskType) }
                .sortedByDescending { it.updatedAtEpochMillis }
        }
    }

    // 重试或删除单个待打印任务；已有操作进行中时忽略。
    fun operate(row: RecoveryTaskRowUiState, retry: Boolean) {
        val token = scopeToken
        // Only one operation at a time. A tap while the scope token is still null is dropped
        // without any notice.
        if (runningOperation == null && token != null) {
            // The row is looked up again by both task id and the token's shop id. A row whose task
            // has disappeared, or belongs to another shop, shows an error instead of being acted
            // on.
            val task = tasks.firstOrNull { it.taskId == row.id && it.shopId == token.shopId }
            if (task == null) {
                CoreProminentNoticeManager.showError(context.getString(R.string.core_action_print_missing))
            } else {
                // The flag is set before the coroutine is launched, so a second tap arriving
                // before the coroutine starts already sees an operation running and is ignored.
                runningOperation = RecoveryTaskRunningOperation(
                    action = if (retry) RecoveryTaskAction.RETRY_ONE else RecoveryTaskAction.DELETE_ONE,
                    taskId = row.id
                )
                scope.launchIsolated {
                    // This check runs before the retry or delete, so it reflects the binding at
                    // launch. A throwing check counts as not current rather than aborting the
                    // coroutine.
                    val tokenIsCurrent = runCatching { token.requireCurrentAccess() }.isSuccess
                    val result = if (retry) {
                        context.retryPrintTask(task, token)
                    } else {
                        context.deletePrintTask(task, token)
                    }
                    // The busy flag is cleared only if the access check passed before the call, or
                    // if the token has stopped being current since. Otherwise it stays set, which
                    // blocks every later retry, delete and outside-tap dismissal in this dialog.
                    if (tokenIsCurrent || !ShopDataScope.isCurrent(token)) {
                        runningOperation = null
                    }
                    result.onFailure {
                        // When the failure carries no message, the exception's class name is
                        // shown.
                        CoreProminentNoticeManager.showError(it.message ?: it.javaClass.simpleName.orEmpty())
                    }
                }
            }
        }
    }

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
                    // The empty text waits for the scope check. Before that, an empty list shows
                    // neither rows nor the empty message.
                    if (scopeReady && tasks.isEmpty()) {
                        Text(
                            text = stringResource(R.string.core_recovery_tasks_empty),
                            color = Slate500,
                            fontSize = 26.ssp,
                            modifier = Modifier.padding(top = 24.sdp)
                        )
                    } else {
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
                        PrimaryCloseButton(onClick = onDismiss)
                    }
                }
            }
        }
    )
}

@Composable
internal fun PrinterBasicInfoContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    isPortrait: Boolean,
) {
    // Only LABEL gets the label layout; every other output type, including any added later, falls
    // to the receipt layout.
    when (state.outputType) {
        PrinterOutputType.LABEL -> PrinterLabelBasicInfoContent(state, onUiStateChange)
        else -> PrinterReceiptBasicInfoContent(state, onUiStateChange, isPortrait)
    }
}

@Composable
fun PrinterClickableRow(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp, vertical = 20.sdp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.42f),
            color = Color(0xFF111827),
            fontSize = 22.ssp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            modifier = Modifier
                .weight(0.58f)
                .padding(start = 16.sdp),
            color = Color(0xFF6B7280),
            fontSize = 22.ssp,
            textAlign = TextAlign.End,
            maxLines = 2
        )
        Icon(
            painter = painterResource(R.drawable.ic_setting_chevron_right),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.sdp)
                .size(28.sdp),
            tint = Color.Unspecified
        )
    }
}

// 竖屏时每行最多两个按钮，横屏时不限制。
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PrinterConfigBottomActions(
    isPortrait: Boolean,
    state: PrinterConfigDialogUiState,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onPrintTestPage: () -> Unit,
    onSubmit: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    val context = LocalContext.current
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.sdp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(12.sdp),
        maxItemsInEachRow = if (isPortrait) 2 else Int.MAX_VALUE
    ) {
        OutlinedButton(onClick = onDelete) {
            Text(context.getString(R.string.printer_config_delete))
        }
        OutlinedButton(onClick = onPrintTestPage) {
            Text(context.getString(R.string.printer_config_print_test_page))
        }
        OutlinedButton(onClick = onDismiss) {
            Text(context.getString(R.string.core_action_cancel))
        }
        Button(onClick = onSubmit) {
            Text(context.getString(R.string.core_action_save))
        }
    }
}

@Composable
fun PrinterConfigDialog(
    state: PrinterConfigDialogUiState?,
    onDismiss: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    onDelete: () -> Unit,
    onPrintTestPage: () -> Unit,
    onSubmit: () -> Unit,
) {
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    val autoSize = LocalComposeAutoSize.current
    // 竖屏时按 900 设计宽度重新计算适配尺寸。
    val portraitAutoSize = rememberComposeAutoSize(900f, autoSize.fontScaleFactor)
    CompositionLocalProvider(LocalComposeAutoSize provides if (isPortrait) portraitAutoSize else autoSize) {
        // A null state shows no dialog. The caller closes it by passing null.
        if (state != null) {
            AutoSizeDialog(
                onDismissRequest = onDismiss,
                content = {
                    Column(
                        modifier = Modifier.padding(24.sdp),
                        verticalArrangement = Arrangement.spacedBy(16.sdp)
                    ) {
                        PrinterBasicInfoContent(state, onUiStateChange, isPortrait)
                        PrinterConfigBottomActions(
                            isPortrait,
                            state,
                            onDismiss,
                            onDelete,
                            onPrintTestPage,
                            onSubmit,
                            onUiStateChange
                        )
                    }
                }
            )
        }
    }
}
