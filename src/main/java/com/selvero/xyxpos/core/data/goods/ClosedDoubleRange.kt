/*
 * Builds key-value rows about one inventory row's version. marker() keys the backend-confirmed
 * version by shop, type, target and spec, and stores the report request's idempotency key as the
 * value. row() keys a replica entry by the same fields and stores the write authority's fields
 * plus the version.
 */
@file:JvmName("ClosedDoubleRange")

package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportItem
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

fun key(shopId: Long, targetId: Long, specId: Long, type: String): String =
    "inventory_replica_version:$shopId:$type:$targetId:$specId"

fun marker(entity: GoodsInventoryEntity): CoreKeyValueEntity {
    val deptId = entity.deptId
    val request = GoodsInventoryMode.create(deptId, "confirmed_inventory", listOf(entity))
    // single() throws unless create() yields exactly one item, and key() then rejects a version of
    // zero or less.
    return CoreKeyValueEntity(key(deptId, request.items.single()), request.idempotencyKey)
}

internal fun row(entity: GoodsInventoryEntity, authority: GoodsInventoryWriteAuthority): CoreKeyValueEntity {
    val version = requireNotNull(entity.version)
    require(version > 0)
    // Any authority other than a ServingMaster of the row's own shop fails with
    // IllegalArgumentException.
    require(authority is GoodsInventoryWriteAuthority.ServingMaster && authority.shopId == entity.deptId)
    val rowKey = key(entity.deptId, entity.targetId, entity.specId, entity.targetType)
    val json = JSONObject()
    json.put("leaderSn", authority.leaderSn)
    json.put("epoch", authority.revision)
    json.put("leaseId", authority.proofDigest)
    // the version is appended after the authority fields
    val value = json.toJSONString().dropLast(1) + ",\"version\":" + version + "}"
    return CoreKeyValueEntity(rowKey, value, 0L)
}

fun key(shopId: Long, item: GoodsInventoryReportItem): String {
    // specId may be zero, but shop, target and version must be positive.
    require(shopId > 0L && item.targetId > 0L && item.specId >= 0L && item.version > 0)
    return "goods.inventory.backend.confirmed.v1:$shopId:${item.targetType}:${item.targetId}:${item.specId}"
}
