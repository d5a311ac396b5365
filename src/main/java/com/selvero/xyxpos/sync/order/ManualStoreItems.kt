package com.selvero.xyxpos.sync.order

/**
 * LinkedHashMap keeps task insertion order. Equality compares the map and roleRequestId.
 */
data class ManualStoreItems(val tasks: LinkedHashMap<Long, Int>, val roleRequestId: String?)
