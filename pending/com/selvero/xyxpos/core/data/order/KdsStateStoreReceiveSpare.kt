/*
 * Receives a KDS state payload for one shop and returns an integer status code, running entirely
 * on Dispatchers.IO. It purges expired rows, decodes the payload into a snapshot and drains
 * pending commands. For each drained entry it works out a receipt disposition and writes state or
 * a pending_kds_state row. The drained command's status then chooses between buffering an orphan
 * update, saving state, or checking the receipt apply-ledger for a duplicate. The scope token,
 * shopId and database are shared by every step, and logListener receives each coerced receipt row.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.row
import androidx.room.util.appendPlaceholders
import com.selvero.xyxpos.core.data.order.settledOrders
import com.selvero.xyxpos.core.data.order.isDerivedDeskRequest
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import android.database.sqlite.SQLiteException
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.PreparedGoodsInventoryDelta
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierProjection
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseRegistry
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import com.selvero.xyxpos.sync.payment.toMutationBarrierProjection
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.alibaba.fastjson.serializer.SerializeConfig
import java.math.BigInteger
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao_Impl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.HashSet
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.sync.SyncInboxEntity

/**
 * KdsStateStore.receive as the first commit has it: the inbound KDS receipt ledger of another
 * product version (a pending_kds_state table, a receipt apply-ledger DAO, drained pending
 * commands), none of which this build's schema or code has. Its one caller
 * (DeviceMasterSwitchRequestHandler, RECOVER_MASTER_PENDING) calls it with other parameters and
 * another result. It stands here so KdsStateStore's called members can compile without it.
 */
object KdsStateStoreReceiveSpare {
    suspend fun receive(
        database: CoreRoomDatabase,
        shopId: String,
        retentionThreshold: String,
        scopeToken: ShopDataScopeToken,
        payload: String,
        logListener: (PendingReceiptCoercedRow) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        // The token's shop id, as a string, must equal shopId. Otherwise IllegalArgumentException
        // is thrown before anything is deleted.
        require(scopeToken.shopId.toString() == shopId)
        // Expired data is purged before the payload is decoded, even if decoding later fails.
        delete(database, shopId, retentionThreshold)
        // This one snapshot feeds every drain callback and every status branch below.
        val snapshot = HandlerCompat.decodeState(payload).requireScopedTo(shopId)
        // The callback runs for each drained entry. Its disposition comes from the outer snapshot
        // and the entry's root and family, while childSnapshot is unused. State is saved routed to
        // the root's child order only when applySnapshot is set.
        val pendingCommand = drainPendingCommands(
            database = database,
            shopId = shopId,
            scopeToken = scopeToken,
            orphanTtl = KDS_INBOUND_ORPHAN_UPDATE_BUFFER_TTL,
            onInboundPending = logListener,
        ) { rows, childSnapshot, root, family ->
            kdsInboundReceiptDisposition(snapshot, root, family).also { disposition ->
                if (disposition.applySnapshot) rows.saveState(database, scopeToken, snapshot.routedTo(root.childOrderId), family.records)
                // The orphan update's own event and order ids are buffered, tagged with shopId.
                disposition.orphanUpdate?.let { update ->
                    rows.insert(
                        "pending_kds_state",
                        fields(PendingKdsStateEntity(shopId, update.eventId, update.eventVersion, update.orderId, update.rootItemId)),
                    )
                }
            }
        }
        // The drained command must belong to the snapshot's order. Otherwise
        // IllegalArgumentException is thrown after the drain has run.
        require(pendingCommand.childOrderId == snapshot.orderId)
        // Results: 202 when an orphan update was buffered, 503 when pending without one or not
        // applied, 200 for a duplicate ledger entry, and 503 otherwise. A confirmed command falls
        // through to 412.
        when (pendingCommand.status) {
            COMMAND_RESULT_PENDING -> {
                // This is recomputed against the command itself with no family, so only an orphan
                // update decides between 202 and 503.
                val disposition = kdsInboundReceiptDisposition(snapshot, pendingCommand, null)
                if (disposition.orphanUpdate != null) {
                    // This row uses the snapshot's ids, not those of a drained update.
                    val row = PendingReceiptRow("pending_kds_states", ReceiptMutationRow(
                        "pending_kds_state",
                        fields(PendingKdsStateEntity(shopId, snapshot.eventId, snapshot.eventVersion, snapshot.orderId, snapshot.rootItemId)),
                    ))
                    // Rows are coerced for the scope's shop before they are applied. A coerced
                    // row, if one is reported, reaches logListener first.
                    val coercion = coerceReceiptRows(database, listOf(row), scopeToken.shopId)
                    receiptCoercedRow(coercion)?.let(logListener)
                    // A false result throws, so 202 is returned only after the rows were applied.
                    require(applyReceiptRows(database, coercion.rows, scopeToken))
                    return@withContext 202
                }
                return@withContext 503
            }
            COMMAND_RESULT_NOT_APPLIED -> return@withContext 503
            // State is saved only when the command's dependency token matches this scope's
            // fingerprint.
            COMMAND_RESULT_CONFIRMED -> if (pendingCommand.dependencyToken == roomScopedDataTokenFingerprint(scopeToken)) {
                // The stored state rows for the snapshot's root item are looked up by the
                // "kds_state:" prefix and ":" separator within this shop.
                saveState(database, scopeToken, snapshot, database.coreKeyValueDao().getByKeyPrefixAndSuffixId("kds_state:", ":", shopId, snapshot.rootItemId))
            }
            else -> {
                // The ledger is found by shop and key in receiptApplyLedgerDao. Retention is a
                // no-op and there is no dead-letter sink.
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
                // A duplicate ledger entry gives 200, meaning it was already applied. Anything
                // else gives 503.
                return@withContext if (ledger.value.duplicate) 200 else 503
            }
        }
        // Only the confirmed branch reaches this line, whether or not state was saved.
        412
    }
}
