package com.selvero.xyxpos.core.data.order

import android.database.Cursor
import androidx.activity.EdgeToEdgeBase
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.StringUtil
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.GenerateUtils

class LocalTableOrderRepository(
    val validateExecution: () -> Unit,
) {

    fun prepareRemovedItemsInventory(
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        scopeToken: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority,
        allValid: Boolean,
    ): List<PreparedGoodsInventoryChange> {
        // Returns no changes when the caller's validation failed, so nothing is prepared for
        // restocking.
        if (!allValid) return emptyList()

        val detailIds = (
            goodsItems.mapNotNull { it.detailId } +
                packageItems.mapNotNull { it.detailId }
            ).distinct()
        // Loads the shop's detail rows for the ids, skipping rows whose order is deleted
        val details = detailIds.chunked(300).flatMap { chunk ->
            val detailDao = orderInfoDetailDao
            val shopId = scopeToken.shopId
            val db: RoomDatabase = (detailDao as OrderInfoDetailDao_Impl).__db
            val sql = StringUtil.newStringBuilder()
            // Orders flagged deleted hide their detail rows, and dept_id is bound to the token's
            // shop so rows of another shop never match.
            sql.append("SELECT * FROM order_info_detail WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_info_detail.order_id AND parent.dept_id = order_info_detail.dept_id AND parent.is_deleted = 1) AND id IN (")
            val idCount = chunk.size
            StringUtil.appendPlaceholders(sql, idCount)
            sql.append(") AND dept_id = ")
            sql.append("?")
            // The shop id binds after all ids, e.g. 300 ids put it at index 301, which is also the
            // argument count given to acquire.
            val shopArgIndex = idCount + 1
            val query = RoomSQLiteQuery.acquire(sql.toString(), shopArgIndex)
            var argIndex = 1
            for (detailId in chunk) {
                query.bindLong(argIndex, detailId)
                argIndex++
            }
            query.bindLong(shopArgIndex, shopId)
            db.assertNotSuspendingTransaction()
            val cursor: Cursor = db.query(query, null)
            try {
                val idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id")
                val orderIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "order_id")
                val sourceColumn = CursorUtil.getColumnIndexOrThrow(cursor, "source")
                val lotNumColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lot_num")
                val lotTimeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lot_time")
                val actionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "action")
                val remarkColumn = CursorUtil.getColumnIndexOrThrow(cursor, "remark")
                val approveStatusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "approve_status")
                val auditNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "audit_name")
                val auditTimeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "audit_time")
                val deptIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dept_id")
                val createByColumn = CursorUtil.getColumnIndexOrThrow(cursor, "create_by")
                val createTimeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "create_time")
                val updateByColumn = CursorUtil.getColumnIndexOrThrow(cursor, "update_by")
                val updateTimeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "update_time")
                val sourceSnColumn = CursorUtil.getColumnIndexOrThrow(cursor, "source_sn")
                val rows = ArrayList<OrderInfoDetailEntity>(cursor.count)
                while (cursor.moveToNext()) {
                    rows.add(
                        OrderInfoDetailEntity(
                            if (cursor.isNull(idColumn)) null else cursor.getLong(idColumn),
                            if (cursor.isNull(orderIdColumn)) null else cursor.getLong(orderIdColumn),
                            if (cursor.isNull(sourceColumn)) null else cursor.getString(sourceColumn),
                            if (cursor.isNull(lotNumColumn)) null else cursor.getInt(lotNumColumn),
                            if (cursor.isNull(lotTimeColumn)) null else cursor.getString(lotTimeColumn),
                            if (cursor.isNull(actionColumn)) null else cursor.getString(actionColumn),
                            if (cursor.isNull(remarkColumn)) null else cursor.getString(remarkColumn),
                            if (cursor.isNull(approveStatusColumn)) null else cursor.getString(approveStatusColumn),
                            if (cursor.isNull(auditNameColumn)) null else cursor.getString(auditNameColumn),
                            if (cursor.isNull(auditTimeColumn)) null else cursor.getString(auditTimeColumn),
                            if (cursor.isNull(deptIdColumn)) null else cursor.getLong(deptIdColumn),
                            if (cursor.isNull(createByColumn)) null else cursor.getString(createByColumn),
                            if (cursor.isNull(createTimeColumn)) null else cursor.getString(createTimeColumn),
                            if (cursor.isNull(updateByColumn)) null else cursor.getString(updateByColumn),
                            if (cursor.isNull(updateTimeColumn)) null else cursor.getString(updateTimeColumn),
                            if (cursor.isNull(sourceSnColumn)) null else cursor.getString(sourceSnColumn),
                        )
                    )
                }
                rows
            } finally {
                cursor.close()
                // Released only after the cursor is closed, since the pooled query object may be
                // reused once released.
                query.release()
            }
        }.filter { it.approveStatus == "PASS" }
        val passedDetailIds = details.mapNotNull { it.id }.toSet()
        val deductionMap = buildInventoryDeductionMap(
            goodsItems.filter { it.detailId in passedDetailIds },
            packageItems.filter { it.detailId in passedDetailIds },
            null,
            currentShopId(),
        )
        // Removed items give their deducted quantity back
        val deltas = deductionMap.mapNotNull { (key, quantity) ->
            toInventoryDelta(key, quantity.negate())
        }
        return GoodsInventoryManager.prepareDeltas(
            database,
            deltas,
            scopeToken,
        )
    }

    fun prepareSettlementFeeRecords(
        payRecordId: Long,
        orderId: Long?,
        settlementSummary: OrderSettlementSummary,
        brandCode: String,
        orderNo: String,
    ): OrderPreparedFeeRecords {
        // A null order id fails here with IllegalArgumentException before any record is read.
        val targetOrderId = requireNotNull(orderId)
        // Existing rows are keyed by fee id so a repeated settlement updates and reactivates them
        // instead of inserting duplicates.
        val existingTaxMap = database.orderTaxRecordDao().getByOrderId(
            payRecordId,
            targetOrderId,
        ).associateBy { it.taxId }
        val existingAdditionalMap = database.orderAdditionalRecordDao().getByOrderId(
            payRecordId,
            targetOrderId,
        ).associateBy { it.additionalId }

        val taxRecords = settlementSummary.taxFeeDetails.map { (taxId, namedAmount) ->
            val existing = existingTaxMap[taxId]
            if (existing != null) {
                existing.copy(
                    isActive = true,
                    taxName = namedAmount.first,
                    taxAmount = namedAmount.second,
                )
            } else {
                // Only fees missing from the existing rows get a new id built from the fee id and
                // pay record.
                OrderTaxRecordEntity(
                    GenerateUtils.generateOrderItemId(
                        taxId.toInt(),
                        payRecordId,
                    ),
                    true,
                    payRecordId,
                    taxId,
                    namedAmount.first,
                    namedAmount.second,
                    targetOrderId,
                    orderNo,
                    brandCode,
                )
            }
        }
        val additionalRecords = settlementSummary.additionalFeeDetails.map { (feeId, namedAmount) ->
            val existing = existingAdditionalMap[feeId]
            if (existing != null) {
                existing.copy(
                    isActive = true,
                    feeName = namedAmount.first,
                    feeAmount = namedAmount.second,
                )
            } else {
                OrderAdditionalRecordEntity(
                    GenerateUtils.generateOrderItemId(
                        feeId.toInt(),
                        payRecordId,
                    ),
                    true,
                    payRecordId,
                    feeId,
                    namedAmount.first,
                    namedAmount.second,
                    targetOrderId,
                    orderNo,
                    brandCode,
                )
            }
        }
        // Existing rows whose fee no longer appears in the summary are not in these lists and stay
        // as they were.
        return OrderPreparedFeeRecords(
            taxRecords,
            additionalRecords,
        )
    }

    fun requireFormalMutationAuthority(
        scopeToken: ShopDataScopeToken,
        operation: OrderMutationCommitContext?,
    ): GoodsInventoryWriteAuthority {
        // The repository's own check runs first, then the operation's, then the shop scope must
        // still match the token.
        validateExecution()
        operation?.validateExecution?.invoke()
        ShopDataScope.requireUnchanged(scopeToken)
        val shopId = scopeToken.shopId
        val orderMode = OrderSyncBridge.resolveOrderMutationAuthority(scopeToken)
        val writeAuthority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)
        // Writes are allowed only in local-authority mode, with an available authority for this
        // same shop, and when an operation is given it must carry that same authority.
        val authorityAllowed = orderMode == OrderMutationAuthorityMode.LOCAL_AUTHORITY &&
            writeAuthority !is GoodsInventoryWriteAuthority.Unavailable &&
            writeAuthority.shopId == shopId &&
            (operation == null || operation.writeAuthority == writeAuthority)
        if (!authorityAllowed) {
            throw OrderMutationAuthorityUnavailableException(
                "订单写入权威不可用: ${orderMode.name}"
            )
        }
        return writeAuthority
    }

    fun requireInventoryAvailableForOrderChange(
        updatedGoodsItems: List<OrderGoodsItemEntity>,
        updatedPackageItems: List<OrderPackageItemEntity>,
        originalGoodsItems: List<OrderGoodsItemEntity>,
        originalPackageItems: List<OrderPackageItemEntity>,
        scopeToken: ShopDataScopeToken,
    ) {
        val shopId = scopeToken.shopId
        // Keys are resolved once over old and new items together so both maps below resolve items
        // the same way.
        val resolvedMenuDetailIds = loadInventoryResolutionKeys(
            shopId,
            updatedGoodsItems + originalGoodsItems,
            updatedPackageItems + originalPackageItems,
        )
        val updatedMap = buildInventoryDeductionMap(
            updatedGoodsItems,
            updatedPackageItems,
            resolvedMenuDetailIds,
            shopId,
        )
        val originalMap = buildInventoryDeductionMap(
            originalGoodsItems,
            originalPackageItems,
            resolvedMenuDetailIds,
            shopId,
        )
        // Stock rows are loaded only for keys present in the updated items; removed keys need no
        // check.
        val entitiesByKey = loadInventoryEntitiesByKeys(
            updatedMap.keys,
            shopId,
        )
        // Only the net increase over the original items has to be in stock
        updatedMap.forEach { (key, updatedQuantity) ->
            val originalQuantity = originalMap[key] ?: GoodsInventoryQuantity.ZERO
            // Original 2 and updated 5 checks 3 more; updated 1 gives a non-positive result and is
            // skipped.
            val netAddition = updatedQuantity.subtract(originalQuantity)
            if (!GoodsInventoryQuantity.isPositive(netAddition)) return@forEach
            // Keys without a stock row are not checked.
            val entity = entitiesByKey[key] ?: return@forEach
            // A null count is treated as unlimited; a negative count skips the check.
            val stockCount = entity.count ?: GoodsInventoryQuantity.UNLIMITED
            if (stockCount.signum() < 0) return@forEach
            val available = EdgeToEdgeBase.available(
                stockCount,
                entity.inventoryMode,
                entity.dailyLimit,
                entity.deductCount,
                entity.remainToday,
            )
            // The error names the spec, else the goods name, else "type:id".
            val displayName = entity.specName.orEmpty().ifBlank {
                entity.goodsName.orEmpty()
            }.ifBlank { "${key.targetType}:${key.targetId}" }
            EdgeToEdgeBase.requireAvailable(
                key.targetType,
                displayName,
                netAddition,
                available,
            )
        }
    }

    fun requirePreparedOrderUnchanged(expectedOrder: OrderInfoEntity?) {
        // A null snapshot means there is no prior order to guard, so nothing is compared.
        if (expectedOrder == null) return

        val orderId = requireNotNull(expectedOrder.id)
        // The order is re-read for the current shop and compared with equals; a missing row or any
        // changed field throws, so a stale snapshot cannot overwrite newer data.
        val currentOrder = orderInfoDao.getByIdForShop(orderId, currentShopId())
        if (currentOrder != expectedOrder) {
            throw IllegalStateException("订单在提交前已经变化，禁止用旧快照覆盖")
        }
    }

}
