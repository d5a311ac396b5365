/*
 * One row of the recovery task list: an id and three display texts.
 */
package com.selvero.xyxpos.setting.bean.recovery

data class RecoveryTaskRowUiState(
    val id: String,
    val title: String,
    val subtitle: String,
    val errorText: String,
)
