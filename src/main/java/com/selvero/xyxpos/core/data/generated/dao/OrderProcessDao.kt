/*
 * Writes order process events for the current shop in batches of up to 400, each batch in its own
 * transaction. After each batch it checks every row the insert skipped against the row already
 * stored under that id. The check reads the stored rows back with a hand-built query and maps the
 * cursor columns to entities itself, parsing the decimal columns from text into BigDecimal. A
 * skipped row passes only if a row with the same id exists in the same shop, with the same process
 * type and no conflicting order id; otherwise the call throws IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderProcessDao {
    /**
     * The shop's processes of these orders: on the order itself, linked to it, or on the desk
     * record of an order when the process has no order.
     */
    @Query("SELECT DISTINCT p.* FROM order_process p WHERE p.dept_id = :deptId AND (p.order_id IN (:orderIds) OR p.id IN (SELECT l.process_id FROM order_process_order_link l WHERE l.dept_id = :deptId AND l.order_id IN (:orderIds)) OR (p.order_id IS NULL AND p.record_id IN (SELECT o.desk_record_id FROM order_info o WHERE o.dept_id = :deptId AND o.id IN (:orderIds)))) ORDER BY p.create_time, p.id")
    fun getByOrderIds(deptId: Long, orderIds: List<Long>): List<OrderProcessEntity>

    fun insertAll(entities: List<OrderProcessEntity>) {
        // Empty input returns before the shop scope is read, so nothing else runs for it.
        if (entities.isEmpty()) return
        val dataScope = ShopDataScope
        // Read once per call and used both for the ownership check below and as the dept_id filter
        // of the lookup query.
        val shopId = dataScope.requireCurrentShopId()
        // Validation covers the whole list before any batch is written. One entity with an id of 0
        // or below, or with a deptId that is null or belongs to another shop, rejects the call
        // with nothing stored.
        require(entities.all { it.id > 0L && it.deptId == shopId }) { "流程缺少有效身份或不属于当前店铺" }
        // Each batch is inserted and checked before the next begins, so a failure in a later batch
        // leaves earlier batches committed. 400 ids plus the shop id keep the lookup at 401 bound
        // arguments, below SQLite's long-standing 999 limit.
        entities.chunked(400).forEach { batch ->
            val impl = this as OrderProcessDao_Impl
            // Uses the generated implementation's database and insertion adapter directly, so this
            // default method works only when the DAO instance is that implementation.
            val database = impl.__db
            // Fails fast when called from within a suspending Room transaction, where these
            // blocking calls must not run.
            database.assertNotSuspendingTransaction()
            database.beginTransaction()
            val inserted = try {
                // The returned list lines up with batch by position, and an entry of -1 marks a
                // row that the insert did not write.
                impl.__insertionAdapterOfOrderProcessEntity.insertAndReturnIdsList(batch).also {
                    // Marked successful only after the whole batch is inserted, so an exception
                    // rolls back every row of this batch.
                    database.setTransactionSuccessful()
                }
            } finally {
                // Ends the transaction on both paths. The conflict check below runs after this
                // commit, so a throw there leaves this batch stored.
                database.endTransaction()
            }
            // For a batch of ids 7, 8 and 9 with the result [r1, -1, r3], conflicts holds only the
            // entity with id 8.
            val conflicts = batch.filterIndexed { index, _ -> inserted[index] == -1L }
            // A batch with no skipped rows needs no lookup.
            if (conflicts.isEmpty()) return@forEach
            // Rows skipped by the insert must match the stored event they collided with
            val conflictingIds = conflicts.map { it.id }
            // One placeholder per conflicting id, so three conflicts give "?,?,?".
            val placeholders = conflictingIds.joinToString(",") { "?" }
            val query = RoomSQLiteQuery.acquire(
                "SELECT * FROM order_process WHERE id IN ($placeholders) AND dept_id = ? ORDER BY create_time, id",
                conflictingIds.size + 1,
            )
            // SQLite arguments are 1-based, so ids take slots 1..n and the shop id takes slot n +
            // 1. With one conflict (id 8), the arguments are 8 and then shopId.
            conflictingIds.forEachIndexed { index, value -> query.bindLong(index + 1, value) }
            query.bindLong(conflictingIds.size + 1, shopId)
            database.assertNotSuspendingTransaction()
            val rows = try {
                // Columns are looked up by name, so a missing column throws instead of being
                // misread. The order of entityIndex must match the indices used below.
                database.query(query, null).use { cursor ->
                    val entityIndex = intArrayOf(
                        getColumnIndexOrThrow(cursor, "id"),
                        getColumnIndexOrThrow(cursor, "record_id"),
                        getColumnIndexOrThrow(cursor, "dept_id"),
                        getColumnIndexOrThrow(cursor, "order_id"),
                        getColumnIndexOrThrow(cursor, "operator_id"),
                        getColumnIndexOrThrow(cursor, "goods_id"),
                        getColumnIndexOrThrow(cursor, "goods_snapshot_id"),
                        getColumnIndexOrThrow(cursor, "authorizer_id"),
                        getColumnIndexOrThrow(cursor, "reason_id"),
                        getColumnIndexOrThrow(cursor, "process_type"),
                        getColumnIndexOrThrow(cursor, "operation_source"),
                        getColumnIndexOrThrow(cursor, "create_by"),
                        getColumnIndexOrThrow(cursor, "create_time"),
                        getColumnIndexOrThrow(cursor, "description"),
                        getColumnIndexOrThrow(cursor, "operator_name"),
                        getColumnIndexOrThrow(cursor, "order_sn"),
                        getColumnIndexOrThrow(cursor, "authorizer_name"),
                        getColumnIndexOrThrow(cursor, "authorization_time"),
                        getColumnIndexOrThrow(cursor, "reason_type"),
                        getColumnIndexOrThrow(cursor, "reason_text"),
                        getColumnIndexOrThrow(cursor, "reason_remark"),
                        getColumnIndexOrThrow(cursor, "order_type"),
                        getColumnIndexOrThrow(cursor, "settle_time"),
                        getColumnIndexOrThrow(cursor, "business_date"),
                        getColumnIndexOrThrow(cursor, "source_desk_name"),
                        getColumnIndexOrThrow(cursor, "target_desk_name"),
                        getColumnIndexOrThrow(cursor, "operation_quantity"),
                        getColumnIndexOrThrow(cursor, "order_amount"),
                        getColumnIndexOrThrow(cursor, "impact_amount"),
                        getColumnIndexOrThrow(cursor, "before_amount"),
                        getColumnIndexOrThrow(cursor, "after_amount"),
                    )
                    // NULL columns become null. The five decimal columns are read as text and
                    // parsed with toBigDecimal, so stored text that is not a valid number throws
                    // NumberFormatException.
                    buildList {
                        while (cursor.moveToNext()) {
                            add(
                                OrderProcessEntity(
                                    id = cursor.getLong(entityIndex[0]),
                                    recordId = if (cursor.isNull(entityIndex[1])) null else cursor.getLong(entityIndex[1]),
                                    deptId = if (cursor.isNull(entityIndex[2])) null else cursor.getLong(entityIndex[2]),
                                    orderId = if (cursor.isNull(entityIndex[3])) null else cursor.getLong(entityIndex[3]),
                                    operatorId = if (cursor.isNull(entityIndex[4])) null else cursor.getLong(entityIndex[4]),
                                    goodsId = if (cursor.isNull(entityIndex[5])) null else cursor.getLong(entityIndex[5]),
                                    goodsSnapshotId = if (cursor.isNull(entityIndex[6])) null else cursor.getLong(entityIndex[6]),
                                    authorizerId = if (cursor.isNull(entityIndex[7])) null else cursor.getLong(entityIndex[7]),
                                    reasonId = if (cursor.isNull(entityIndex[8])) null else cursor.getLong(entityIndex[8]),
                                    processType = if (cursor.isNull(entityIndex[9])) null else cursor.getString(entityIndex[9]),
                                    operationSource = if (cursor.isNull(entityIndex[10])) null else cursor.getString(entityIndex[10]),
                                    createBy = if (cursor.isNull(entityIndex[11])) null else cursor.getString(entityIndex[11]),
                                    createTime = if (cursor.isNull(entityIndex[12])) null else cursor.getString(entityIndex[12]),
                                    description = if (cursor.isNull(entityIndex[13])) null else cursor.getString(entityIndex[13]),
                                    operatorName = if (cursor.isNull(entityIndex[14])) null else cursor.getString(entityIndex[14]),
                                    orderSn = if (cursor.isNull(entityIndex[15])) null else cursor.getString(entityIndex[15]),
                                    authorizerName = if (cursor.isNull(entityIndex[16])) null else cursor.getString(entityIndex[16]),
                                    authorizationTime = if (cursor.isNull(entityIndex[17])) null else cursor.getString(entityIndex[17]),
                                    reasonType = if (cursor.isNull(entityIndex[18])) null else cursor.getString(entityIndex[18]),
                                    reasonText = if (cursor.isNull(entityIndex[19])) null else cursor.getString(entityIndex[19]),
                                    reasonRemark = if (cursor.isNull(entityIndex[20])) null else cursor.getString(entityIndex[20]),
                                    orderType = if (cursor.isNull(entityIndex[21])) null else cursor.getString(entityIndex[21]),
                                    settleTime = if (cursor.isNull(entityIndex[22])) null else cursor.getString(entityIndex[22]),
                                    businessDate = if (cursor.isNull(entityIndex[23])) null else cursor.getString(entityIndex[23]),
                                    sourceDeskName = if (cursor.isNull(entityIndex[24])) null else cursor.getString(entityIndex[24]),
                                    targetDeskName = if (cursor.isNull(entityIndex[25])) null else cursor.getString(entityIndex[25]),
                                    operationQuantity = (if (cursor.isNull(entityIndex[26])) null else cursor.getString(entityIndex[26]))?.toBigDecimal(),
                                    orderAmount = (if (cursor.isNull(entityIndex[27])) null else cursor.getString(entityIndex[27]))?.toBigDecimal(),
                                    impactAmount = (if (cursor.isNull(entityIndex[28])) null else cursor.getString(entityIndex[28]))?.toBigDecimal(),
                                    beforeAmount = (if (cursor.isNull(entityIndex[29])) null else cursor.getString(entityIndex[29]))?.toBigDecimal(),
                                    afterAmount = (if (cursor.isNull(entityIndex[30])) null else cursor.getString(entityIndex[30]))?.toBigDecimal(),
                                ),
                            )
                        }
                    }
                }
            } finally {
                // Released in finally so the pooled query is returned even when reading or parsing
                // throws.
                query.release()
            }
            // Keyed by id. Because the query filtered on dept_id, an id stored under another shop
            // has no entry here.
            val existing = rows.associateBy { it.id }
            // A repeated id inside one batch is also checked here, against the copy inserted
            // earlier in the same batch.
            conflicts.forEach { candidate ->
                val stored = existing[candidate.id]
                // A candidate fails when no same-shop row has its id, or when the process types
                // differ (null matches only null), or when both order ids are set and differ. A
                // null order id on either side is not compared: stored orderId 5 against a
                // candidate's null passes, while 5 against 6 throws.
                if (stored == null || stored.processType != candidate.processType ||
                    (stored.orderId != null && candidate.orderId != null && stored.orderId != candidate.orderId)
                ) {
                    // Thrown after the batch committed, and checking stops at the first failing
                    // candidate.
                    throw IllegalArgumentException("流程主键与已有事件归属冲突")
                }
            }
        }
    }
}
