/*
 * A fastjson ValueFilter that rewrites two properties while an OrderSyncEnvelope is serialized and
 * passes every other object and property through unchanged. kdsStates becomes JSON objects parsed
 * from each state's encodeState output. Inventory snapshots that have a matching warning are
 * turned into JSON objects with null properties written out, and then their warning fields are
 * dropped where the warning lacks a value.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.serializer.ValueFilter

/**
 * 序列化订单同步信封时改写 kdsStates 与 inventorySnapshots 字段的值。
 */
class OrderSyncEnvelopeSerializeFilter : ValueFilter {
    /**
     * Delegates to the companion, so the same logic can be called without a filter instance.
     */
    override fun process(`object`: Any?, name: String?, value: Any?): Any? = Companion.process(`object`, name, value)

    companion object {
        fun process(`object`: Any?, name: String?, value: Any?): Any? {
            val envelope = `object` as? OrderSyncEnvelope ?: return value
            return when (name) {
                "kdsStates" -> envelope.kdsStates.map {
                    JSON.parseObject(it.encodeState())
                }
                "inventorySnapshots" -> {
                    // With no warnings, the original snapshot list is serialized as is.
                    if (envelope.incompleteInventoryWarnings.isEmpty()) return value
                    // Warnings are looked up by (targetType, targetId, specId), and snapshots
                    // without one are kept unchanged.
                    envelope.inventorySnapshots.map { snapshot ->
                        val warning = envelope.incompleteInventoryWarnings[
                            Triple(snapshot.targetType, snapshot.targetId, snapshot.specId)
                        ] ?: return@map snapshot
                        // WriteMapNullValue keeps null properties as explicit keys, and then only
                        // the warning keys whose warning value is null are removed, so those two
                        // are omitted while other nulls stay.
                        JSON.parseObject(JSON.toJSONString(snapshot, SerializerFeature.WriteMapNullValue)).also {
                            if (warning.enabled == null) it.remove("warningEnabled")
                            if (warning.percent == null) it.remove("warningPercent")
                        }
                    }
                }
                else -> value
            }
        }
    }
}
