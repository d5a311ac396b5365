/*
 * Builds a point-in-time master data snapshot for one shop from the local Room database and
 * returns it as a MasterDataSnapshotTemplate when the Callable runs. The sync mode decides which
 * tables are read: a full business-device set, settlement configuration, advertisement tables, or
 * an explicit distribution scope, which only TABLE_SNAPSHOT accepts. From those tables it derives
 * an optional linked ad_plan table, the advertisement shop time zone, a goods status version with
 * its recorded absences and collection keys, a table status version, and desk record seeds for
 * each desk_info row. The shop scope token is checked before any read and again after the template
 * is built.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.sync.masterdata.domain
import com.selvero.xyxpos.sync.recovery.record
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.Preconditions
import com.selvero.xyxpos.core.data.goods.Toaster
import java.util.concurrent.Callable

/**
 * Each call re-reads the database, so running the same instance twice can give two different
 * snapshots. The token must still match the current shop scope at both the start and the end of
 * call.
 */
internal class MasterDataSnapshotCallable(
    private val token: ShopDataScopeToken,
    private val mode: MasterDataSyncMode,
    private val distributionScope: MasterDataDistributionScope?,
    private val database: CoreRoomDatabase,
    private val shopId: Long
) : Callable<MasterDataSnapshotTemplate> {
    /**
     * MasterDataSyncCodec is the receiver of the whole body, so unqualified calls such as
     * buildSelectedTables, filterShopRows and toRowMap can resolve against it.
     */
    override fun call(): MasterDataSnapshotTemplate = MasterDataSyncCodec.run {
            // This check runs before any read, and the check after the template is built is its
            // pair. Together they bracket every database read in this call.
            ShopDataScope.requireUnchanged(token)

            val tables = when (mode) {
                MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> {
                    // The full mode makes its own scope from FULL_TABLE_NAMES plus the cache tasks
                    // that are enabled by default, leaving out AD_SETTING. LinkedHashSet keeps
                    // those task names in enum declaration order.
                    require(distributionScope == null) { "全量主数据快照不能携带表作用域" }
                    buildSelectedTables(
                        database,
                        shopId,
                        MasterDataDistributionScope(
                            tableNames = MasterDataSyncCodec.FULL_TABLE_NAMES.toSet(),
                            cacheTaskNames = RealDataSyncTask.entries
                                .filter { it.enabledByDefault && it != RealDataSyncTask.AD_SETTING }
                                .mapTo(LinkedHashSet()) { it.name }
                        )
                    )
                }

                // Some of these DAOs are read for the current shop id and others read every row.
                // filterShopRows(shopId) is applied to the whole list afterwards.
                MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY -> {
                    require(distributionScope == null) { "结算配置快照不能携带表作用域" }
                    listOf(
                            MasterDataTableSnapshot("pay_channel", database.payChannelDao().getAll().map { it.toRowMap() }),
                            MasterDataTableSnapshot("shop_pay_channel", database.shopPayChannelDao().getAll().map { it.toRowMap() }),
                            MasterDataTableSnapshot("shop_erase_config", database.shopEraseConfigDao().getAll(ShopDataScope.requireCurrentShopId()).map { it.toRowMap() }),
                            MasterDataTableSnapshot("shop_additional_fee", database.shopAdditionalFeeDao().getAll().map { it.toRowMap() }),
                            MasterDataTableSnapshot("shop_tax_fee", database.shopTaxFeeDao().getAll(ShopDataScope.requireCurrentShopId()).map { it.toRowMap() }),
                            MasterDataTableSnapshot("shop_service_fee", database.shopServiceFeeDao().getAll(ShopDataScope.requireCurrentShopId()).map { it.toRowMap() })
                        ).filterShopRows(shopId)
                }

                MasterDataSyncMode.ADVERTISEMENT_ONLY -> {
                    require(distributionScope == null) { "广告快照不能携带表作用域" }
                    listOf(
                            MasterDataTableSnapshot("ad_plan", database.adPlanDao().getAll(ShopDataScope.requireCurrentShopId()).map { it.toRowMap() }),
                            MasterDataTableSnapshot("ad_material", database.adMaterialDao().getAll(ShopDataScope.requireCurrentShopId()).map { it.toRowMap() })
                        ).filterShopRows(shopId)
                }

                MasterDataSyncMode.TABLE_SNAPSHOT -> {
                    // Only this mode takes a scope from the caller. The other three modes reject
                    // one, so later uses of distributionScope are non-null only here.
                    requireNotNull(distributionScope) { "TABLE_SNAPSHOT 缺少明确的表作用域" }
                    MasterDataSyncCodec.buildSelectedTables(database, shopId, distributionScope)
                }
            }
            // distributionScope is null in every mode except TABLE_SNAPSHOT, so a linked ad_plan
            // can only come from that mode. Example: a scope with tableNames {"ad_material"} adds
            // every ad plan of shopId. A scope with {"ad_material", "ad_plan"} adds nothing.
            val effectiveTableNames = distributionScope?.tableNames
            val linkedAdPlan = effectiveTableNames
                ?.takeIf { "ad_material" in it && "ad_plan" !in it }
                ?.let {
                    MasterDataTableSnapshot("ad_plan", database.adPlanDao().getAll(shopId).map { plan -> plan.toRowMap() })
                }
            // The time zone is set only in ADVERTISEMENT_ONLY. It is null when no shop row exists
            // for shopId or when that row has no timeZone.
            val advertisementShopTimeZone = mode
                .takeIf(MasterDataSyncMode.ADVERTISEMENT_ONLY::equals)
                ?.let { database.shopInfoDao().getById(shopId)?.timeZone }
            // Each table is paired with the first GoodsStatusTargetType whose tableName matches.
            // Tables with no matching type are dropped from these targets.
            val goodsStatusTargets = tables.mapNotNull { table ->
                GoodsStatusTargetType.entries
                    .firstOrNull { it.tableName == table.tableName }
                    ?.let { targetType -> targetType to table }
            }
            val goodsStatusVersion = run {
                // goods_inventory does not count. A snapshot whose only goods-domain table is
                // goods_inventory gets no goods status version, and none of the records below are
                // written.
                val hasGoodsSnapshot = tables.any {
                    it.tableName != "goods_inventory" &&
                        domain(it.tableName) == "goods"
                }
                if (!hasGoodsSnapshot) {
                    null
                } else {
                    // Row ids are read through toString().toLongOrNull() and kept only when
                    // positive. Example: "42" becomes item 42, while "0", "abc" or a missing id
                    // are skipped.
                    val changedItems = goodsStatusTargets.flatMap { (targetType, table) ->
                        table.rows.mapNotNull { row ->
                            row["id"]?.toString()?.toLongOrNull()
                                ?.takeIf { id -> id > 0 }
                                ?.let { id -> GoodsStatusChangedItem(targetType, id, false) }
                        }
                    }
                    // The version returned by next is passed to every record and recordAbsence
                    // call in this block, so all of them share one version.
                    Toaster.next(changedItems, token, Toaster.requireTerm(token)).also { version ->
                        // Whole tables: every target not present in the snapshot is absent
                        goodsStatusTargets
                            .filter { (_, table) -> table.rowSelector == null }
                            .forEach { (targetType, _) ->
                                Toaster.recordAbsence(targetType, token, version, null)
                            }
                        // Absences are recorded per goods id only for tables that carry a GOODS_ID
                        // row selector, once for each selected id and target type.
                        goodsStatusTargets.forEach { (targetType, table) ->
                            table.rowSelector
                                ?.takeIf { it.column == MasterDataRowSelectorColumn.GOODS_ID }
                                ?.let { selector ->
                                    selector.ids.forEach { goodsId ->
                                        Toaster.recordAbsence(targetType, token, version, goodsId)
                                    }
                                }
                        }
                        // ID selectors are recorded with record, not recordAbsence, once for each
                        // selected id. This happens even when that id has no row in the table.
                        goodsStatusTargets.forEach { (targetType, table) ->
                            table.rowSelector
                                ?.takeIf { it.column == MasterDataRowSelectorColumn.ID }
                                ?.let { selector ->
                                    selector.ids.forEach { id ->
                                        Toaster.record(
                                            GoodsStatusChangedItem(targetType, id, false),
                                            token,
                                            version
                                        )
                                    }
                                }
                        }
                        // Collection keys are recorded only here, so they are written only when a
                        // goods-domain table other than goods_inventory is present.
                        tables.filter { CollectionsKt.includes(it.tableName) }.forEach { table ->
                            table.rows.forEach { row ->
                                val tableName = table.tableName
                                // If any row in an included table has no identity, requireNotNull
                                // throws and the whole snapshot fails.
                                val identity = requireNotNull(CollectionsKt.identity(tableName, row))
                                CollectionsKt.record(
                                    CollectionsKt.rowKey(tableName, identity),
                                    token,
                                    version
                                )
                            }
                            // Scope keys for the table are recorded after its row keys, under the
                            // same version.
                            CollectionsKt.scopeKeys(table).forEach { scopeKey ->
                                CollectionsKt.record(scopeKey, token, version)
                            }
                        }
                    }
                }
            }
            // A table status version exists only when desk_info is part of the snapshot. Its
            // authority must resolve for the token, or requireNotNull throws.
            val tableStatusVersion = tables
                .takeIf { snapshots -> snapshots.any { it.tableName == "desk_info" } }
                ?.let {
                    val authority = requireNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token))
                    TableStatusSnapshotVersion(
                        authority = authority,
                        sequence = Impl23.next(database, token, authority)
                    )
                }
            // There is one seed group per desk_info row. Without desk_info the list is empty,
            // because orEmpty turns the null rows into an empty list.
            val tableStatusSeeds = tables
                .firstOrNull { it.tableName == "desk_info" }
                ?.rows
                .orEmpty()
                .flatMap { row ->
                    val deskId = requireNotNull(Preconditions.long_(row, "id"))
                    val activeRecords = database.deskRecordDao()
                        .getActiveRecordsByDeskId(
                            deskId = deskId,
                            shopId = shopId
                        )
                    // Most recent non-deleted record of the desk, whatever its status
                    val deskRecordDao = database.deskRecordDao() as DeskRecordDao_Impl
                    // Empty updateTime and closeTime are treated as missing, so the sort key falls
                    // back in turn to closeTime, createTime, and then ''. Example: an empty
                    // updateTime with a set closeTime sorts by closeTime. The keys are compared as
                    // text, and equal keys are ordered by the higher id.
                    val query = RoomSQLiteQuery.acquire(
                        "SELECT * FROM desk_record WHERE is_deleted=0 AND deptId=? AND deskId=? ORDER BY COALESCE(NULLIF(updateTime,''),NULLIF(closeTime,''),createTime,'') DESC,id DESC LIMIT 1",
                        2
                    )
                    // Bind indexes start at 1. deptId is matched to shopId, and deskId to this
                    // desk_info row.
                    query.bindLong(1, shopId)
                    query.bindLong(2, deskId)
                    val roomDatabase = deskRecordDao.__db
                    // This is Room's guard against running this blocking query inside a suspending
                    // transaction.
                    roomDatabase.assertNotSuspendingTransaction()
                    // No cancellation signal is passed, so the query runs to completion.
                    val cursor = roomDatabase.query(query, null)
                    val latestRecord = try {
                        // Every column index is resolved before moveToFirst. A missing column
                        // therefore throws even when the desk has no records.
                        val idIndex = getColumnIndexOrThrow(cursor, "id")
                        val deskIdIndex = getColumnIndexOrThrow(cursor, "deskId")
                        val dinerNumberIndex = getColumnIndexOrThrow(cursor, "dinerNumber")
                        val orderIdIndex = getColumnIndexOrThrow(cursor, "orderId")
                        val memberIdIndex = getColumnIndexOrThrow(cursor, "memberId")
                        val memberTextIndex = getColumnIndexOrThrow(cursor, "memberText")
                        val serviceStaffTextIndex = getColumnIndexOrThrow(cursor, "serviceStaffText")
                        val openDeskRemarkTextIndex = getColumnIndexOrThrow(cursor, "openDeskRemarkText")
                        val closeTimeIndex = getColumnIndexOrThrow(cursor, "closeTime")
                        val statusIndex = getColumnIndexOrThrow(cursor, "status")
                        val deptIdIndex = getColumnIndexOrThrow(cursor, "deptId")
                        val orderFlowStatusIndex = getColumnIndexOrThrow(cursor, "orderFlowStatus")
                        val deskFlowStatusIndex = getColumnIndexOrThrow(cursor, "deskFlowStatus")
                        val orderTypeIndex = getColumnIndexOrThrow(cursor, "orderType")
                        val createByIndex = getColumnIndexOrThrow(cursor, "createBy")
                        val createTimeIndex = getColumnIndexOrThrow(cursor, "createTime")
                        val updateByIndex = getColumnIndexOrThrow(cursor, "updateBy")
                        val updateTimeIndex = getColumnIndexOrThrow(cursor, "updateTime")
                        val isDeletedIndex = getColumnIndexOrThrow(cursor, "is_deleted")
                        val deletedAtIndex = getColumnIndexOrThrow(cursor, "deleted_at")
                        // Only the first row is mapped, and LIMIT 1 means there is at most one.
                        if (cursor.moveToFirst()) {
                            // A non-zero status becomes true, 0 becomes false, and SQL NULL stays
                            // null.
                            val statusValue = if (cursor.isNull(statusIndex)) null else cursor.getInt(statusIndex)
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
                                statusValue?.let { it != 0 },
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
                            // When there is no matching record, the result is null, and
                            // listOfNotNull below drops it.
                            null
                        }
                    } finally {
                        // The finally block closes the cursor and returns the query to Room's pool
                        // even when mapping throws.
                        cursor.close()
                        query.release()
                    }
                    // Active records come first and the latest record comes last. distinctBy keeps
                    // the first entity for each id, so an active record wins over the same record
                    // found as latest. All entities with a null id share one key, so only the
                    // first of them is kept.
                    activeRecords.plus(listOfNotNull(latestRecord))
                }
                .distinctBy(DeskRecordEntity::id)
            // The arguments are positional and must follow the template constructor's parameter
            // order.
            MasterDataSnapshotTemplate(
                mode,
                shopId,
                distributionScope,
                tables,
                linkedAdPlan,
                advertisementShopTimeZone,
                goodsStatusVersion,
                tableStatusVersion,
                tableStatusSeeds
            ).also {
                // The shop must not have changed while the snapshot was read
                ShopDataScope.requireUnchanged(token)
            }
        }
}
