package com.selvero.xyxpos.setting.bean.recovery

/**
 * Operation running in a recovery dialog: one print task, one order, or all orders.
 */
sealed class RecoveryTaskRunningOperation {
    /**
     * Action being run on one print task; taskId is nullable, so an action may name no task.
     */
    data class PrintTask(
        val action: RecoveryTaskAction,
        val taskId: String?,
    ) : RecoveryTaskRunningOperation()

    data class RetryOrder(val orderNo: String) : RecoveryTaskRunningOperation()

    data class DeleteOrder(val orderNo: String) : RecoveryTaskRunningOperation()

    object RetryAll : RecoveryTaskRunningOperation()

    object ClearAll : RecoveryTaskRunningOperation()
}
