/*
 * Holds one low-space warning event; equality comes from the generated equals over id, free bytes
 * and reason.
 */
package com.selvero.xyxpos.core.storage

/**
 * 剩余空间告警事件。
 */
data class CoreStorageSpaceWarning(
    val id: Long,
    val availableBytes: Long,
    val reason: String,
) {
    // 告警阈值固定为 52428800 字节，只参与 hashCode 和 toString，不参与 equals
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + availableBytes.hashCode()
        // The constant adds the same term to every hash, so events that are equal still hash
        // equally.
        result = 31 * result + 52428800L.hashCode()
        result = 31 * result + reason.hashCode()
        return result
    }

    override fun toString(): String =
        "CoreStorageSpaceWarning(id=$id, availableBytes=$availableBytes, thresholdBytes=52428800, reason=$reason)"
}
