/*
 * Builds a lazy list of recovery-task rows, working out each row's retrying and deleting flags
 * from the running operation and binding the delete and retry callbacks to that row's task.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.lazy.LazyListScope
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskAction
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation

private class RecoveryTasksListContent(
    private val list: List<RecoveryTaskRowUiState>,
    private val operation: RecoveryTaskRunningOperation?,
    private val operationRunning: Boolean,
    private val onDeleteOrder: (RecoveryTaskRowUiState) -> Unit,
    private val onRetryOrder: (RecoveryTaskRowUiState) -> Unit
) : (LazyListScope) -> Unit {

    override fun invoke(c: LazyListScope) {
        // Rows are keyed by task id and use no content type.
        c.items(
            list.size,
            { i -> list[i].id },
            { null }
        ) {
            val task = list[it]
            // Only a PrintTask operation can mark a row; any other operation, or null, leaves both
            // flags false.
            val printTaskOperation = operation as? RecoveryTaskRunningOperation.PrintTask
            // For example, a RETRY_ONE operation on task id 7 sets retrying only on the row whose
            // id is 7, and deleting stays false there.
            val retrying = printTaskOperation?.action == RecoveryTaskAction.RETRY_ONE &&
                    printTaskOperation.taskId == task.id
            val deleting = printTaskOperation?.action == RecoveryTaskAction.DELETE_ONE &&
                    printTaskOperation.taskId == task.id
            // While any operation runs, actions are disabled on every row, including rows it does
            // not target.
            val rowActionsEnabled = !operationRunning
            RecoveryTaskRow(
                task,
                retrying,
                deleting,
                rowActionsEnabled,
                { onDeleteOrder(task) },
                { onRetryOrder(task) }
            )
        }
    }
}
