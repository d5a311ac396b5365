/*
 * Groups a queue snapshot and desks with optional config, business date and receipt info.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueView(val config: DiningQueueConfig?, val snapshot: DiningQueueSnapshot, val desks: List<DiningQueueDesk>, val businessDate: String?, val receiptShopInfo: DiningQueueReceiptShopInfo?)
