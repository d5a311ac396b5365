/*
 * Bundles several small shop-scope tasks into one no-argument function object. The integer kind
 * picks the branch, and every branch works against the shop and generation carried in the token.
 * Most branches only ask ShopDataScope to confirm that the token is still current, then return
 * Unit, so a stale scope shows up as whatever those checks throw. Kind 2 reads the pending or
 * committed approval continuations for the token's shop through the Room DAO's database and pairs
 * each one with its order detail. Any kind outside 0–18 deletes that shop's order audit snapshots
 * in one transaction. Callers must cast the Any result to the type their kind yields.
 */
package com.selvero.xyxpos.core.util

import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.CursorUtil
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao_Impl
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationEntity
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException

/**
 * Runs one of several shop-scope checks or scoped database tasks bound to [token]; [kind] selects which.
 */
class ShopScopeTokenFunction(
    @JvmField val token: ShopDataScopeToken,
    @JvmField val kind: Int,
) : () -> Any {

    /**
     * Returns a Boolean for kind 1, a List of continuation/detail pairs for kind 2, and Unit for
     * every other kind; kind 7, for example, returns Unit once requireUnchanged passes.
     */
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                // The token and OrderUtilAction(25) are handed to withUnchanged together; whatever
                // it returns is discarded and Unit is returned instead.
                ShopDataScope.withUnchanged(token, OrderUtilAction(25))
                Unit
            }
            // Compares only the generation, giving true when the current binding generation equals
            // the token's and false otherwise; it never throws and ignores the shop id.
            1 -> ShopDataScope.bindingGenerationState.value == token.generation
            2 -> {
                val database = CoreDatabaseManager.database
                val shopId = token.shopId
                // The cast to the generated implementation exposes its database handle, which the
                // raw query below runs on.
                val dao = database.orderApprovalContinuationDao() as OrderApprovalContinuationDao_Impl
                // There is one bind argument, the shop id; rows come oldest first, and detail_id
                // breaks ties between equal created_at values.
                val query = RoomSQLiteQuery.acquire(
                    "SELECT * FROM order_approval_continuation WHERE shop_id = ? AND is_deleted = 0 AND state IN ('PENDING', 'COMMITTED') ORDER BY created_at ASC, detail_id ASC",
                    1,
                )
                query.bindLong(1, shopId)
                val roomDatabase = dao.__db
                // Room check that no suspending transaction is open on this thread before blocking
                // SQL runs.
                roomDatabase.assertNotSuspendingTransaction()
                val cursor = roomDatabase.query(query, null)
                val continuations = try {
                    // Column positions are looked up once by name, so a missing column fails
                    // before any row is read rather than partway through the loop.
                    val detailIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "detail_id")
                    val shopIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shop_id")
                    val orderIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order_id")
                    val actionTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "action_type")
                    val contextJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "context_json")
                    val stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state")
                    val createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_at")
                    val updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at")
                    val isDeletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted")
                    val deletedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deleted_at")
                    // cursor.count only presizes the list; no matching rows gives an empty list
                    // here and an empty pair list below.
                    val entities = ArrayList<OrderApprovalContinuationEntity>(cursor.count)
                    while (cursor.moveToNext()) {
                        // Text columns holding SQL NULL become null, and is_deleted maps to true
                        // for any non-zero value.
                        entities.add(
                            OrderApprovalContinuationEntity(
                                cursor.getLong(detailIdIndex),
                                cursor.getLong(shopIdIndex),
                                cursor.getLong(orderIdIndex),
                                if (cursor.isNull(actionTypeIndex)) null else cursor.getString(actionTypeIndex),
                                if (cursor.isNull(contextJsonIndex)) null else cursor.getString(contextJsonIndex),
                                if (cursor.isNull(stateIndex)) null else cursor.getString(stateIndex),
                                cursor.getLong(createdAtIndex),
                                cursor.getLong(updatedAtIndex),
                                cursor.getInt(isDeletedIndex) != 0,
                                cursor.getLong(deletedAtIndex),
                            )
                        )
                    }
                    entities
                } finally {
                    // The cursor is closed and the query released even when a column lookup or row
                    // read throws.
                    cursor.close()
                    query.release()
                }
                // Each continuation's detail is looked up within the same shop, and continuations
                // without a detail are dropped, so the result can be shorter than the continuation
                // list.
                continuations.mapNotNull { entity ->
                    database.orderInfoDetailDao().getById(entity.detailId, shopId)?.let { entity to it }
                }
            }
            3 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            4 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            5 -> {
                val currentToken = ShopDataScope.captureTokenOrNull()
                // Unlike requireUnchanged, this compares the whole captured token by equality, and
                // a null current token also fails the check.
                if (currentToken != token) {
                    throw CancellationException("用途/解绑调度来源失效 expected=$token current=$currentToken")
                }
                Unit
            }
            6 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            7 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            8 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            9 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            10 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            11 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            12 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            13 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            14 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            15 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            16 -> {
                // Kind 16 checks the published binding instead of calling requireUnchanged.
                ShopDataScope.requirePublishedBinding(token)
                Unit
            }
            17 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            18 -> {
                ShopDataScope.requireUnchanged(token)
                Unit
            }
            else -> {
                // Every kind other than 0–18 lands here; the reset DAO's shared prepared delete
                // takes the shop id as its only argument.
                val dao = CoreDatabaseManager.database.businessDataResetDao() as BusinessDataResetDao_Impl
                val shopId = token.shopId
                val roomDatabase = dao.__db
                roomDatabase.assertNotSuspendingTransaction()
                val deleteStatement: SharedSQLiteStatement = dao.__preparedStmtOfDeleteOrderAuditSnapshots
                val statement = deleteStatement.acquire()
                statement.bindLong(1, shopId)
                // The delete runs in its own transaction; if executeUpdateDelete throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the delete back.
                roomDatabase.beginTransaction()
                try {
                    statement.executeUpdateDelete()
                    roomDatabase.setTransactionSuccessful()
                } finally {
                    roomDatabase.endTransaction()
                    // The statement goes back to its shared holder after the transaction ends, on
                    // success or failure, so later callers can reuse it.
                    deleteStatement.release(statement)
                }
                Unit
            }
        }
    }
}
