/*
 * Wraps one of two deferred database jobs behind a no-argument call, picked by which constructor
 * built it. With the event constructor, invoke turns the stored outbox fields into a
 * SyncOutboxEntity, inserts it in its own transaction and returns the new row id. With the order
 * constructor, invoke passes the order-approval inputs unchanged, in the same order, to an
 * OrderApproveQueueManagerExternalSyntheticLambda10 run through CoreRoomDatabase.runInTransaction,
 * and returns Unit. Each field holds a different type in each mode, so invoke casts it according
 * to kind.
 */
package com.selvero.xyxpos.core.data.sync

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManagerExternalSyntheticLambda10
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.io.Serializable

class SyncEventLedgerExternalSyntheticLambda15 : () -> Any {
    /**
     * Set to 0 by the event constructor and to 1 by the order constructor; invoke treats any value
     * other than 0 as the order mode.
     */
    val kind: Int
    val daoOrDatabase: Any
    val flag: Boolean
    val firstLong: Long
    val eventIdOrToken: Any
    val secondLong: Long
    val sourceSnOrJson: Serializable
    /**
     * Nullable because the order mode stores a Long? here, while the event mode stores a non-null
     * event type.
     */
    val typeOrValue: Any?
    val aggregateOrManager: Any
    val payloadOrAuthority: Any
    val targetsOrSource: Any

    constructor(
        firstLong: Long,
        secondLong: Long,
        json: JSONObject,
        database: CoreRoomDatabase,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource,
        manager: OrderApproveQueueManager,
        token: ShopDataScopeToken,
        value: Long?,
        flag: Boolean,
    ) {
        kind = 1
        daoOrDatabase = database
        this.flag = flag
        this.firstLong = firstLong
        eventIdOrToken = token
        this.secondLong = secondLong
        sourceSnOrJson = json
        typeOrValue = value
        aggregateOrManager = manager
        payloadOrAuthority = authority
        targetsOrSource = source
    }

    constructor(
        dao: SyncLedgerDao,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
        aggregateId: String,
        payloadJson: String,
        targetSns: ArrayList<String>,
        backendRequired: Boolean,
        timestamp: Long,
    ) {
        kind = 0
        daoOrDatabase = dao
        eventIdOrToken = eventId
        firstLong = shopId
        sourceSnOrJson = sourceSn
        typeOrValue = eventType
        aggregateOrManager = aggregateId
        payloadOrAuthority = payloadJson
        targetsOrSource = targetSns
        flag = backendRequired
        secondLong = timestamp
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                // Arguments are positional, so their order must match SyncOutboxEntity's
                // constructor; the timestamp fills two slots and the rest are fixed literals, so
                // every new row starts as "PENDING" with "[]".
                val entity = SyncOutboxEntity(
                    eventIdOrToken as String,
                    firstLong,
                    sourceSnOrJson as String,
                    typeOrValue as String,
                    aggregateOrManager as String,
                    payloadOrAuthority as String,
                    SyncEventLedger.toJsonArray(targetsOrSource as ArrayList<String>),
                    "[]",
                    false,
                    flag,
                    false,
                    "PENDING",
                    0,
                    0L,
                    null,
                    secondLong,
                    secondLong,
                )
                // Insert the new outbox row inside its own transaction and return its row id.
                val impl = daoOrDatabase as SyncLedgerDao_Impl
                val database = impl.__db
                // Room throws here if the calling thread is inside a suspending transaction, where
                // this blocking begin/end pair is not allowed.
                database.assertNotSuspendingTransaction()
                database.beginTransaction()
                try {
                    val insertedId = impl.__insertionAdapterOfSyncOutboxEntity.insertAndReturnId(entity)
                    // Marked successful only after the insert returns; if the insert throws, the
                    // finally block ends the transaction without this mark, so Room rolls it back
                    // and the exception reaches the caller.
                    database.setTransactionSuccessful()
                    insertedId
                } finally {
                    database.endTransaction()
                }
            }
            else -> {
                val database = daoOrDatabase as CoreRoomDatabase
                database.runInTransaction(
                    OrderApproveQueueManagerExternalSyntheticLambda10(
                        firstLong,
                        secondLong,
                        sourceSnOrJson as JSONObject,
                        database,
                        payloadOrAuthority as GoodsInventoryWriteAuthority,
                        targetsOrSource as BackendOrderRecoverySource,
                        aggregateOrManager as OrderApproveQueueManager,
                        eventIdOrToken as ShopDataScopeToken,
                        typeOrValue as Long?,
                        flag,
                    ),
                )
                // The order job's own result is dropped, so this mode always yields Unit.
                Unit
            }
        }
    }
}
