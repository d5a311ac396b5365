package com.selvero.xyxpos.sync

/**
 * 切主指令。
 */
data class SwitchMasterCommand(
    val targetSn: String,
    val epoch: Long,
    val leaseId: String
)
