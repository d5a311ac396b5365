package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState

/**
 * Lazy-list key of a recovery task row: the task id, so a row keeps its state while the list
 * changes around it.
 */
object RecoveryTasksItemKeyMapper {
    fun get(item: Any?): Any? = (item as RecoveryTaskRowUiState).id
}
