package com.selvero.xyxpos.setting.bean.recovery

/**
 * Action being run; taskId is nullable, so an action may name no task.
 */
data class RecoveryTaskRunningOperation(
    val action: RecoveryTaskAction,
    val taskId: String?,
)
