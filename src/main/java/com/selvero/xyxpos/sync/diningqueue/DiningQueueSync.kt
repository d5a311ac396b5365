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
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.pickup.read
import com.selvero.xyxpos.sync.pickup.save
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.diningqueue.DiningQueueCounter
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import org.json.JSONObject
import java.util.UUID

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

    /**
     * Applies a DINING_QUEUE_CHANGED body from the leader of [fence] (its "change": deleted ticket
     * ids, tickets, counters and key-value rows) to this device's copy, inside the caller's
     * transaction. Each ticket, the counters and each row go through [applyChange], so a part
     * already received under the same lease with an equal or higher sequence is skipped; the
     * shop's clock only moves forward.
     */
    fun applyChangedMessage(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        fence: SyncLeaderFenceToken,
        sequence: Long,
        payload: com.alibaba.fastjson.JSONObject
    ) {
        require(fence.shopId == token.shopId && sequence > 0L && database.inTransaction())
        val change = payload.getJSONObject("change")
        val dao = database.coreKeyValueDao()
        val diningQueueDao = database.diningQueueDao()
        val shopId = token.shopId
        val deletedTicketIds = ArrayList<String>()
        // "deletedTicketIds" and "counters" may be absent, and those steps are then skipped.
        change.getJSONArray("deletedTicketIds")?.forEach { item ->
            val ticketId = item as String
            // Only canonical UUID text passes the round trip.
            require(UUID.fromString(ticketId).toString() == ticketId)
            applyChange(shopId, dao, fence, sequence, "ticket:$ticketId") { deletedTicketIds += ticketId }
        }
        // History is deleted in batches of 250 ids.
        for (chunk in deletedTicketIds.chunked(250)) {
            DiningQueueRepository.deleteTicketHistory(database, shopId, chunk)
        }
        change.getJSONArray("tickets")?.forEach { item ->
            val ticket = (item as com.alibaba.fastjson.JSONObject).ticket()
            require(ticket.shopId == shopId)
            applyChange(shopId, dao, fence, sequence, "ticket:${ticket.id}") {
                // insert leaves a stored ticket as it is, so a known ticket is updated instead.
                if (diningQueueDao.ticket(shopId, ticket.id) == null) diningQueueDao.insert(ticket) else diningQueueDao.update(ticket)
            }
        }
        change.getJSONArray("counters")?.let { countersJson ->
            // Every counter must belong to this shop; the list replaces the shop's counters.
            val counters = countersJson.map { item ->
                val counterJson = item as com.alibaba.fastjson.JSONObject
                DiningQueueCounter(
                    counterJson.getLongValue("shopId"),
                    counterJson.getLongValue("queueId"),
                    counterJson.getLongValue("nextNumber"),
                ).also { require(it.shopId == shopId) }
            }
            applyChange(shopId, dao, fence, sequence, "counters") {
                diningQueueDao.resetCounters(shopId)
                counters.forEach(diningQueueDao::saveCounter)
            }
        }
        val values = (change.getJSONArray("values") ?: com.alibaba.fastjson.JSONArray()).map { item ->
            val valueJson = item as com.alibaba.fastjson.JSONObject
            CoreKeyValueEntity(valueJson.getString("key"), valueJson.getString("value"))
        }
        val pickupKey = "pickup_screens:$shopId"
        // The pickup screen row may only arrive together with the queue's screens row.
        if (values.any { it.key == pickupKey }) {
            require(values.size == 2 && values.map { it.key }.toSet() == setOf(pickupKey, "dining_queue:$shopId:screens"))
        }
        val configKey = DiningQueueConfigManager.storageKey(shopId)
        for (entity in values) {
            val key = entity.key
            // Keys outside this shop's queue prefix, its config key or its pickup key throw.
            require(key.startsWith("dining_queue:$shopId:") || key == configKey || key == pickupKey)
            if (key == configKey) {
                applyConfigRow(database, token, fence, sequence, entity.value)
            } else {
                applyChange(shopId, dao, fence, sequence, key) { DiningQueueSyncLambda3(dao, entity, 0).invoke() }
            }
        }
        val clockKey = "dining_queue:$shopId:clock"
        // The clock only moves forward; a missing row counts as 0.
        if ((dao.getByKey(clockKey)?.value?.toLong() ?: 0L) < sequence) {
            dao.insertOrReplace(CoreKeyValueEntity(clockKey, sequence.toString()))
        }
    }

    /**
     * The customer screens the queue may be shown on: the ad displays of the shop of [token] this
     * manager knows, once per sn, by display name and sn, each with its stored dining-queue screen
     * config (a default one when it has none) under the display's current name.
     */
    suspend fun listScreens(manager: MasterSlaveSyncManager, token: ShopDataScopeToken): List<PickupScreenConfig> {
        val configured = withContext(Dispatchers.IO) {
            read(CoreDatabaseManager.getDatabase(), token).hostToIndicationMap
        }
        return (manager.getKnownPeers() + manager.businessPeers).map { it.profile }
            .filter { it.shopId == token.shopId && it.deviceType == SyncDeviceType.AD_DISPLAY }
            .distinctBy { it.sn }
            .sortedWith(compareBy({ it.displayName }, { it.sn }))
            .map { (configured[it.sn] ?: PickupScreenConfig(it.sn)).copy(name = it.displayName) }
    }

    /**
     * Saves the queue's customer-screen settings: every screen must be one listScreens names (its
     * stored name is the display's), once each, in a known language; [validate] is the caller's
     * leader check, run again inside the write.
     */
    suspend fun saveScreens(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        screens: List<PickupScreenConfig>,
        validate: () -> Unit
    ) {
        val known = listScreens(manager, token).associateBy { it.sn }
        require(screens.map { it.sn }.distinct().size == screens.size)
        val accepted = screens.map { screen ->
            require(AppLanguage.entries.any { it.name == screen.language })
            screen.copy(name = requireNotNull(known[screen.sn]).name)
        }
        DiningQueueRepository.write(token, validate) {
            save(db, token, CdsScreenPurpose.DINING_QUEUE, accepted)
        }
    }
}

/**
 * The queue board an ad display [source] shows: the waiting numbers per queue group, the waiting
 * parties that were already called, the display's dining-queue screen config and the last call
 * (none after the queue was cleared).
 */
internal fun fetchDiningQueueBoard(token: ShopDataScopeToken, source: String): DiningQueueBoardView {
    val database = CoreDatabaseManager.getDatabase()
    val shopId = token.shopId
    return database.runInTransaction(java.util.concurrent.Callable {
        ShopDataScope.requireUnchanged(token)
        val config = DiningQueueConfigManager.read(database, shopId)
        val waiting = database.diningQueueDao().waiting(shopId)
        fun party(ticket: DiningQueueTicket) = DiningQueueBoardParty(ticket.number, ticket.queueName, ticket.guests, ticket.deskName)
        val groups = config?.groups.orEmpty().map { group ->
            DiningQueueBoardGroup(
                group.name,
                group.minPeople,
                group.maxPeople,
                waiting.filter { it.queueId == group.id && it.calls == 0 }.map(::party),
            )
        }
        val called = waiting.filter { it.calls > 0 }.map(::party)
        val screen = read(database, token).hostToIndicationMap[source] ?: PickupScreenConfig(source)
        val call = database.coreKeyValueDao().getByKey("dining_queue:$shopId:last_call")?.value
            ?.let { JSON.parseObject(it) }
            ?.takeIf { it.containsKey("number") }
            ?.let { last ->
                val number = last.getString("number")
                DiningQueueBoardCall(last.getString("id"), number, last.getString("announcementText") ?: number)
            }
        DiningQueueBoardView(screen, groups, called, call)
    })
}
