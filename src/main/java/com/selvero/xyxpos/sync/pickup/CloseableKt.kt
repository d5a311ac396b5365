/*
 * Reads and writes a shop's screen assignments, which are kept as two JSON arrays in core
 * key-value rows: one row for pickup screens and one for dining-queue screens, both keyed by shop
 * id. read loads both rows into a RippleHostMap keyed by screen SN. save applies one purpose's
 * changes on top of that read and switches the same SN off for the other purpose. It then writes
 * both arrays back, sorted by SN, and hands the written rows to persist when that is set. save
 * must run inside a database transaction so that its read and both writes belong to one unit.
 */
@file:JvmName("CloseableKt")

package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueChange
import com.selvero.xyxpos.core.diningqueue.persist
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

fun read(db: CoreRoomDatabase, token: ShopDataScopeToken): RippleHostMap {
    ShopDataScope.requireUnchanged(token)
    val pickupKey = "pickup_screens:${token.shopId}"
    val diningKey = "dining_queue:${token.shopId}:screens"
    val rows = db.coreKeyValueDao().getByKeys(listOf(pickupKey, diningKey))
        .associateBy { it.key }
    // Each array element is re-serialized and parsed by PickupJson.screen. A missing row gives an
    // empty map, and when an SN repeats, the later entry wins.
    val pickup = (rows[pickupKey]?.value?.let { value ->
        JSON.parseArray(value).map { PickupJson.screen(JSON.toJSONString(it)) }
    } ?: emptyList())
        .associateBy { it.sn }
    val indication = (rows[diningKey]?.value?.let { value ->
        JSON.parseArray(value).map { PickupJson.screen(JSON.toJSONString(it)) }
    } ?: emptyList())
        .associateBy { it.sn }
    ShopDataScope.requireUnchanged(token)
    return RippleHostMap(pickup, indication)
}

fun save(db: CoreRoomDatabase, token: ShopDataScopeToken, purpose: CdsScreenPurpose, changes: List<PickupScreenConfig>) {
    if (changes.isEmpty()) return
    check(db.inTransaction())

    val assignments = read(db, token)
    // The maps are copied so that edits never touch the RippleHostMap that read returned.
    val mutablePickup = assignments.indicationToHostMap.toMutableMap()
    val mutableIndication = assignments.hostToIndicationMap.toMutableMap()
    // PICKUP edits the pickup map and clears conflicts in the dining-queue map. Every other
    // purpose does the reverse.
    val affected = if (purpose == CdsScreenPurpose.PICKUP) mutablePickup else mutableIndication
    val conflict = if (purpose == CdsScreenPurpose.PICKUP) mutableIndication else mutablePickup
    changes.forEach { screen ->
        affected[screen.sn] = screen
        // A screen enabled for one purpose is switched off for the other.
        if (screen.enabled || screen.voice) {
            // Only an SN already present for the other purpose is switched off; an absent one is
            // not added. For example, a PICKUP change {sn "A", voice true} turns a dining-queue
            // "A" into enabled=false, voice=false.
            conflict[screen.sn]?.let {
                conflict[screen.sn] = it.copy(
                    enabled = false,
                    voice = false
                )
            }
        }
    }

    // Both rows are rewritten even when only one purpose changed, because a conflict may have
    // edited the other map.
    val entities = listOf(
        CoreKeyValueEntity(
            "pickup_screens:${token.shopId}",
            mutablePickup.values.sortedBy { it.sn }.let(JSON::toJSONString)
        ),
        CoreKeyValueEntity(
            "dining_queue:${token.shopId}:screens",
            mutableIndication.values.sortedBy { it.sn }.let(JSON::toJSONString)
        )
    )
    entities.forEach(db.coreKeyValueDao()::insertOrReplace)
    persist?.invoke(db, token, DiningQueueChange(entities))
}
