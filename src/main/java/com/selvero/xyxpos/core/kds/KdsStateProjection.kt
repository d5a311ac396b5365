package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity

/**
 * The goods items as the kitchen sees them: an item whose kitchen state ([KdsStateSnapshot], root
 * [OrderGoodsItemEntity.id], not a package) splits it becomes one item per state row, with the
 * row's item id, quantity and process; items without a state stay as they are.
 */
internal fun List<OrderGoodsItemEntity>.goods(states: List<KdsStateSnapshot>): List<OrderGoodsItemEntity> {
    val rowsByRoot = states.filter { !it.packageItem }.associateBy({ it.rootItemId }, { it.rows })
    return flatMap { item ->
        val rows = item.id?.let(rowsByRoot::get) ?: return@flatMap listOf(item)
        rows.map { row -> item.copy(id = row.itemId, quantity = row.quantity, kdsProcess = row.process) }
    }
}

/** As [goods], for package items (their states are the package ones; quantities are whole). */
internal fun List<OrderPackageItemEntity>.packages(states: List<KdsStateSnapshot>): List<OrderPackageItemEntity> {
    val rowsByRoot = states.filter { it.packageItem }.associateBy({ it.rootItemId }, { it.rows })
    return flatMap { item ->
        val rows = item.id?.let(rowsByRoot::get) ?: return@flatMap listOf(item)
        rows.map { row -> item.copy(id = row.itemId, quantity = row.quantity.toInt(), kdsProcess = row.process) }
    }
}
