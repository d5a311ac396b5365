package com.selvero.xyxpos.core.data.order

import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException

object KdsStateStore {


    /**
     * Builds a PreparedOrderUpdate from everything stored for this order in the token's shop. It
     * throws if the order has no id, belongs to another shop, differs from the stored row, or the
     * shop scope changes while loading.
     */
    fun load(db: CoreRoomDatabase, order: OrderInfoEntity, token: ShopDataScopeToken): PreparedOrderUpdate {
        val shopId = token.shopId
        // Checked before and after the reads, so a shop switch in between fails the load instead
        // of returning a bundle that mixes two shops.
        ShopDataScope.requireUnchanged(token)
        val orderId = requireNotNull(order.id)
        require(order.deptId == shopId)
        val current = db.orderInfoDao().getByIdForShop(orderId, shopId)
        // The stored row must equal the given order in every field except reported. A missing row
        // also fails, because null never equals the order.
        check(current?.copy(reported = order.reported) == order) { "PREPARED_ORDER_BASELINE_CHANGED" }
        val config = db.orderFlowConfigDao().getById(orderId, shopId)
        val desk = order.deskRecordId?.let { db.deskRecordDao().getById(it, shopId) }
            ?: run {
                // No desk record by id: take the undeleted one linked to this order in the shop
                val impl = db.deskRecordDao() as DeskRecordDao_Impl
                val query = RoomSQLiteQuery.acquire(
                    "SELECT * FROM desk_record WHERE is_deleted = 0 AND orderId = ? AND deptId = ? LIMIT 1",
                    2
                )
                query.bindLong(1, orderId)
                query.bindLong(2, shopId)
                val database = impl.__db
                // Room forbids this blocking query inside a suspending transaction.
                database.assertNotSuspendingTransaction()
                val cursor = database.query(query, null)
                try {
                    val idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id")
                    val deskIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskId")
                    val dinerNumberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dinerNumber")
                    val orderIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "orderId")
                    val memberIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "memberId")
                    val memberTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "memberText")
                    val serviceStaffTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serviceStaffText")
                    val openDeskRemarkTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "openDeskRemarkText")
                    val closeTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "closeTime")
                    val statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status")
                    val deptIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deptId")
                    val orderFlowStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "orderFlowStatus")
                    val deskFlowStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskFlowStatus")
                    val orderTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "orderType")
                    val createByIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createBy")
                    val createTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createTime")
                    val updateByIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateBy")
                    val updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime")
                    val isDeletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted")
                    val deletedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deleted_at")
                    if (cursor.moveToFirst()) {
                        DeskRecordEntity(
                            if (cursor.isNull(idIndex)) null else cursor.getLong(idIndex),
                            if (cursor.isNull(deskIdIndex)) null else cursor.getLong(deskIdIndex),
                            if (cursor.isNull(dinerNumberIndex)) null else cursor.getInt(dinerNumberIndex),
                            if (cursor.isNull(orderIdIndex)) null else cursor.getLong(orderIdIndex),
                            if (cursor.isNull(memberIdIndex)) null else cursor.getLong(memberIdIndex),
                            if (cursor.isNull(memberTextIndex)) null else cursor.getString(memberTextIndex),
                            if (cursor.isNull(serviceStaffTextIndex)) null else cursor.getString(serviceStaffTextIndex),
                            if (cursor.isNull(openDeskRemarkTextIndex)) null else cursor.getString(openDeskRemarkTextIndex),
                            if (cursor.isNull(closeTimeIndex)) null else cursor.getString(closeTimeIndex),
                            if (cursor.isNull(statusIndex)) null else cursor.getInt(statusIndex) != 0,
                            if (cursor.isNull(deptIdIndex)) null else cursor.getLong(deptIdIndex),
                            if (cursor.isNull(orderFlowStatusIndex)) null else cursor.getString(orderFlowStatusIndex),
                            if (cursor.isNull(deskFlowStatusIndex)) null else cursor.getString(deskFlowStatusIndex),
                            if (cursor.isNull(orderTypeIndex)) null else cursor.getString(orderTypeIndex),
                            if (cursor.isNull(createByIndex)) null else cursor.getString(createByIndex),
                            if (cursor.isNull(createTimeIndex)) null else cursor.getString(createTimeIndex),
                            if (cursor.isNull(updateByIndex)) null else cursor.getString(updateByIndex),
                            if (cursor.isNull(updateTimeIndex)) null else cursor.getString(updateTimeIndex),
                            cursor.getInt(isDeletedIndex) != 0,
                            cursor.getLong(deletedAtIndex)
                        )
                    } else {
                        null
                    }
                } finally {
                    // Both steps run even when reading fails. Releasing returns the query object
                    // to Room's pool, so it must not be used afterwards.
                    cursor.close()
                    query.release()
                }
            }
        val detail = db.orderInfoDetailDao().getByOrderId(orderId, shopId)
        val goods = db.orderGoodsItemDao().getByOrderId(orderId, shopId)
        val packages = db.orderPackageItemDao().getByOrderId(orderId, shopId)
        val payments = db.orderPaymentDao().getByOrderId(orderId, shopId)
        val taxes = db.orderTaxRecordDao().getByOrderId(orderId, shopId)
        val additional = db.orderAdditionalRecordDao().getByOrderId(orderId, shopId)
        val processes = db.orderProcessDao().getByOrderIds(shopId, listOf(orderId))
        // Reservation data is never loaded here, so the bundle always carries null for it.
        val prepared = PreparedOrderUpdate(
            db = db,
            bundle = OrderSyncBundle(
                order = order,
                deskRecord = desk,
                orderInfoDetail = detail,
                goodsItems = goods,
                packageItems = packages,
                payments = payments,
                tableReservation = null,
                taxRecords = taxes,
                additionalRecords = additional,
                processes = processes,
                orderFlowConfig = config
            )
        )
        // Second scope check, matching the one at entry.
        ShopDataScope.requireUnchanged(token)
        return prepared
    }

    /**
     * Projects kitchen state for every goods or package root of the given orders in this shop.
     * Roots that cannot be projected are reported through onFailure and left out, so one bad root
     * never hides the others.
     */
    fun loadForOrders(
        database: CoreRoomDatabase,
        shopId: Long,
        orderIds: List<Long>,
        onFailure: (Long) -> Unit
    ): List<KdsStateSnapshot> {
        // Empty input returns empty without touching the database.
        if (orderIds.isEmpty()) return emptyList()
        // Maps each root item id to its order id and a flag that is true for a package root and
        // false for a plain goods root.
        val roots = buildMap {
            val orderIdSet = orderIds.distinct()
            // Ids are queried in batches of at most 800. For example, 2000 ids make three queries
            // of 800, 800 and 400.
            orderIdSet.chunked(800).flatMap { ids ->
                database.orderGoodsItemDao().getByOrderIds(ids)
            }.filter { it.deptId == shopId }.forEach {
                put(requireNotNull(it.id), requireNotNull(it.orderId) to false)
            }
            orderIdSet.chunked(800).flatMap { ids ->
                database.orderPackageItemDao().getByOrderIds(ids)
            }.filter { it.deptId == shopId }.forEach {
                val packageId = requireNotNull(it.id)
                // A package id that matches a goods id is reported and dropped, so neither root is
                // projected.
                if (containsKey(packageId)) {
                    onFailure(packageId)
                    CoreLogger.e(
                        "KdsStateStore",
                        "厨房普通菜和套餐根ID冲突 shopId=$shopId rootId=$packageId row=$it",
                        null
                    )
                    remove(packageId)
                } else {
                    require(!containsKey(packageId)) { "厨房普通菜和套餐根ID冲突" }
                    put(packageId, requireNotNull(it.orderId) to true)
                }
            }
        }
        val failed = mutableSetOf<Long>()
        val families = buildMap {
            // Roots whose family rows fail to load are recorded in failed and skipped below.
            storedFamilies(database, shopId, roots.keys, true) { rootId ->
                failed += rootId
                onFailure(rootId)
            }
                .groupBy { it.second.rootItemId }
                .forEach { (rootId, rows) ->
                    put(rootId, rows)
                }
        }
        return roots.mapNotNull { (rootId, root) ->
            try {
                if (rootId in failed) null else {
                    val familyRows = families[rootId].orEmpty()
                    val family = latest(familyRows.mapTo(ArrayList()) { it.second })
                    // A root with no usable family rows yields no snapshot, and this is not
                    // reported as a failure.
                    if (family == null) {
                        null
                    } else {
                        // A mismatch between the stored package flag and the root's own type
                        // throws. The catch below reports it.
                        require(family.packageItem == root.second) { "厨房根菜品类型不一致" }
                        family.routedTo(root.first)
                    }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // The root is reported and skipped, and its raw rows go to the log.
                onFailure(rootId)
                val orderId = root.first
                Toaster.logSyncFailure(
                    "KdsStateStore",
                    "厨房根菜品无法投影 shopId=$shopId rootId=$rootId orderId=$orderId",
                    families[rootId].orEmpty().joinToString("\n") { it.first.toString() },
                    throwable
                )
                null
            }
        }
    }

    /**
     * Same as above, with failures silently dropped.
     */
    fun loadForOrders(database: CoreRoomDatabase, shopId: Long, orderIds: List<Long>): List<KdsStateSnapshot> =
        loadForOrders(database, shopId, orderIds) {}
}
