/*
 * Room table of audit request snapshots keyed by detailId, with goods and package lines stored as
 * JSON text and indexed by shop, deletion flag, and receivedAt with detailId.
 */
package com.selvero.xyxpos.core.data.order

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 审核快照本地记录。
 */
@Entity(
    tableName = "service_order_audit_request_snapshots",
    indices = [
        Index(value = ["shopId"]),
        Index(value = ["isDeleted"]),
        Index(value = ["receivedAt", "detailId"]),
    ],
)
/**
 * Rows default to isDeleted false and deletedAt 0, and display fields default to null.
 */
data class OrderAuditRequestSnapshotEntity(
    @PrimaryKey val detailId: Long,
    val shopId: Long,
    val orderId: Long?,
    val sourceSn: String?,
    val goodsItemsJson: String,
    val packageItemsJson: String,
    val displayOrderType: String? = null,
    val displayTableName: String? = null,
    val displayTakeNo: String? = null,
    val receivedAt: Long,
    val isDeleted: Boolean = false,
    val deletedAt: Long = 0L,
)
