package com.selvero.xyxpos.core.data.order

import androidx.core.os.HandlerCompat
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.StringUtil
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao_Impl
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CancellationException

internal object KdsStateStore {
    @JvmStatic
    fun saveInTransaction(
        database: CoreRoomDatabase,
        snapshot: KdsStateSnapshot,
        token: ShopDataScopeToken,
    ): KdsStateSnapshot? {
        snapshot.requireValid()
        val packageItem = snapshot.packageItem
        val rootItemId = snapshot.rootItemId
        val shopId = token.shopId
        require(snapshot.shopId == shopId)
        ShopDataScope.requireUnchanged(token)
        // All reads and writes below must share the caller's transaction so that the state record
        // and its row-owner index stay consistent.
        check(database.inTransaction())
        val dao = database.coreKeyValueDao()
        // Passing skipInvalid = false makes a corrupt stored record for this root abort the whole
        // save.
        val stored = storedFamilies(database, token.shopId, listOf(rootItemId), false) { }
        val latestStored = latest(stored.map { it.second })
        if (latestStored != null && latestStored.packageItem != packageItem) {
            throw IllegalArgumentException("厨房根菜品类型不一致")
        }
        val goodsItem = if (packageItem) null else database.orderGoodsItemDao().getById(rootItemId, shopId)
        val packageRow = if (packageItem) database.orderPackageItemDao().getById(rootItemId, shopId) else null
        val sourceOrderId = goodsItem?.orderId ?: packageRow?.orderId
        // The snapshot follows the order that now holds the root item and falls back to its own
        // order when the item row is gone.
        var routed = snapshot.routedTo(sourceOrderId ?: snapshot.orderId)
        val orderId = routed.orderId
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
            ?: throw IllegalArgumentException("厨房状态父订单尚未到达")
        // A root item that is gone from a returned or cancelled order may still carry its kitchen state.
        val voided = sourceOrderId == null && order.orderStatus in setOf("RETURN", "CANCEL", "REFUSE", "VOID")
        if (sourceOrderId != orderId && !voided) {
            throw IllegalArgumentException("厨房状态菜品与父订单不符")
        }
        val quantity = goodsItem?.quantity ?: packageRow?.quantity?.let { BigDecimal(it.toInt()) }
        if (!voided && (quantity == null || quantity.signum() < 0)) {
            throw IllegalArgumentException("厨房原始菜品缺少有效数量")
        }
        // A replayed event id must carry the same fact. Reusing an id with a different fact is
        // rejected instead of being versioned.
        if (latestStored != null && latestStored.eventId == routed.eventId && !latestStored.sameFact(routed)) {
            throw IllegalArgumentException("相同厨房事件身份携带不同事实")
        }
        val newer = latestStored == null || routed.compareVersion(latestStored) > 0
        if (!newer) {
            // An older or equal version keeps the stored state, only rerouted to the resolved order.
            routed = requireNotNull(latestStored).routedTo(orderId)
        }
        val rows = routed.rows
        val owners = dao.getByKeys(rows.map { rootKey(shopId, it.itemId) })
        // Each split row maps to a single root item. A row already indexed under another root
        // rejects the save.
        for (owner in owners) {
            if (owner.value.toLong() != rootItemId) {
                throw IllegalArgumentException("厨房分份行已经属于其它菜品")
            }
        }
        val key = "kds_state:${token.shopId}:${routed.orderId}:${routed.rootItemId}"
        val encoded = routed.encodeState()
        // Stale keys are records of this root stored under a different order id. They are removed
        // so that only one record per root remains.
        val staleKeys = stored.map { it.first.key }.filter { it != key }
        val current = stored.singleOrNull { it.first.key == key }
        // Nothing is written when the encoded state is unchanged and no stale keys exist.
        if (current?.first?.value != encoded || staleKeys.isNotEmpty()) {
            dao.insertOrReplace(CoreKeyValueEntity(key, encoded))
            if (staleKeys.isNotEmpty()) {
                dao.deleteByKeys(staleKeys)
            }
            val currentItemIds = rows.mapTo(HashSet()) { it.itemId }
            // Owner entries for rows that left the state are deleted only while they still point
            // at this root, so another root's claim is kept.
            stored.flatMap { it.second.rows }
                .filter { it.itemId !in currentItemIds }
                .distinctBy { it.itemId }
                .forEach { row -> dao.deleteByKeyAndValue(rootKey(shopId, row.itemId), rootItemId.toString()) }
            dao.insertOrReplaceAll(rows.map { CoreKeyValueEntity(rootKey(shopId, it.itemId), rootItemId.toString()) })
            // Only a strictly newer version is returned. Rerouting an older or equal state, or
            // finding no change, returns null.
            if (newer) {
                return routed
            }
        }
        return null
    }

    @JvmStatic
    fun storedFamilies(database: CoreRoomDatabase, shopId: Long, rootIds: Collection<Long>, skipInvalid: Boolean, onInvalidRoot: (Long) -> Unit): List<Pair<CoreKeyValueEntity, KdsStateSnapshot>> {
        if (rootIds.isEmpty()) return emptyList()
        val uniqueRootIds = rootIds.toSet()
        // Each chunk binds 900 ids plus 3 prefixes, which stays under SQLite's default limit of
        // 999 bound parameters.
        return uniqueRootIds.chunked(900).flatMap { ids ->
            val prefix = "kds_state:$shopId:"
            val roomDatabase = (database.coreKeyValueDao() as CoreKeyValueDao_Impl).__db
            // Matches keys "kds_state:<shopId>:<orderId>:<rootItemId>" whose last segment is one of the ids.
            val builder = StringBuilder("\n        SELECT * FROM core_key_value\n        WHERE `key` LIKE ? || '%'\n          AND CAST(substr(`key`, length(?) +\n              instr(substr(`key`, length(?) + 1), ':') + 1) AS INTEGER) IN (")
            StringUtil.appendPlaceholders(builder, ids.size)
            builder.append(")\n    ")
            val query = RoomSQLiteQuery.acquire(builder.toString(), ids.size + 3)
            // The same prefix fills all three leading placeholders. For key "kds_state:7:55:1001"
            // the prefix "kds_state:7:" has length 12, the text after it is "55:1001", its first
            // ':' is at 3, so the id is read from position 12 + 3 + 1 = 16, giving 1001.
            query.bindString(1, prefix)
            query.bindString(2, prefix)
            query.bindString(3, prefix)
            var index = 4
            for (id in ids) {
                query.bindLong(index, id)
                index++
            }
            roomDatabase.assertNotSuspendingTransaction()
            val cursor = roomDatabase.query(query, null)
            try {
                val keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "key")
                val valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value")
                val updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at")
                val entities = ArrayList<CoreKeyValueEntity>(cursor.count)
                while (cursor.moveToNext()) {
                    val key = if (cursor.isNull(keyIndex)) null else cursor.getString(keyIndex)
                    val value = if (cursor.isNull(valueIndex)) null else cursor.getString(valueIndex)
                    val updatedAt = cursor.getLong(updatedAtIndex)
                    entities.add(CoreKeyValueEntity(updatedAt, key, value))
                }
                entities
            } finally {
                cursor.close()
                // The query is released back to Room's pool even when reading fails.
                query.release()
            }
        }.mapNotNull { entity ->
            try {
                decodeStoredFamily(shopId, uniqueRootIds, entity)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (!skipInvalid) throw exception
                // When skipping, the root id is taken from the last key segment. A key with no ':'
                // or a non-numeric tail reports nothing.
                entity.key.substringAfterLast(':', entity.key).toLongOrNull()?.let(onInvalidRoot)
                Toaster.logSyncFailure("KdsStateStore", "跳过无效厨房记录 shopId=$shopId key=${entity.key}", entity.value, exception)
                null
            }
        }
    }

    private fun decodeStoredFamily(
        shopId: Long,
        expectedRootIds: Set<Long>,
        entity: CoreKeyValueEntity,
    ): Pair<CoreKeyValueEntity, KdsStateSnapshot> {
        val snapshot = HandlerCompat.decodeState(entity.value)
        require(snapshot.shopId == shopId && snapshot.rootItemId in expectedRootIds)
        require(entity.key == "kds_state:$shopId:${snapshot.orderId}:${snapshot.rootItemId}")
        return entity to snapshot
    }

    suspend fun receive(
        database: CoreRoomDatabase,
        shopId: String,
        retentionThreshold: String,
        scopeToken: ShopDataScopeToken,
        payload: String,
        logListener: (PendingReceiptCoercedRow) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        require(scopeToken.shopId.toString() == shopId)
        // Expired data is purged before the payload is decoded, even if decoding later fails.
        delete(database, shopId, retentionThreshold)
        val snapshot = HandlerCompat.decodeState(payload).requireScopedTo(shopId)
        val pendingCommand = drainPendingCommands(
            database = database,
            shopId = shopId,
            scopeToken = scopeToken,
            orphanTtl = KDS_INBOUND_ORPHAN_UPDATE_BUFFER_TTL,
            onInboundPending = logListener,
        ) { rows, childSnapshot, root, family ->
            kdsInboundReceiptDisposition(snapshot, root, family).also { disposition ->
                if (disposition.applySnapshot) rows.saveState(database, scopeToken, snapshot.routedTo(root.childOrderId), family.records)
                disposition.orphanUpdate?.let { update ->
                    rows.insert(
                        "pending_kds_state",
                        fields(PendingKdsStateEntity(shopId, update.eventId, update.eventVersion, update.orderId, update.rootItemId)),
                    )
                }
            }
        }
        require(pendingCommand.childOrderId == snapshot.orderId)
        // Results: 202 when an orphan update was buffered, 503 when pending without one or not
        // applied, 200 for a duplicate ledger entry, and 503 otherwise. A confirmed command falls
        // through to 412.
        when (pendingCommand.status) {
            COMMAND_RESULT_PENDING -> {
                val disposition = kdsInboundReceiptDisposition(snapshot, pendingCommand, null)
                if (disposition.orphanUpdate != null) {
                    val row = PendingReceiptRow("pending_kds_states", ReceiptMutationRow(
                        "pending_kds_state",
                        fields(PendingKdsStateEntity(shopId, snapshot.eventId, snapshot.eventVersion, snapshot.orderId, snapshot.rootItemId)),
                    ))
                    val coercion = coerceReceiptRows(database, listOf(row), scopeToken.shopId)
                    receiptCoercedRow(coercion)?.let(logListener)
                    require(applyReceiptRows(database, coercion.rows, scopeToken))
                    return@withContext 202
                }
                return@withContext 503
            }
            COMMAND_RESULT_NOT_APPLIED -> return@withContext 503
            // State is saved only when the command's dependency token matches this scope's
            // fingerprint.
            COMMAND_RESULT_CONFIRMED -> if (pendingCommand.dependencyToken == roomScopedDataTokenFingerprint(scopeToken)) {
                saveState(database, scopeToken, snapshot, database.coreKeyValueDao().getByKeyPrefixAndSuffixId("kds_state:", ":", shopId, snapshot.rootItemId))
            }
            else -> {
                val ledger = resolveReceiptLedger(
                    shopId = shopId,
                    payload = payload,
                    retentionThreshold = retentionThreshold,
                    scopeToken = scopeToken,
                    resolve = { database.receiptApplyLedgerDao().find(shopId, it)?.entity },
                    replay = database::receiptApplyLedgerDao,
                    retain = {},
                    logListener = logListener,
                    deadLetter = null,
                )
                return@withContext if (ledger.value.duplicate) 200 else 503
            }
        }
        412
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderInfoEntity, entity: OrderInfoEntity?) {
        rows.put("order_info", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderInfoDetailEntity, entity: OrderInfoDetailEntity?) {
        rows.put("order_info_detail", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderGoodsItemEntity, entity: OrderGoodsItemEntity?) {
        rows.put("order_goods_item", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderPackageItemEntity, entity: OrderPackageItemEntity?) {
        rows.put("order_package_item", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderTaxRecordEntity, entity: OrderTaxRecordEntity?) {
        rows.put("order_tax_record", fields(value), if (entity != null) fields(entity) else null)
    }
}
