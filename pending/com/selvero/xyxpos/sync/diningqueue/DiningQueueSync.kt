package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.sync.pickup.ticket
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import org.json.JSONObject

internal object DiningQueueSync {
    var installedBus: BusinessMessageManager? = null

    val actions = setOf(
        "DINING_QUEUE_READ",
        "DINING_QUEUE_EXECUTE",
        "DINING_QUEUE_BOARD",
        "DINING_QUEUE_SCREENS",
        "DINING_QUEUE_SAVE_SCREENS"
    )

    fun decodeViewTickets(shopId: Long, key: String, root: com.alibaba.fastjson.JSONObject): List<DiningQueueTicket> = root.getJSONArray(key).map { raw ->
        val json = raw as com.alibaba.fastjson.JSONObject
        // A ticket from another shop throws IllegalArgumentException, and a non-object element
        // throws ClassCastException.
        json.ticket().also { require(it.shopId == shopId) }
    }

    fun applyChange(
        local: Long,
        dao: CoreKeyValueDao,
        token: SyncLeaderFenceToken,
        sequence: Long,
        dataName: String,
        dataChanged: () -> Unit
    ) {
        val receivedKey = "dining_queue_received:$local:$dataName"
        val current = dao.getByKey(receivedKey)?.value?.let(::JSONObject)
        // Skip changes already received under the same leader lease.
        if (current?.getString("leaseId") == token.leaseId && current.getLong("sequence") >= sequence) return
        dataChanged()
        dao.insertOrReplace(CoreKeyValueEntity(receivedKey, JSONObject().put("leaseId", token.leaseId).put("sequence", sequence).toString()))
    }

    internal fun applyConfigRow(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        expected: SyncLeaderFenceToken,
        sequence: Long,
        raw: String
    ) {
        // The caller must hold a transaction so that the config row, the received marker and the
        // clock commit or roll back together.
        require(expected.shopId == token.shopId && sequence > 0L && database.inTransaction())
        val dao = database.coreKeyValueDao()
        val key = DiningQueueConfigManager.storageKey(token.shopId)
        val receivedKey = "dining_queue_received:${token.shopId}:$key"
        val received = dao.getByKey(receivedKey)?.value?.let(::JSONObject)
        // A marker from the same lease with an equal or higher sequence means this row is already
        // stored. A different lease always applies, so lease "A" at 9 does not block lease "B" at
        // 1.
        if (received?.getString("leaseId") == expected.leaseId && received.getLong("sequence") >= sequence) return
        // Decoding validates the raw config before it is stored.
        DiningQueueConfigManager.decode(token.shopId, raw)
        dao.insertOrReplace(CoreKeyValueEntity(key, raw))
        dao.insertOrReplace(
            CoreKeyValueEntity(
                receivedKey,
                JSONObject().put("leaseId", expected.leaseId).put("sequence", sequence).toString()
            )
        )
        val clockKey = "dining_queue:${token.shopId}:clock"
        // The clock only moves forward, and a missing clock counts as 0. With a clock of 7,
        // sequence 5 leaves it at 7 and sequence 9 raises it to 9.
        if ((dao.getByKey(clockKey)?.value?.toLong() ?: 0L) < sequence) {
            dao.insertOrReplace(CoreKeyValueEntity(clockKey, sequence.toString()))
        }
    }

    /**
     * Returns null when the key is missing, holds a non-string value or is blank.
     */
    fun decodeReceiptShopInfoText(root: JSONObject, key: String) = (root.opt(key) as? String)?.takeIf(String::isNotBlank)

    /**
     * config, businessDate and receiptShopInfo are left out when null.
     */
    fun encode(view: DiningQueueView) = JSONObject().apply {
        view.config?.let { put("config", DiningQueueConfigManager.encode(it)) }
        put("snapshot", JSON.toJSONString(view.snapshot))
        put("desks", JSON.toJSONString(view.desks))
        view.businessDate?.let { put("businessDate", it) }
        view.receiptShopInfo?.let { shop ->
            put(
                "receiptShopInfo",
                JSONObject()
                    .put("shopId", shop.shopId)
                    .put("name", shop.name)
                    .put("address", shop.address)
                    .put("phone", shop.phone)
                    .put("closingTime", shop.closingTime)
                    .put("timeZone", shop.timeZone)
            )
        }
    }
}
