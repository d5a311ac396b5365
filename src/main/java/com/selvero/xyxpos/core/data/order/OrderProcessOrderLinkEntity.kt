/*
 * Room join row that ties a process to an order under a relation type; the three-column key allows
 * one row per process, order and relation type.
 */
package com.selvero.xyxpos.core.data.order

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = TableNames.ORDER_PROCESS_ORDER_LINK,
    primaryKeys = ["processId", "orderId", "relationType"],
    indices = [
        Index("orderId"),
        Index(value = ["relationType", "orderId"]),
        Index(value = ["deptId", "relationType", "orderId"]),
        Index(value = ["deptId", "orderId"])
    ]
)
data class OrderProcessOrderLinkEntity(
    val deptId: Long,
    val processId: Long,
    val orderId: Long,
    val relationType: String
)
