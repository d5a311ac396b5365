package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity

/**
 * Names the column that MasterDataRowSelector.ids are matched against.
 */
enum class MasterDataRowSelectorColumn {
    ID,
    USER_ID,
    GOODS_ID,
    PACKAGE_ID
}

/**
 * Column names per table, as a set with no column order. employee_user has no id column; user_id
 * is its key, matching the USER_ID selector.
 */
private val SCHEMA_BY_TABLE: Map<String, Set<String>> = mapOf(
    "goods_category" to setOf("id", "store_id", "parent_id", "name", "sort"),
    "goods_unit" to setOf("id", "store_id", "name", "goods_num", "precision", "sort"),
    "goods_label" to setOf("id", "store_id", "label_name", "sort"),
    "core_key_value" to setOf("id", "store_id", "shop_id", "config_type", "key", "value"),
    "goods_inventory" to setOf(
        "id",
        "shop_id",
        "goods_id",
        "quantity",
        "warning_enabled",
        "warning_stock",
        "updated_at"
    ),
    "ass_goods_specification" to setOf("id", "store_id", "goods_id", "new_spec_id", "new_price"),
    "ass_goods_label" to setOf("id", "store_id", "goods_id", "label_id"),
    "ass_goods_practice" to setOf("id", "store_id", "goods_id", "practice_id", "practice_price"),
    "goods_specification" to setOf("id", "store_id", "spec_name", "sort", "price"),
    "goods_practice" to setOf(
        "id",
        "store_id",
        "practice_cate_id",
        "practice_name",
        "price",
        "sort"
    ),
    "goods_info" to setOf(
        "id",
        "store_id",
        "cover",
        "category_id",
        "unit_id",
        "goods_name",
        "barcode",
        "sales_price",
        "member_price",
        "stock_quantity",
        "stock_threshold",
        "description",
        "allow_discount",
        "allow_coupon",
        "allow_print_label",
        "sort",
        "created_by",
        "created_time",
        "weighable"
    ),
    "goods_package" to setOf(
        "id",
        "store_id",
        "cover",
        "code",
        "name",
        "status",
        "price",
        "category_id",
        "description",
        "stock_strategy"
    ),
    "desk_model" to setOf("id", "store_id", "model_name", "model_capacity"),
    "desk_area" to setOf("id", "store_id", "desk_area"),
    "desk_info" to setOf("id", "store_id", "desk_model_id", "desk_area_id", "desk_name"),
    "pay_channel" to setOf(
        "id",
        "pay_channel_name",
        "pay_channel_logo",
        "pay_channel_link",
        "pay_channel_category",
        "pay_channel_sort"
    ),
    "shop_info" to setOf(
        "id",
        "store_code",
        "store_name",
        "store_logo",
        "store_type",
        "store_address",
        "widget_image"
    ),
    "shop_pay_channel" to setOf("id", "store_id", "pay_channel_id", "pay_channel_sort"),
    "ass_package_goods" to setOf("id", "store_id", "package_id", "goods_id", "goods_count"),
    "employee_user" to setOf(
        "user_id",
        "store_id",
        "dept_id",
        "code",
        "head_image",
        "gender",
        "user_name",
        "mobile"
    ),
    "mem_recharge_setting" to setOf(
        "id",
        "store_id",
        "payment_amount",
        "credit",
        "virtual_amount",
        "online",
        "remark"
    ),
    "shop_scan_config" to setOf(
        "id",
        "store_id",
        "scan_switch",
        "scan_length",
        "prefix",
        "use_prefix"
    ),
    "shop_stall" to setOf("id", "store_id", "stall_name"),
    "goods_ingredient_category" to setOf("id", "store_id", "parent_id", "name", "sort"),
    "goods_ingredient" to setOf(
        "id",
        "store_id",
        "ingredient_cate_id",
        "ingredient_name",
        "price"
    ),
    "ass_goods_ingredient" to setOf("id", "store_id", "goods_id", "ingredient_id"),
    "goods_practice_category" to setOf("id", "store_id", "practice_cate_name", "sort"),
    "goods_package_detail" to setOf("id", "store_id", "package_id", "goods_id"),
    "ass_goods_pkg_specification" to setOf("id", "store_id", "goods_id"),
    "ass_goods_pkg_practice" to setOf("id", "store_id", "goods_id", "practice_id"),
    "ass_goods_pkg_ingredient" to setOf("id", "store_id", "goods_id", "ingredient_id"),
    "shop_note" to setOf("id", "shop_id", "content", "type"),
    "shop_payee_bill" to setOf(
        "id",
        "store_id",
        "payee_bill_name",
        "payee_bill_image",
        "payee_bill_freeze"
    ),
    "shop_cash_denomination" to setOf("id", "store_id", "denomination"),
    "shop_tax_fee" to setOf("id", "store_id", "tax_fee"),
    "shop_service_fee" to setOf("id", "store_id", "service_fee", "min_per_capita_consumption"),
    "ad_plan" to setOf("id", "store_id", "plan_name", "delete_flag"),
    "ad_material" to setOf(
        "id",
        "store_id",
        "file_type",
        "type",
        "file_name",
        "url",
        "plan_id",
        "md5",
        "effect_start_time",
        "effect_end_time",
        "play_count",
        "upload_status"
    ),
    "shop_erase_config" to setOf("id", "store_id", "integer_digit"),
    "shop_additional_fee" to setOf("id", "payway"),
    "deleted_record" to setOf("id", "table_name", "scope_id", "record_id", "deleted_at")
)

data class MasterDataRowSelector(
    val column: MasterDataRowSelectorColumn,
    val ids: Set<Long>
) {
    init {
        // An empty id set throws IllegalArgumentException, so a selector always names at least one
        // row; a null selector means the whole table.
        require(ids.isNotEmpty()) { "分发 ids 不能为空" }
    }
}

data class MasterDataTableSnapshot(
    val tableName: String,
    val rows: List<Map<String, Any?>>,
    val selector: MasterDataRowSelector? = null,
    val tableVersion: String? = null,
    val versionUpdatedAt: String? = null
) {
    /**
     * Takes the first row that yields a store_id, or failing that a shop_id, through parseInstant;
     * null when rows is empty or no row yields either.
     */
    val shopId: Long?
        get() = rows.mapNotNull { (MasterDataTimestamp.parseInstant(it["store_id"])?.toEpochMilli()
            ?: MasterDataTimestamp.parseInstant(it["shop_id"])?.toEpochMilli()) }.firstOrNull()

    val storeId: Long?
        get() = rows.mapNotNull { MasterDataTimestamp.parseInstant(it["store_id"])?.toEpochMilli() }
            .firstOrNull()

    val deptId: Long?
        get() = rows.mapNotNull { MasterDataTimestamp.parseInstant(it["dept_id"])?.toEpochMilli() }
            .firstOrNull()
}

data class MasterDataShopConfigSnapshot(
    val fullSync: Boolean,
    val tasks: List<BackgroundConfigSyncTask> = emptyList()
)

/**
 * The default config snapshot is a full sync with no tasks.
 */
data class MasterDataShopSnapshot(
    val shopId: Long,
    val version: String? = null,
    val configSnapshot: MasterDataShopConfigSnapshot = MasterDataShopConfigSnapshot(fullSync = true),
    val tables: List<MasterDataTableSnapshot>
)

data class MasterDataSyncChecksum(
    val table: String,
    val count: Long,
    val maxUpdatedAt: String?
)

/**
 * Paging defaults to the first page of 100 rows.
 */
data class MasterDataSyncPageRequest(
    val shopId: Long,
    val storeId: Long,
    val lastSyncAt: String?,
    val offset: Int = 0,
    val limit: Int = 100
)

data class MasterDataSyncTableChanges(
    val name: String,
    val rows: List<Map<String, Any?>>
)

data class MasterDataSyncPageResponse(
    val shopId: Long,
    val storeId: Long,
    val syncVersion: String,
    val generatedAt: String?,
    val checksum: MasterDataSyncChecksum?,
    val changes: MasterDataSyncTableChanges,
    val hasMore: Boolean,
    val nextOffset: Int
)

/**
 * The server's flag is not the only signal. With a checksum count of 250 and nextOffset 200, more
 * pages remain even when hasMore is false.
 */
fun MasterDataSyncPageResponse.hasMoreChanges(): Boolean =
    hasMore || (checksum != null && nextOffset < checksum.count)

/**
 * With a checksum, the page is complete only if no more pages remain and this page holds exactly
 * checksum.count rows. For example, a count of 3 needs 3 rows here and nextOffset of at least 3.
 */
fun MasterDataSyncPageResponse.isComplete(): Boolean =
    if (checksum == null) {
        !hasMoreChanges()
    } else {
        !hasMoreChanges() && changes.rows.size.toLong() == checksum.count
    }

object MasterDataSyncCodec {

    fun buildTableSnapshot(
        coreRoomDatabase: CoreRoomDatabase,
        departmentId: Long,
        tableName: String,
        configTaskTypes: Set<String> = emptySet(),
        selector: MasterDataRowSelector? = null
    ): MasterDataTableSnapshot {
        // Only employee_user (USER_ID), ass_package_goods (GOODS_ID or PACKAGE_ID), the
        // ass_goods_* tables (GOODS_ID), goods_info and goods_package (ID) honour a selector.
        // Other tables read everything but still record the selector. Full reads are scoped by the
        // current shop, selector reads by departmentId.
        val rows: List<Map<String, Any?>> = when (tableName) {
            "employee_user" -> if (selector == null) {
                coreRoomDatabase.employeeUserDao().getAll(departmentId).map(EmployeeUserEntity::toRowMap)
            } else {
                requireColumn(selector, tableName, MasterDataRowSelectorColumn.USER_ID)
                // Ids are sorted so the DAO receives the same list for the same set.
                coreRoomDatabase.employeeUserDao().getByIds(departmentId, selector.ids.sorted()).map(EmployeeUserEntity::toRowMap)
            }
            "shop_info" -> coreRoomDatabase.shopInfoDao().getAll().map(ShopInfoEntity::toRowMap)
            "mem_recharge_setting" -> coreRoomDatabase.memRechargeSettingDao().getAll(departmentId).map(MemRechargeSettingEntity::toRowMap)
            "pay_channel" -> coreRoomDatabase.payChannelDao().getAll().map(PayChannelEntity::toRowMap)
            "ass_package_goods" -> if (selector == null) {
                coreRoomDatabase.assPackageGoodsDao().getAll(ShopDataScope.requireCurrentShopId()).map(AssPackageGoodsEntity::toRowMap)
            } else {
                when (selector.column) {
                    MasterDataRowSelectorColumn.GOODS_ID -> coreRoomDatabase.assPackageGoodsDao().getByGoodsIds(departmentId, selector.ids.sorted()).map(AssPackageGoodsEntity::toRowMap)
                    MasterDataRowSelectorColumn.PACKAGE_ID -> coreRoomDatabase.assPackageGoodsDao().getByPackageIds(departmentId, selector.ids.sorted()).map(AssPackageGoodsEntity::toRowMap)
                    // The when is exhaustive, so a new selector column will not compile until it
                    // is handled here.
                    MasterDataRowSelectorColumn.ID -> throw IllegalStateException("ass_package_goods 不支持按关系主键分发")
                    MasterDataRowSelectorColumn.USER_ID -> throw IllegalStateException("ass_package_goods 不支持按员工主键分发")
                }
            }
            "shop_service_fee" -> coreRoomDatabase.shopServiceFeeDao().getAll(ShopDataScope.requireCurrentShopId()).map(ShopServiceFeeEntity::toRowMap)
            "shop_note" -> coreRoomDatabase.shopNoteDao().getAll(departmentId).map(ShopNoteEntity::toRowMap)
            "goods_specification" -> coreRoomDatabase.goodsSpecificationDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsSpecificationEntity::toRowMap)
            "goods_category" -> coreRoomDatabase.goodsCategoryDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsCategoryEntity::toRowMap)
            "goods_inventory" -> coreRoomDatabase.goodsInventoryDao().getAll(departmentId).map { row ->
                MasterDataInventoryMergePolicy.snapshotForTransfer(row).toRowMap()
            }
            "ass_goods_practice" -> if (selector == null) {
                coreRoomDatabase.assGoodsPracticeDao().getAll(ShopDataScope.requireCurrentShopId()).map(AssGoodsPracticeEntity::toRowMap)
            } else {
                requireColumn(selector, tableName, MasterDataRowSelectorColumn.GOODS_ID)
                coreRoomDatabase.assGoodsPracticeDao().getByGoodsIds(departmentId, selector.ids.sorted()).map(AssGoodsPracticeEntity::toRowMap)
            }
            "ass_goods_label" -> if (selector == null) {
                coreRoomDatabase.assGoodsLabelDao().getAll(ShopDataScope.requireCurrentShopId()).map(AssGoodsLabelEntity::toRowMap)
            } else {
                requireColumn(selector, tableName, MasterDataRowSelectorColumn.GOODS_ID)
                coreRoomDatabase.assGoodsLabelDao().getByGoodsIds(departmentId, selector.ids.sorted()).map(AssGoodsLabelEntity::toRowMap)
            }
            "ass_goods_specification" -> if (selector == null) {
                coreRoomDatabase.assGoodsSpecificationDao().getAll(ShopDataScope.requireCurrentShopId()).map(AssGoodsSpecificationEntity::toRowMap)
            } else {
                requireColumn(selector, tableName, MasterDataRowSelectorColumn.GOODS_ID)
                coreRoomDatabase.assGoodsSpecificationDao().getByGoodsIds(departmentId, selector.ids.sorted()).map(AssGoodsSpecificationEntity::toRowMap)
            }
            "ad_plan" -> coreRoomDatabase.adPlanDao().getAll(ShopDataScope.requireCurrentShopId()).map(AdPlanEntity::toRowMap)
            "goods_ingredient_category" -> coreRoomDatabase.goodsIngredientCategoryDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsIngredientCategoryEntity::toRowMap)
            "goods_practice_category" -> coreRoomDatabase.goodsPracticeCategoryDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsPracticeCategoryEntity::toRowMap)
            "shop_stall" -> coreRoomDatabase.shopStallDao().getAll(ShopDataScope.requireCurrentShopId()).map(ShopStallEntity::toRowMap)
            "ass_goods_ingredient" -> if (selector == null) {
                coreRoomDatabase.assGoodsIngredientDao().getAll(ShopDataScope.requireCurrentShopId()).map(AssGoodsIngredientEntity::toRowMap)
            } else {
                requireColumn(selector, tableName, MasterDataRowSelectorColumn.GOODS_ID)
                coreRoomDatabase.assGoodsIngredientDao().getByGoodsIds(departmentId, selector.ids.sorted()).map(AssGoodsIngredientEntity::toRowMap)
            }
            "shop_payee_bill" -> coreRoomDatabase.shopPayeeBillDao().getAll(ShopDataScope.requireCurrentShopId()).map(ShopPayeeBillEntity::toRowMap)
            "shop_cash_denomination" -> coreRoomDatabase.shopCashDenominationDao().getAll(ShopDataScope.requireCurrentShopId()).map(ShopCashDenominationEntity::toRowMap)
            "shop_tax_fee" -> coreRoomDatabase.shopTaxFeeDao().getAll(ShopDataScope.requireCurrentShopId()).map(ShopTaxFeeEntity::toRowMap)
            "ad_material" -> coreRoomDatabase.adMaterialDao().getAll(ShopDataScope.requireCurrentShopId()).map(AdMaterialEntity::toRowMap)
            "shop_erase_config" -> coreRoomDatabase.shopEraseConfigDao().getAll(ShopDataScope.requireCurrentShopId()).map(ShopEraseConfigEntity::toRowMap)
            "shop_additional_fee" -> coreRoomDatabase.shopAdditionalFeeDao().getAll().map(ShopAdditionalFeeEntity::toRowMap)
            "goods_info" -> if (selector == null) {
                coreRoomDatabase.goodsInfoDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsInfoEntity::toRowMap)
            } else {
                requireColumn(selector, tableName, MasterDataRowSelectorColumn.ID)
                coreRoomDatabase.goodsInfoDao().getByIds(departmentId, selector.ids.sorted()).map(GoodsInfoEntity::toRowMap)
            }
            "goods_unit" -> coreRoomDatabase.goodsUnitDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsUnitEntity::toRowMap)
            "goods_label" -> coreRoomDatabase.goodsLabelDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsLabelEntity::toRowMap)
            "core_key_value" -> {
                val dao = coreRoomDatabase.coreKeyValueDao()
                val shopId = ShopDataScope.requireCurrentShopId()
                // This check runs after requireCurrentShopId, so a missing shop scope fails first.
                // An empty task set throws IllegalArgumentException here, while an unknown table
                // throws IllegalStateException.
                if (configTaskTypes.isEmpty()) {
                    throw IllegalArgumentException("core_key_value 快照缺少明确的后台任务作用域")
                }
                val keys = BackgroundTaskKeyRegistry.keys(shopId, configTaskTypes)
                // When the registry yields no keys, the result is empty rows with no DAO query.
                if (keys.isEmpty()) {
                    emptyList()
                } else {
                    // Rows follow the order of the requested keys; missing keys are skipped.
                    val rowsByKey = dao.getByKeys(keys).associateBy(CoreKeyValueEntity::key)
                    // associateBy keeps the last entity per key. A key listed twice in keys emits
                    // its row twice.
                    keys.mapNotNull(rowsByKey::get).map(CoreKeyValueEntity::toRowMap)
                }
            }
            "goods_practice" -> coreRoomDatabase.goodsPracticeDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsPracticeEntity::toRowMap)
            "goods_package" -> if (selector == null) {
                coreRoomDatabase.goodsPackageDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsPackageEntity::toRowMap)
            } else {
                requireColumn(selector, tableName, MasterDataRowSelectorColumn.ID)
                coreRoomDatabase.goodsPackageDao().getByIds(departmentId, selector.ids.sorted()).map(GoodsPackageEntity::toRowMap)
            }
            "desk_model" -> coreRoomDatabase.deskModelDao().getAll(ShopDataScope.requireCurrentShopId()).map(DeskModelEntity::toRowMap)
            "desk_area" -> coreRoomDatabase.deskAreaDao().getAll(ShopDataScope.requireCurrentShopId()).map(DeskAreaEntity::toRowMap)
            "desk_info" -> coreRoomDatabase.deskInfoDao().getAll(ShopDataScope.requireCurrentShopId()).map(DeskInfoEntity::toRowMap)
            "shop_scan_config" -> coreRoomDatabase.shopScanConfigDao().getAll(ShopDataScope.requireCurrentShopId()).map(ShopScanConfigEntity::toRowMap)
            "shop_pay_channel" -> coreRoomDatabase.shopPayChannelDao().getAll().map(ShopPayChannelEntity::toRowMap)
            "goods_ingredient" -> coreRoomDatabase.goodsIngredientDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsIngredientEntity::toRowMap)
            else -> throw IllegalStateException("不支持的主数据表: $tableName")
        }
        // tableVersion and versionUpdatedAt stay null here.
        return MasterDataTableSnapshot(
            tableName = tableName,
            rows = rows,
            selector = selector
        )
    }

}

fun buildMasterDataShopSnapshot(
    coreRoomDatabase: CoreRoomDatabase,
    shopId: Long,
    mode: MasterDataSnapshotMode
): MasterDataShopSnapshot {
    val version = MasterDataSyncRuntime.loadCurrentTableVersion(coreRoomDatabase, shopId)
    return buildMasterDataShopSnapshotWithVersion(coreRoomDatabase, shopId, version, mode)
}

fun buildMasterDataShopSnapshotWithVersion(
    coreRoomDatabase: CoreRoomDatabase,
    shopId: Long,
    version: String,
    mode: MasterDataSnapshotMode
): MasterDataShopSnapshot {
    // The config snapshot is built first because its tasks scope the core_key_value rows in the
    // table snapshots.
    val configSnapshot = buildConfigSnapshot(coreRoomDatabase, shopId, mode)
    return MasterDataShopSnapshot(
        shopId = shopId,
        version = version,
        configSnapshot = configSnapshot,
        tables = buildMasterDataTableSnapshots(coreRoomDatabase, shopId, configSnapshot.tasks)
    )
}

/**
 * Each table contributes at most one id, from its first matching row. Duplicates are removed, and
 * the order follows the tables.
 */
fun MasterDataShopSnapshot.storeIds(): List<Long> =
    tables.mapNotNull(MasterDataTableSnapshot::storeId).distinct()

fun MasterDataShopSnapshot.deptIds(): List<Long> =
    tables.mapNotNull(MasterDataTableSnapshot::deptId).distinct()

fun buildMasterDataShopSnapshotForStores(
    coreRoomDatabase: CoreRoomDatabase,
    shopId: Long,
    storeIds: Collection<Long>,
    mode: MasterDataSnapshotMode
): MasterDataShopSnapshot?{


    // Non-positive ids are dropped, duplicates removed, and the rest sorted. For example, [0, 5,
    // 3, 5, -1] becomes [3, 5].
    val explicitStoreIds = storeIds
        .mapNotNull { it.takeIf { value -> value > 0L } }
        .distinct()
        .sorted()

    // With no usable store id, this falls back to the unfiltered shop snapshot, which carries a
    // version and is never null.
    if (explicitStoreIds.isEmpty()) {
        return buildMasterDataShopSnapshot(coreRoomDatabase, shopId, mode)
    }

    // Tables are always built with every task type, whatever the mode. deleted_record passes
    // through unfiltered. Every other table keeps only rows whose store id is in the list, and
    // tables that end up empty or fail hasCarrierChildRows are removed.
    val filteredTables = buildMasterDataTableSnapshots(coreRoomDatabase, shopId, MasterDataSyncTaskType.ALL).map { snapshot ->
        if (snapshot.tableName == "deleted_record") {
            snapshot
        } else {
            val matchingRows = snapshot.rows.filter { explicitStoreIds.containsLong(it.storeIdOf()) }
            snapshot.copy(rows = matchingRows)
        }
    }.filter(MasterDataTableSnapshot::hasCarrierChildRows)

    var task = emptyList<BackgroundConfigSyncTask>()
    // Config tasks are included only when the mode calls for them, and only for the explicit
    // stores.
    if (shouldSyncConfig(mode)) {
        task = BackgroundTaskKeyRegistry.syncTasksForShop(shopId).filter { it.storeId in explicitStoreIds }
    }

    // Null is returned only in CHANGES_ONLY mode with nothing to send; other modes return a
    // snapshot even when it is empty.
    if (filteredTables.isEmpty() && task.isEmpty() && mode == MasterDataSnapshotMode.CHANGES_ONLY) {
        return null
    }

    // No version is set here. In FULL mode every manifest table appears in manifest order. A table
    // that is absent, or that appears more than once (singleOrNull gives null), is replaced by an
    // empty placeholder.
    return MasterDataShopSnapshot(
        shopId = shopId,
        configSnapshot = MasterDataShopConfigSnapshot(
            fullSync = mode == MasterDataSnapshotMode.FULL,
            tasks = task
        ),
        tables = if (mode == MasterDataSnapshotMode.FULL) MasterDataManifest.tables.map { tableName ->
            filteredTables.singleOrNull { it.tableName == tableName } ?: MasterDataTableSnapshot(
                tableName = tableName,
                rows = emptyList()
            )
        } else {
            filteredTables
        }
    )
}

/**
 * A table with no rows is dropped. For the association tables, one row whose goods_id (or
 * package_id) parses to 0 drops the whole table, not just that row. A value that does not parse
 * counts as null, not 0, so it does not trigger the drop.
 */
fun MasterDataTableSnapshot.hasCarrierChildRows(): Boolean {
    if (rows.isEmpty()) return false
    return when (tableName) {
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_goods_label" -> rows.none { MasterDataTimestamp.parseInstant(it["goods_id"])?.toEpochMilli() == 0L }

        "ass_package_goods" -> rows.none { row ->
            MasterDataTimestamp.parseInstant(row["package_id"])?.toEpochMilli() == 0L ||
                MasterDataTimestamp.parseInstant(row["goods_id"])?.toEpochMilli() == 0L
        }

        else -> true
    }
}




/**
 * store_id wins over shop_id. A row with neither yields 0, and 0 never matches, because
 * explicitStoreIds holds only values above 0.
 */
private fun Map<String, Any?>.storeIdOf(): Long =
    MasterDataTimestamp.parseInstant(this["store_id"])?.toEpochMilli()
        ?: MasterDataTimestamp.parseInstant(this["shop_id"])?.toEpochMilli()
        ?: 0L

/**
 * Linear scan; the id list is short and already deduplicated.
 */
private fun List<Long>.containsLong(value: Long): Boolean = any { it == value }

data class MasterDataTableVersionInfo(
    val tableName: String,
    val rowCount: Long = 0,
    val maxUpdatedAt: String? = null,
    val maxChangeToken: String? = null,
    val deleteCount: Long = 0,
    val versionBasisAt: String = "",
    val recordVersion: String = ""
) {
    /**
     * versionBasisAt and recordVersion are ignored; only counts, the update time and the change
     * token decide emptiness.
     */
    fun isEmpty(): Boolean = rowCount <= 0 && maxUpdatedAt.isNullOrBlank() && maxChangeToken.isNullOrBlank() && deleteCount <= 0
}

data class TableSyncPageRequest(
    val shopId: Long,
    val tableName: String,
    val afterSignature: String?,
    val pageSize: Int,
    val createdAtExpected: String = "",
    val updatedAtExpected: String = "",
    val upstreamPageNo: Int = 0,
    val upstreamPageSize: Int = 0
)

data class TablePageRowRef(
    val signature: String,
    val id: String = ""
)

data class TableSyncPageResponse(
    val rows: List<Map<String, Any?>>,
    val hasMore: Boolean,
    val nextAfterSignature: String? = null,
    val deletedIds: List<String> = emptyList(),
    val expectedRowCount: Long = 0,
    val expectedChecksum: String = "",
    val totalPages: Int = 0,
    val pageRows: List<TablePageRowRef> = emptyList()
)

/**
 * The fixed field order makes the string comparable. A row count of 3 with nothing else set gives
 * "rowCount=3|maxUpdatedAt=|maxChangeToken=|deleteCount=0|versionBasisAt=|recordVersion=".
 * Reordering the fields changes every signature.
 */
fun MasterDataTableVersionInfo.versionSignature(): String =
    listOf(
        "rowCount=$rowCount",
        "maxUpdatedAt=${maxUpdatedAt.orEmpty()}",
        "maxChangeToken=${maxChangeToken.orEmpty()}",
        "deleteCount=$deleteCount",
        "versionBasisAt=$versionBasisAt",
        "recordVersion=$recordVersion"
    ).joinToString("|")

/**
 * A limit of 0 or below becomes 1 for both page sizes. The created and updated expectations stay
 * empty.
 */
fun MasterDataSyncPageRequest.asTableSyncPageRequest(
    tableName: String,
    afterSignature: String?,
    upstreamPageNo: Int
): TableSyncPageRequest =
    TableSyncPageRequest(
        shopId = shopId,
        tableName = tableName,
        afterSignature = afterSignature,
        pageSize = maxOf(limit, 1),
        upstreamPageNo = upstreamPageNo,
        upstreamPageSize = maxOf(limit, 1)
    )

/**
 * Reads only the first row. The result is null when the table is missing, listed more than once,
 * or has no rows.
 */
fun MasterDataShopSnapshot.versionInfoOf(tableName: String): MasterDataTableVersionInfo? =
    tables.singleOrNull { it.tableName == tableName }?.rows?.firstOrNull()?.toVersionInfo(tableName)

/**
 * A row counts as data if any of these id columns is non-null; deleted_record never counts.
 */
private fun MasterDataTableSnapshot.hasDataRows(): Boolean =
    tableName != "deleted_record" && rows.any { row ->
        row["id"] != null || row["goods_id"] != null || row["practice_cate_id"] != null || row["plan_id"] != null
    }

/**
 * Requested tables without data rows are still dropped. The config snapshot survives only when
 * core_key_value is requested; otherwise it becomes an empty, non-full config.
 */
fun MasterDataShopSnapshot.filteredForTables(tableNames: Collection<String>): MasterDataShopSnapshot {
    val tableNameSet = tableNames.toSet()
    return copy(
        tables = tables.filter(MasterDataTableSnapshot::hasDataRows).filter { it.tableName in tableNameSet },
        configSnapshot = if (MasterDataTableName.CORE_KEY_VALUE in tableNameSet) {
            configSnapshot
        } else {
            MasterDataShopConfigSnapshot(fullSync = false)
        }
    )
}

/**
 * Goes through filteredForTables, so it also drops row-less tables, and it drops the config when
 * core_key_value is excluded.
 */
fun MasterDataShopSnapshot.withoutTables(tableNames: Collection<String>): MasterDataShopSnapshot {
    val tableNameSet = tableNames.toSet()
    return filteredForTables(MasterDataTableName.ALL.filterNot { it in tableNameSet })
}

/**
 * Each field accepts either the camelCase or the snake_case key. Missing strings become "" for
 * versionBasisAt and recordVersion.
 */
private fun Map<String, Any?>.toVersionInfo(tableName: String): MasterDataTableVersionInfo =
    MasterDataTableVersionInfo(
        tableName = tableName,
        rowCount = asMasterDataLong("rowCount", "row_count"),
        maxUpdatedAt = asMasterDataNullableString("maxUpdatedAt", "max_updated_at"),
        maxChangeToken = asMasterDataNullableString("maxChangeToken", "max_change_token"),
        deleteCount = asMasterDataLong("deleteCount", "delete_count"),
        versionBasisAt = asMasterDataNullableString("versionBasisAt", "version_basis_at").orEmpty(),
        recordVersion = asMasterDataNullableString("recordVersion", "record_version").orEmpty()
    )
