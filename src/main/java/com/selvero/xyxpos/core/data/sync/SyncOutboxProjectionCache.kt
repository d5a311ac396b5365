/*
 * Turns sync outbox events into conflation projections and keeps recent projections in a
 * per-database, least-recently-used cache. describe first builds an Input from the event and
 * returns a cached projection when the stored input is equal. Otherwise it parses the payload.
 * Order-sync tasks and business messages each go through their own chain of strict checks, and
 * each produces an identity string, a map of versioned fences (version plus digest) and a set of
 * explicit identities. Failed checks throw rather than return null. Null means the event is simply
 * not conflatable. A fresh projection is cached only if its body is small enough and the validator
 * was not swapped during the build, and eviction then keeps each cache within 128 entries and 2
 * MiB of body characters.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.sync.order.OrderSyncCommandId
import com.selvero.xyxpos.core.data.goods.GoodsInventoryChangedSyncPayload
import com.selvero.xyxpos.core.data.order.HandlerCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInventoryRemoteSnapshotPolicy

import java.util.LinkedHashMap
import java.util.WeakHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so the cache map and both validators are shared by every caller in the process,
 * across all databases.
 */
object SyncOutboxProjectionCache {
    /**
     * Keys are held weakly, so a database's cache disappears once nothing else references that
     * database. WeakHashMap is not synchronized, and describe locks on this map for every read and
     * write.
     */
    @JvmField
    val databases = WeakHashMap<
        CoreRoomDatabase,
        Cache
    >()

    /**
     * Checks of an order-sync task payload and of a business-message envelope, registered by their
     * codecs (OrderSyncCodec registers the order one). While one is null, events of its kind are
     * not conflated.
     */
    @Volatile
    @JvmField
    var validateOrderSnapshot: ((String) -> Unit)? = null

    /**
     * Read up to twice per describe call: once into the Input and again before caching. Volatile
     * makes a replacement visible to other threads between those reads.
     */
    @Volatile
    @JvmField
    var validateBusinessMessage: ((String) -> Unit)? = null

    /**
     * One LRU store per database. bodyChars must always equal the summed body lengths of the
     * entries in the map, because eviction relies on it.
     */
    class Cache {
        // Access-ordered so that the least recently used entries are evicted first.
        val entries: LinkedHashMap<String, Entry> = LinkedHashMap(
            16,
            0.75f,
            true
        )
        /**
         * Adjusted on every insert, replacement and eviction. For example, caching bodies of 100
         * and 250 chars leaves 350.
         */
        var bodyChars = 0
    }

    /**
     * Keeps the whole Input beside its projection, so a cache hit can demand that every input
     * field still matches, not just the event id.
     */
    data class Entry(
        val input: Input,
        val projection: SyncOutboxProjection
    )

    /**
     * Data-class equality compares all fields, including body, ordinal and the validator function.
     * A new ordinal or a replaced validator therefore forces a fresh projection, which matters
     * because some projections carry the ordinal as commitOrder.
     */
    data class Input(
        val id: String,
        val shop: Long,
        val source: String,
        val type: String,
        val aggregate: String,
        val body: String,
        val ordinal: Long,
        val validator: ((String) -> Unit)?
    )

    /**
     * Projects an outbox event for conflation, reusing a cached projection while the
     * event and its validator are unchanged. Returns null for events that cannot be conflated.
     */
    fun describe(
        database: CoreRoomDatabase,
        event: SyncOutboxEntity,
        ordinal: Long
    ): SyncOutboxProjection? {
        /**
         * Picked once from the event type and stored in the Input, so the caching check at the end
         * can tell if the validator changed while the projection was being built.
         */
        val validator = if (event.eventType ==
            "ORDER_SYNC_TASK_OUTBOX"
        ) validateOrderSnapshot else validateBusinessMessage
        val input = Input(
            event.eventId,
            event.shopId,
            event.sourceSn,
            event.eventType,
            event.aggregateId,
            event.payloadJson,
            ordinal,
            validator
        )
        /**
         * A hit needs the same event id and an equal Input. Returning inside synchronized releases
         * the lock.
         */
        synchronized(this.databases) {
            val cache = this.databases[database]
            val projection = cache?.entries?.get(event.eventId)
            val entry = projection?.takeIf { it.input == input }
            if (entry != null) return entry.projection
        }
        /**
         * Unsupported types return null before any parsing, and null results are never cached.
         */
        if (!SyncOutboxConflationPolicy.types.contains(event.eventType)) return null
        /**
         * A malformed payload makes JSONObject throw. So do the later
         * getString/getLong/getJSONArray calls on missing or mistyped keys, so those cases reach
         * the caller as exceptions rather than null.
         */
        val json = JSONObject(event.payloadJson)
        val projection2 = if (event.eventType == "ORDER_SYNC_TASK_OUTBOX") {
            // optString yields an empty string when taskType is absent, so such tasks are treated
            // as non-conflatable rather than invalid.
            if (json.optString("taskType") != "order_sync") return null
            // With no registered order validator, order tasks are never conflated.
            val validateOrder = validateOrderSnapshot ?: return null
            validateOrder.invoke(
                event.payloadJson
            )
            // commandId must equal the event id, both as read directly and as read by
            // OrderSyncCommandId.fromJson.
            require(
                json.getString("commandId") == event.eventId &&
                    OrderSyncCommandId.fromJson(
                        event.payloadJson
                    ) == event.eventId
            )
            // Whitelist of payload keys. Any extra key fails the require, so an unknown field
            // cannot be silently dropped by conflation.
            require(
                json.keys().asSequence().all {
                    it in setOf(
                        "taskType",
                        "sourceSn",
                        "sourceDisplayName",
                        "sentAt",
                        "masterDataVersion",
                        "commandId",
                        "leaderSn",
                        "leaderEpoch",
                        "leaderLeaseId",
                        "order",
                        "details",
                        "items",
                        "packageItems",
                        "payments",
                        "paymentTransactions",
                        "taxRecords",
                        "additionalRecords",
                        "processes",
                        "processPersistence",
                        "kdsStates",
                        "mutationReceipts",
                        "inventorySnapshots",
                        "inventoryConsumptionJson",
                        "closedDeskRecords",
                        "heldOrder",
                        "orderFlowConfig",
                        "retainedVoid"
                    )
                }
            )
            // The embedded order must belong to the event's shop, carry the event's aggregate id
            // and come from the event's source device.
            val order = json.getJSONObject("order")
            require(
                order.getLong("deptId") == event.shopId &&
                    order.getLong("id").toString() == event.aggregateId &&
                    json.getString("sourceSn") == event.sourceSn
            )
            // The leader triple must be all unset or all set. Blank, 0 and blank passes, and "A",
            // 3, "L1" passes, but "A", 0, "L1" throws.
            val leaderSn = json.getString("leaderSn")
            val leaderEpoch = json.getLong("leaderEpoch")
            val leaderLease = json.getString("leaderLeaseId")
            require(
                leaderSn.isBlank() &&
                    leaderEpoch == 0L &&
                    leaderLease.isBlank() ||
                    leaderSn.isNotBlank() &&
                    leaderEpoch > 0L &&
                    leaderLease.isNotBlank()
            )
            // The order revision becomes the version of the single "order" fence below, so it must
            // not be negative.
            val revision = order.getLong("revision")
            require(revision >= 0)
            // Each element of the listed arrays contributes "name:digest". The linked set keeps
            // first-seen order and collapses identical elements.
            val explicitIdentities = linkedSetOf<String>()
            fun collectExplicitIds(names: List<String>) {
                for (name in names) {
                    val entries = json.getJSONArray(name)
                    for (ix in 0 until entries.length()) {
                        explicitIdentities +=
                            "$name:${
                                SyncOutboxConflationPolicy.digest(
                                    entries.get(ix)
                                )
                            }"
                    }
                }
            }
            // getJSONArray throws if any of these seven arrays is missing or null, so all must be
            // present even when empty.
            collectExplicitIds(
                listOf(
                    "payments",
                    "paymentTransactions",
                    "processes",
                    "mutationReceipts",
                    "closedDeskRecords",
                    "taxRecords",
                    "additionalRecords"
                )
            )
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // adds no identity.
            fun collectNullableExplicitId(name: String) {
                if (!json.isNull(name)) {
                    explicitIdentities +=
                        "$name:${
                            SyncOutboxConflationPolicy.digest(
                                json.get(name)
                            )
                        }"
                }
            }
            collectNullableExplicitId("processPersistence")
            collectNullableExplicitId(
                "inventoryConsumptionJson"
            )
            collectNullableExplicitId("orderFlowConfig")
            // A missing or null retainedVoid counts as false, so both produce the same order
            // digest as an explicit false.
            val retainedVoid = if (json.isNull("retainedVoid")) {
                false
            } else {
                json.getBoolean("retainedVoid")
            }
            // The "order" fence pairs the revision with a digest over the order, retainedVoid and
            // the four keyed sections. A change in any of them yields a different digest at the
            // same revision.
            val fences = linkedMapOf<String, Pair<Long, String>>()
            fences["order"] = revision to
                SyncOutboxConflationPolicy.digest(
                    JSONObject()
                        .put("order", order)
                        .put(
                            "retainedVoid",
                            retainedVoid
                        )
                        .also {
                            // Each of these four keys must exist, though has() also accepts a JSON
                            // null value, which is then copied as is.
                            for (
                                key in listOf(
                                    "details",
                                    "items",
                                    "packageItems",
                                    "heldOrder"
                                )
                            ) {
                                require(
                                    json.has(
                                        key
                                    )
                                )
                                it.put(
                                    key,
                                    json.get(key)
                                )
                            }
                        }
                )
            // Each child entry gets its own fence keyed by identity. KDS states are keyed by root
            // item, package flag and source device, and inventory snapshots by target type, target
            // id and spec id. A later entry with the same identity overwrites the earlier one in
            // fences.
            fun collectVersionedChildren(name: String) {
                val entries = json.getJSONArray(name)
                for (ix in 0 until entries.length()) {
                    val entry = entries.getJSONObject(ix)
                    val identity = if (name ==
                        "kdsStates"
                    ) {
                        "$name:${
                            entry.getLong(
                                "rootItemId"
                            )
                        }:${
                            entry.getBoolean(
                                "packageItem"
                            )
                        }:${
                            entry.getString(
                                "sourceSn"
                            )
                        }"
                    } else {
                        "$name:${
                            entry.getString(
                                "targetType"
                            )
                        }:${
                            entry.getLong(
                                "targetId"
                            )
                        }:${
                            entry.getLong(
                                "specId"
                            )
                        }"
                    }
                    // The child's own version is the fence version, so each child is ordered
                    // independently of the order revision.
                    fences[identity] =
                        entry.getLong("version") to
                        SyncOutboxConflationPolicy.digest(
                            entry
                        )
                }
            }
            collectVersionedChildren("inventorySnapshots")
            collectVersionedChildren("kdsStates")
            // The leader triple is part of the identity, so tasks from different leaders, epochs
            // or leases never share a conflation key.
            SyncOutboxProjection(
                "${event.shopId}:${event.sourceSn}:" +
                    "${event.eventType}:${event.aggregateId}:" +
                    "$leaderSn:$leaderEpoch:$leaderLease",
                fences,
                explicitIdentities
            )
        } else {
            // Every non-order event type is handled as a business message, and none is conflated
            // while its validator is unset.
            val validateMessage = validateBusinessMessage ?: return null
            validateMessage.invoke(
                event.payloadJson
            )
            // The envelope must agree with the outbox row on message id, shop, source and type.
            // Otherwise require throws with the given message.
            require(
                json.getString("messageId") ==
                    event.eventId &&
                    json.getLong("shopId") == event.shopId &&
                    json.getString("sourceSn") == event.sourceSn &&
                    json.getString("type") == event.eventType
            ) {
                "\u5f85\u5408\u5e76\u6d88\u606f\u4e0e\u8d26\u672c\u8eab\u4efd\u4e0d\u4e00\u81f4 eventId=${event.eventId}"
            }
            // body is a JSON string inside the envelope, so it is parsed a second time to get the
            // inner object.
            val inner = JSONObject(
                json.getString(
                    "body"
                )
            )
            // The target lists are sorted before hashing, so ["b","a"] and ["a","b"] give the same
            // target digest and the same identity.
            val target = SyncOutboxConflationPolicy.digest(
                JSONObject()
                    .put(
                        "sns",
                        SyncOutboxConflationPolicy.sortedStrings(
                            json.getJSONArray(
                                "targetSns"
                            )
                        )
                    )
                    .put(
                        "endpoints",
                        SyncOutboxConflationPolicy.sortedStrings(
                            json.getJSONArray(
                                "targetEndpoints"
                            )
                        )
                    )
            )
            // Shared prefix for all message identities. Each branch below may append a narrower
            // key.
            val identity =
                "${event.shopId}:${event.sourceSn}:${event.eventType}:$target"
            when (event.eventType) {
                "ROLE_PERMISSIONS_CHANGED",
                "TABLE_CLEAR_SETTINGS_CHANGED" -> {
                    require(
                        inner.getLong("shopId") == event.shopId
                    )
                    // shopId was just read, so length 1 means the body holds nothing else. Such
                    // pure notifications conflate by ordinal, and any extra field makes the event
                    // non-conflatable.
                    if (inner.length() == 1) {
                        SyncOutboxProjection(
                            identity,
                            mapOf(),
                            notification = true,
                            commitOrder = ordinal
                        )
                    } else {
                        null
                    }
                }

                "HANDOVER_CHANGED" -> {
                    // Handover notices are keyed per shift, so different shifts are never merged.
                    // A blank shiftId throws.
                    require(inner.getLong("shopId") == event.shopId)
                    val string = inner.getString("shiftId")
                    require(string.isNotBlank())
                    SyncOutboxProjection(
                        "$identity:$string",
                        mapOf(),
                        notification = true,
                            commitOrder = ordinal
                    )
                }

                "ORDER_AUDIT_STATUS_CHANGED" -> {
                    // Keyed per audit detail. The fence uses a fixed version of 0, so only the
                    // digest of the inner body distinguishes two events for the same detail.
                    val detailId = inner.getLong(
                        "detailId"
                    )
                    require(detailId > 0)
                    SyncOutboxProjection(
                        "$identity:$detailId",
                        mapOf(
                            "detail" to
                                (
                                    0L to
                                        SyncOutboxConflationPolicy.digest(
                                            inner
                                        )
                                    )
                        )
                    )
                }

                "INVENTORY_CHANGED" -> {
                    // Only schema version 4 inventory bodies are accepted. Another version throws
                    // rather than returning null.
                    require(
                        inner.getLong("shopId") ==
                            event.shopId &&
                            inner.getInt(
                                "schemaVersion"
                            ) == 4
                    )
                    // The error callback rethrows, so a decoding failure propagates like the other
                    // checks.
                    val envelope = GoodsInventoryChangedSyncPayload.decode(
                        inner.toString()
                    ) { throw it }
                    val normalized = envelope.items
                    val unlimited = GoodsInventoryRemoteSnapshotPolicy.UNLIMITED_COUNT
                    GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(
                        envelope.schemaVersion,
                        normalized
                    )
                    val bodies = inner.getJSONArray(
                        "items"
                    )
                    val fences = linkedMapOf<String, Pair<Long, String>>()
                    // Raw items and decoded items are matched by position. Each fence pairs the
                    // decoded version with a digest of the raw item.
                    for (ix in 0 until bodies.length()) {
                        val body = bodies.getJSONObject(ix)
                        val item = normalized[ix]
                        val itemIdentity = "${item.targetType}:${item.targetId}:" +
                            "${item.specId}:${item.isSpec}"
                        // An item without a version throws, because every fence needs a numeric
                        // clock.
                        val clock = requireNotNull(item.version).toLong()
                        // put returns the previous value for a repeated identity, so two items for
                        // the same target, spec and spec flag in one batch fail the require.
                        require(
                            fences.put(
                                itemIdentity,
                                clock to
                                    SyncOutboxConflationPolicy.digest(
                                        body
                                    )
                            ) ==
                                null
                        )
                    }
                    // An empty item batch is rejected instead of producing a projection with no
                    // fences.
                    require(fences.isNotEmpty())
                    SyncOutboxProjection(
                        identity,
                        fences
                    )
                }

                "KDS_STATE_CHANGED" -> {
                    // Decoding and re-encoding normalizes the state. eventId and transition are
                    // then removed, so two events with the same resulting state share one digest.
                    val snapshot = HandlerCompat.decodeState(
                        inner.toString()
                    )
                    require(
                        snapshot.shopId ==
                            event.shopId
                    )
                    val body = JSONObject(
                        snapshot.encodeState()
                    )
                    body.remove("eventId")
                    body.remove("transition")
                    // An attached notice becomes a "notice:digest" fact. Without one, facts is an
                    // empty set.
                    val notice = inner.optJSONObject(
                        "notice"
                    )?.let {
                        setOf(
                            "notice:${
                                SyncOutboxConflationPolicy.digest(
                                    it
                                )
                            }"
                        )
                    }.orEmpty()
                    // One fence per KDS item, keyed by the snapshot's source device and versioned
                    // by the snapshot version.
                    SyncOutboxProjection(
                        "$identity:${snapshot.orderId}:" +
                            "${snapshot.rootItemId}:${snapshot.packageItem}",
                        mapOf(
                            snapshot.sourceSn to
                                (
                                    snapshot.version to
                                        SyncOutboxConflationPolicy.digest(
                                            body
                                        )
                                    )
                        ),
                        facts = notice
                    )
                }

                "TABLE_STATUS_CHANGED" -> {
                    // This check runs before the action test, so even non-snapshot table events
                    // throw when the authority leader is not the event's source.
                    require(
                        inner.getJSONObject(
                            "authority"
                        ).getString("leaderSn") ==
                            event.sourceSn
                    )
                    val shop = event.shopId
                    val fences = linkedMapOf<String, Pair<Long, String>>()
                    // Only full snapshots can be conflated.
                    if (inner.getString("action") != "FULL_SNAPSHOT") return null
                    // Whitelist of full-snapshot keys. An unknown key throws.
                    require(
                        inner.keys().asSequence().all {
                            it in setOf(
                                "action",
                                "authority",
                                "snapshotSequence",
                                "snapshotCreatedAtMillis",
                                "deskId",
                                "records",
                                "terminalUnorderedRecords",
                                "useStatusByDeskId",
                                "deskCommandFacts"
                            )
                        }
                    )
                    val authority = inner.getJSONObject(
                        "authority"
                    )
                    // The authority must belong to this shop and hold a positive epoch and a
                    // non-blank lease.
                    require(
                        authority.getLong("shopId") == shop &&
                            authority.getLong(
                                "epoch"
                            ) > 0 &&
                            authority.getString(
                                "leaseId"
                            ).isNotBlank()
                    )
                    // The snapshot sequence becomes the version of every fence this snapshot
                    // produces, and it must be positive.
                    val value = inner.getLong(
                        "snapshotSequence"
                    )
                    require(value > 0)
                    // Missing record arrays count as empty.
                    val restorableRecords = inner.optJSONArray(
                        "records"
                    ) ?: JSONArray()
                    val terminalHistory = inner.optJSONArray(
                        "terminalUnorderedRecords"
                    ) ?: JSONArray()
                    val historyByDesk = linkedMapOf<String, MutableList<JSONObject>>()
                    val explicitIdentities = linkedSetOf<String>()
                    // Records from both arrays are checked, grouped by desk id and registered as
                    // "record:id". An id present in both arrays yields one identity.
                    for (
                        array in listOf(
                            restorableRecords,
                            terminalHistory
                        )
                    ) {
                        for (ix in 0 until array.length()) {
                            val entry = array.getJSONObject(ix)
                            require(
                                entry.getLong("deptId") == shop &&
                                    entry.getLong("id") > 0 &&
                                    entry.getLong("deskId") > 0
                            )
                            // Each record must also parse as a desk record entity. A null result
                            // throws.
                            requireNotNull(
                                DeskPayloadParser.parseDeskRecordEntity(
                                    JSON.parseObject(
                                        entry.toString()
                                    )
                                )
                            )
                            historyByDesk.getOrPut(
                                entry.getLong(
                                    "deskId"
                                ).toString()
                            ) {
                                mutableListOf()
                            } += entry
                            explicitIdentities +=
                                "record:${
                                    entry.getLong("id")
                                }"
                        }
                    }
                    val factsEnvelope = inner.optJSONObject(
                        "deskCommandFacts"
                    )
                    // When command facts are present, they must match the shop and a positive
                    // record id. Their process and receipt entries become desk-prefixed digest
                    // identities.
                    if (factsEnvelope != null) {
                        require(
                            factsEnvelope.getLong("shopId") ==
                                shop &&
                                factsEnvelope.getLong(
                                    "recordId"
                                ) > 0
                        )
                        explicitIdentities +=
                            "fact-record:${
                                factsEnvelope.getLong(
                                    "recordId"
                                )
                            }"
                        fun collectFactIdentities(name: String) {
                            val entries = factsEnvelope.getJSONArray(name)
                            for (ix in 0 until entries.length()) {
                                explicitIdentities +=
                                    "desk-$name:${
                                        SyncOutboxConflationPolicy.digest(
                                            entries.get(ix)
                                        )
                                    }"
                            }
                        }
                        collectFactIdentities("processes")
                        collectFactIdentities("receipts")
                    }
                    // Status keys must parse as positive longs. A non-numeric key makes toLong
                    // throw. Each value also goes through DeskStatusEnum.fromValue, whose result
                    // is not used.
                    val statuses = inner.optJSONObject(
                        "useStatusByDeskId"
                    ) ?: JSONObject()
                    statuses.keys().asSequence().forEach {
                        require(
                            it.toLong() > 0
                        )
                        DeskStatusEnum.fromValue(
                            statuses.getString(
                                it
                            )
                        )
                    }
                    // One records fence per desk. The entries are sorted by id descending before
                    // hashing, so record order in the payload does not change the digest. Desk 7
                    // with records 3 and 9 hashes [9, 3].
                    for (
                        (deskId, entries) in
                        historyByDesk
                    ) {
                        fences[
                            "records:$deskId"
                        ] = value to
                            SyncOutboxConflationPolicy.digest(
                                JSONArray(
                                    entries.sortedByDescending {
                                        entry ->
                                        entry.getLong("id")
                                    }
                                )
                            )
                    }
                    // One status fence per desk, keyed "status:deskId", sharing the snapshot
                    // sequence as version.
                    for (deskId in statuses.keys().asSequence()) {
                        fences[
                            "status:$deskId"
                        ] = value to
                            SyncOutboxConflationPolicy.digest(
                                statuses.get(
                                    deskId
                                )
                            )
                    }
                    // The identity includes a digest of the whole authority, so snapshots under
                    // different epochs or leases are never merged.
                    SyncOutboxProjection(
                        "$identity:${SyncOutboxConflationPolicy.digest(
                            authority
                        )}",
                        fences,
                        explicitIdentities
                    )
                }

                else -> null
            }
        }
        /**
         * Null results are never cached, so non-conflatable events are re-parsed on every call.
         */
        if (projection2 == null) return null
        // Cache only bounded bodies, and only while the validator is still the one the input was built with.
        if (input.body.length <= 2 * 1024 * 1024 &&
            (
                if (event.eventType ==
                    "ORDER_SYNC_TASK_OUTBOX"
                ) {
                    validateOrderSnapshot
                } else {
                    validateBusinessMessage
                }
                ) ===
            validator
        ) {
            // The old entry for the same id is removed first so its length leaves bodyChars.
            // Reinserting puts the new entry at the most-recent end.
            synchronized(this.databases) {
                val cache = this.databases.getOrPut(
                    database
                ) { Cache() }
                cache.entries.remove(
                    input.id
                )?.let { cache.bodyChars -= it.input.body.length }
                cache.entries[input.id] = Entry(
                    input,
                    projection2
                )
                cache.bodyChars += input.body.length
                // The iterator starts at the least recently used entry. For a new 2,097,152-char
                // body, every older entry is evicted and the new one stays, because on its own it
                // meets both limits.
                val iterator = cache.entries.entries.iterator()
                while (cache.entries.size > 128 ||
                    cache.bodyChars > 2 * 1024 * 1024
                ) {
                    cache.bodyChars -= iterator.next().value.input.body.length
                    iterator.remove()
                }
            }
        }
        /**
         * A fresh projection is returned whether or not it was cached.
         */
        return projection2
    }
}
