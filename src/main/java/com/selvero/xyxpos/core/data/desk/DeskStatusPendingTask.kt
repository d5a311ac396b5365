/*
 * Value type bundling one desk status change with its shop, open record, change version, creation
 * time and optional task id.
 */
package com.selvero.xyxpos.core.data.desk

data class DeskStatusPendingTask(
    val shopId: Long,
    val deskId: Long,
    val useStatus: DeskStatusEnum,
    val deskRecordId: Long,
    val changeVersion: Long,
    val createdAtMillis: Long,
    val taskId: String?,
)
