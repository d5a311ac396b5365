package com.selvero.xyxpos.setting.bean.recovery

/**
 * Operation run on one recovery task.
 */
enum class RecoveryTaskAction {
    RETRY_ONE,
    DELETE_ONE,
}
