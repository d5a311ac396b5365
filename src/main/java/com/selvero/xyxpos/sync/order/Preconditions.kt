package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.order.Toaster
import java.util.concurrent.CancellationException

/**
 * Order-sync decoding helper that the shrinker had merged into Guava's Preconditions.
 */
object Preconditions {
    /**
     * Decodes an auxiliary section of an order-sync payload (processes, KDS states, process
     * persistence rows) without failing the order: a missing section is empty, a section that is
     * not an array and each row that does not decode are logged and left out.
     */
    @JvmStatic
    fun <T> decodeOrderAuxiliarySection(
        value: Any?,
        section: String,
        commandId: String?,
        rowDecoder: (JSONObject) -> T,
    ): List<T> {
        if (value == null) {
            return emptyList()
        }
        if (value !is JSONArray) {
            Toaster.logSyncFailure(
                "OrderSyncCodec",
                "订单辅助数据无法解码 section=$section commandId=$commandId",
                JSON.toJSONString(value),
                IllegalArgumentException("Order sync $section is not an array"),
            )
            return emptyList()
        }
        return value.mapIndexedNotNull { index, row ->
            try {
                rowDecoder(OrderSyncCodec.requireSyncObject(row, section, index))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toaster.logSyncFailure(
                    "OrderSyncCodec",
                    "订单辅助数据行无法解码 section=$section index=$index commandId=$commandId",
                    JSON.toJSONString(row),
                    error,
                )
                null
            }
        }
    }
}
