/*
 * Immutable value holding a desk's id, name, area, and optional capacity and model id.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueDesk(
    val id: Long,
    val name: String,
    val areaId: Long?,
    val areaName: String,
    val capacity: Int?,
    val deskModelId: Long?,
)
