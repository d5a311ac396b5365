/*
 * Moves shop master data between devices as JSON. The sender reads local tables into row maps,
 * keeps only the current shop's rows, empties or trims the advertisement tables for the target,
 * and wraps everything with leader identity in an envelope that encode serializes. On the
 * receiving side, decode keeps unreadable tables and desk status as raw text instead of failing.
 * commitToDatabase then checks task type, table set, shop and fence before it writes inventory
 * rows and then each domain in its own transaction. Import failures are gathered and thrown only
 * when the returned action runs.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.sync.masterdata.practiceCategory
import com.selvero.xyxpos.sync.masterdata.unit
import com.selvero.xyxpos.sync.masterdata.ingredientCategory
import com.selvero.xyxpos.sync.masterdata.specification
import com.selvero.xyxpos.sync.masterdata.category
import com.selvero.xyxpos.sync.masterdata.domain
import com.selvero.xyxpos.sync.order.applyIndependentRows
import com.selvero.xyxpos.sync.masterdata.ingredientRelation
import com.selvero.xyxpos.sync.masterdata.practiceRelation
import com.selvero.xyxpos.sync.masterdata.ingredient
import com.selvero.xyxpos.sync.masterdata.goodsPackage
import com.selvero.xyxpos.sync.masterdata.practice
import com.selvero.xyxpos.sync.masterdata.packageRelation
import com.selvero.xyxpos.sync.masterdata.labelRelation
import com.selvero.xyxpos.sync.masterdata.goods
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationApplyResult
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.CursorUtil
import com.selvero.xyxpos.core.util.DeskInfoUtil
import androidx.room.RoomDatabase
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao_Impl
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.sync.core.Preconditions
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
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
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import java.util.concurrent.CancellationException
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.log.RxJavaPlugins
import java.math.BigDecimal
import java.math.BigInteger
import java.util.TreeMap
import com.selvero.xyxpos.sync.order.syncLongValue
import com.selvero.xyxpos.sync.order.syncArray
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeChargeType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.staff.UserState
import java.util.LinkedHashMap
import com.selvero.xyxpos.sync.order.syncObject
import com.selvero.xyxpos.core.data.common.LogicalDeleteFlag
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopCurrencyFormat
import com.selvero.xyxpos.core.data.shop.ShopCurrencyType


/**
 * Row selector columns, parsed from JSON by enum name (for example GOODS_ID) in
 * parseTableSnapshot; databaseColumnName is the SQL column that clearSnapshotTable deletes by and
 * readLocalGoodsCatalog filters by.
 */
enum class MasterDataRowSelectorColumn(val databaseColumnName: String) {
    ID("id"),
    USER_ID("user_id"),
    GOODS_ID("goods_id"),
    PACKAGE_ID("package_id")
}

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


// Converts raw row maps into shop entities, checks row selectors and builds the master-data sync envelope.

internal object MasterDataSyncCodec {
    // Log tag shared with the failure loggers in this package and with applyTable's warning for
    // unknown tables.
    internal const val TAG = "MasterDataSyncCodec"

    data class ImportedAdvertisementSnapshot(
        val plans: ArrayList<*>,
        val materials: ArrayList<*>
    )

    // The order here matters. buildSelectedTables and readLocalGoodsCatalog emit tables in this
    // order, and commitToDatabase imports in it whenever the sender's order differs. decode,
    // clearSnapshotTable and buildSelectedTables reject any table name not listed here.
    @JvmField
    val FULL_TABLE_NAMES = listOf(
        "core_key_value",
        "employee_user",
        "desk_area",
        "desk_model",
        "desk_info",
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_info",
        "goods_package",
        "goods_inventory",
        "goods_specification",
        "goods_practice_category",
        "goods_practice",
        "goods_ingredient_category",
        "goods_ingredient",
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_label",
        "shop_info",
        "shop_note",
        "shop_payee_bill",
        "shop_stall",
        "pay_channel",
        "shop_pay_channel",
        "mem_recharge_setting",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
        "ad_plan",
        "ad_material"
    )
    // Exact table set of an ADVERTISEMENT_ONLY envelope; also the tables that buildEnvelope
    // empties or trims per target and that validateTarget checks on import.
    @JvmField
    val ADVERTISEMENT_TABLE_NAMES = listOf(
        "ad_plan",
        "ad_material"
    )
    // Exact table set required of SETTLEMENT_CONFIG_ONLY envelopes in commitToDatabase, compared
    // as a set.
    @JvmField
    val SETTLEMENT_CONFIG_TABLE_NAMES = MasterDataSettlementImpactPolicy.settlementTableNames

    // Tables whose row maps carry the shop in deptId (dept_id is passed as a further name).
    // filterShopRows and validateIncoming match rows by it, and clearSnapshotTable deletes by the
    // matching shop column. core_key_value, employee_user, shop_info and pay_channel are not
    // listed: employee_user and shop_info are scoped by their own keys, and the other two are kept
    // whole.
    @JvmField
    val TABLES_WITH_SHOP_ID = setOf(
        "desk_area",
        "desk_model",
        "desk_info",
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_info",
        "goods_package",
        "goods_inventory",
        "goods_specification",
        "goods_practice_category",
        "goods_practice",
        "goods_ingredient_category",
        "goods_ingredient",
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_label",
        "shop_payee_bill",
        "shop_note",
        "shop_stall",
        "shop_pay_channel",
        "mem_recharge_setting",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
        "ad_plan",
        "ad_material"
    )

    // Each entry is also in TABLES_WITH_SHOP_ID. For these tables the database column is spelled
    // deptId; for the rest of that set it is dept_id. clearSnapshotTable builds its DELETE from
    // this split.
    @JvmField
    val TABLES_WITH_CAMEL_CASE_SHOP_ID = setOf(
        "desk_area",
        "desk_model",
        "desk_info",
        "shop_payee_bill",
        "shop_stall",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
        "ad_plan",
        "ad_material"
    )
    // Lists, per table, the selector columns a partial snapshot may use. A table missing here
    // allows none, because lookups fall back to an empty set. ass_package_goods is the only table
    // with two choices.
    @JvmField
    val SUPPORTED_ROW_SELECTORS = mapOf(
        "employee_user" to setOf(MasterDataRowSelectorColumn.USER_ID),
        "goods_info" to setOf(MasterDataRowSelectorColumn.ID),
        "goods_package" to setOf(MasterDataRowSelectorColumn.ID),
        "ass_goods_specification" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_goods_practice" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_goods_ingredient" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_package_goods" to setOf(
            MasterDataRowSelectorColumn.GOODS_ID,
            MasterDataRowSelectorColumn.PACKAGE_ID
        ),
        "ass_goods_label" to setOf(MasterDataRowSelectorColumn.GOODS_ID)
    )

    // Applies the desk runtime that an envelope carries once its desk_info table has been
    // imported. Each desk's useStatus becomes a forced status and each open-desk record becomes a
    // mutation; both are checked against this shop and the envelope's leader identity. Returns
    // null when there is nothing to apply.
    @JvmStatic
    fun applyDeskRuntime(
        database: CoreRoomDatabase,
        envelope: MasterDataSyncEnvelope,
        desksSnapshot: MasterDataTableSnapshot,
        token: ShopDataScopeToken,
        ensureActive: () -> Unit
    ): DeskStatusMutationApplyResult? {
        // Desk status JSON that decode could not read is refused here rather than applied in part.
        if (envelope.unreadableDeskStatusJson != null) {
            throw IllegalArgumentException("主数据桌态正文无法解码")
        }
        // Desks are rebuilt from the snapshot rows instead of read from the database, so records
        // are checked against the desks this import has just written.
        val desks = desksSnapshot.rows.map { row -> toDeskInfoEntity(row) }
        // Only desks with a non-null useStatus force a status: rows with useStatus s on desk 3 and
        // none on desk 4 give [(3, s)].
        val runtimeStatus = desks.mapNotNull { desk ->
            desk.useStatus?.let { desk.id to it }
        }
        // An element that is not a DeskRecordEntity fails this cast with ClassCastException, which
        // commitToDatabase catches and records as a desk import failure.
        val records = envelope.deskStatusRecords.map { it as DeskRecordEntity }
        // With no forced status, no record and no version there is no desk change, and
        // commitToDatabase treats the null result as nothing applied.
        if (runtimeStatus.isEmpty() && records.isEmpty() && envelope.deskStatusVersion == null) {
            return null
        }
        // Once any status or record is present, a version is mandatory. Its authority must equal
        // the one built from the token's shop and the envelope's leader serial, epoch and lease
        // id.
        val authority = envelope.deskStatusVersion
            ?: throw IllegalArgumentException("DESK_SNAPSHOT_VERSION_MISSING")
        require(
            authority.authority == TableStatusSnapshotAuthority(
                shopId = token.shopId,
                epoch = envelope.leaderEpoch,
                leaderSn = envelope.leaderSn,
                leaseId = envelope.leaderLeaseId
            )
        ) { "主数据桌态主机任期不匹配" }
        // Every open-desk record must belong to this shop, point at a desk in the snapshot,
        // carry a positive id, and ids must be unique.
        require(
            records.all {
                // A null record id counts as 0 and fails the positive test. Duplicates are caught
                // by the distinct count: ids [5, 5] give 1 distinct value against 2 records.
                it.deptId == token.shopId &&
                    desks.any { desk -> desk.id == it.deskId } &&
                    (it.id ?: 0L) > 0L
            } &&
                records.map { it.id }.distinct().size == records.size
        ) {
            "主数据桌态开桌记录归属不匹配或重复"
        }
        // Records become mutations with empty extra maps, and the forced map turns each raw
        // useStatus into a DeskStatusEnum through fromValue. The token goes in as expectedScope
        // and the checked version as version; onBatchApplied does nothing.
        return DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
            database = database,
            mutations = records.map { DeskInfoUtil.RemoteDeskStatusMutation(it, emptyMap()) },
            forcedStatuses = runtimeStatus.associate { (deskId, value) ->
                deskId to DeskStatusEnum.fromValue(value)
            },
            expectedScope = token,
            onBatchApplied = {},
            ensureActive = ensureActive,
            version = authority
        )
    }


    // Picks the DAO for the snapshot's table, turns each raw row into an entity
    // and writes the batch; unknown tables are only logged.
    @JvmStatic
    fun applyTable(database: CoreRoomDatabase, snapshot: MasterDataTableSnapshot) {
        // Branches without their own block call the DAO's insertAll on the mapped rows, except
        // core_key_value, which uses insertOrReplaceAll. The goods and relation builders receive
        // ShopDataScope's current shop id for each row, and ass_goods_specification and
        // core_key_value rows go through XLog.decode. This method only writes; it deletes nothing
        // first.
        when (snapshot.tableName) {
            "shop_info" -> database.shopInfoDao().insertAll(snapshot.rows.map { toShopInfoEntity(it) })
            "pay_channel" -> {
                // This branch and the employee_user and desk branches cast the DAO to its
                // implementation class and call its insertion adapter inside an explicit
                // transaction. setTransactionSuccessful before endTransaction commits the batch.
                // An insert that throws skips that call, so endTransaction in finally rolls the
                // whole list back.
                val dao = database.payChannelDao()
                val list = snapshot.rows.map { toPayChannelEntity(it) }
                val impl = dao as PayChannelDao_Impl
                val db: RoomDatabase = impl.__db
                // Room's check that this blocking write is not made from inside a suspending
                // transaction.
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                try {
                    impl.__insertionAdapterOfPayChannelEntity.insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            "shop_pay_channel" -> {
                val dao = database.shopPayChannelDao()
                val list = snapshot.rows.map { toShopPayChannelEntity(it) }
                val impl = dao as ShopPayChannelDao_Impl
                val db: RoomDatabase = impl.__db
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                try {
                    impl.__insertionAdapterOfShopPayChannelEntity.insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            "shop_payee_bill" -> database.shopPayeeBillDao().insertAll(snapshot.rows.map { toShopPayeeBillEntity(it) })
            "shop_scan_config" -> database.shopScanConfigDao().insertAll(snapshot.rows.map { toShopScanConfigEntity(it) })
            "employee_user" -> {
                val dao = database.employeeUserDao()
                val list = snapshot.rows.map { toEmployeeUserEntity(it) }
                val impl = dao as EmployeeUserDao_Impl
                val db: RoomDatabase = impl.__db
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                try {
                    impl.__insertionAdapterOfEmployeeUserEntity.insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // Reached only when the insert transaction ended without throwing. It uses the
                // shop current at that moment, not a captured token.
                EmployeeInfoManager.markSnapshotCommitted(database, ShopDataScope.requireCurrentShopId())
            }
            "shop_stall" -> database.shopStallDao().insertAll(snapshot.rows.map { toShopStallEntity(it) })
            "shop_service_fee" -> database.shopServiceFeeDao().insertAll(snapshot.rows.map { toShopServiceFeeEntity(it) })
            "shop_tax_fee" -> database.shopTaxFeeDao().insertAll(snapshot.rows.map { toShopTaxFeeEntity(it) })
            "shop_additional_fee" -> database.shopAdditionalFeeDao().insertAll(snapshot.rows.map { toShopAdditionalFeeEntity(it) })
            "desk_model" -> {
                val dao = database.deskModelDao()
                val list = snapshot.rows.map { toDeskModelEntity(it) }
                val impl = dao as DeskModelDao_Impl
                val db: RoomDatabase = impl.__db
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                try {
                    impl.__insertionAdapterOfDeskModelEntity.insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            "desk_area" -> {
                val dao = database.deskAreaDao()
                val list = snapshot.rows.map { toDeskAreaEntity(it) }
                val impl = dao as DeskAreaDao_Impl
                val db: RoomDatabase = impl.__db
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                try {
                    impl.__insertionAdapterOfDeskAreaEntity.insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            "desk_info" -> {
                val dao = database.deskInfoDao()
                val list = snapshot.rows.map { toDeskInfoEntity(it) }
                val impl = dao as DeskInfoDao_Impl
                val db: RoomDatabase = impl.__db
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                try {
                    impl.__insertionAdapterOfDeskInfoEntity.insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            "shop_note" -> database.shopNoteDao().insertAll(snapshot.rows.map { decodeShopNoteRow(it) })
            "ad_material" -> database.adMaterialDao().insertAll(snapshot.rows.map { it.toAdMaterialEntity() })
            "ad_plan" -> database.adPlanDao().insertAll(snapshot.rows.map { it.toAdPlanEntity() })
            "mem_recharge_setting" -> database.memRechargeSettingDao()
                .insertAll(snapshot.rows.map { toMemRechargeSettingEntity(it) })
            "shop_cash_denomination" -> database.shopCashDenominationDao()
                .insertAll(snapshot.rows.map { toShopCashDenominationEntity(it) })
            "shop_erase_config" -> database.shopEraseConfigDao()
                .insertAll(snapshot.rows.map { toShopEraseConfigEntity(it) })
            "goods_category" -> database.goodsCategoryDao().insertAll(snapshot.rows.map { map ->
                category(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_unit" -> database.goodsUnitDao().insertAll(snapshot.rows.map { map ->
                unit(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_label" -> database.goodsLabelDao().insertAll(snapshot.rows.map { map ->
                label(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_specification" -> database.goodsSpecificationDao().insertAll(snapshot.rows.map { map ->
                specification(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_practice_category" -> database.goodsPracticeCategoryDao()
                .insertAll(snapshot.rows.map { map ->
                    practiceCategory(map, ShopDataScope.requireCurrentShopId())
                })
            "goods_practice" -> database.goodsPracticeDao().insertAll(snapshot.rows.map { map ->
                practice(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_ingredient_category" -> database.goodsIngredientCategoryDao()
                .insertAll(snapshot.rows.map { map ->
                    ingredientCategory(map, ShopDataScope.requireCurrentShopId())
                })
            "goods_ingredient" -> database.goodsIngredientDao().insertAll(snapshot.rows.map { map ->
                ingredient(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_info" -> database.goodsInfoDao().insertAll(snapshot.rows.map { map ->
                goods(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_package" -> database.goodsPackageDao().insertAll(snapshot.rows.map { map ->
                goodsPackage(map, ShopDataScope.requireCurrentShopId())
            })
            "ass_goods_label" -> database.assGoodsLabelDao().insertAll(snapshot.rows.map { map ->
                labelRelation(map, ShopDataScope.requireCurrentShopId())
            })
            "ass_goods_specification" -> database.assGoodsSpecificationDao()
                .insertAll(snapshot.rows.map { map ->
                    XLog.decode(map, ShopDataScope.requireCurrentShopId())
                })
            "ass_goods_practice" -> database.assGoodsPracticeDao().insertAll(snapshot.rows.map { map ->
                practiceRelation(map, ShopDataScope.requireCurrentShopId())
            })
            "ass_goods_ingredient" -> database.assGoodsIngredientDao().insertAll(snapshot.rows.map { map ->
                ingredientRelation(map, ShopDataScope.requireCurrentShopId())
            })
            "ass_package_goods" -> database.assPackageGoodsDao().insertAll(snapshot.rows.map { map ->
                packageRelation(map, ShopDataScope.requireCurrentShopId())
            })
            "core_key_value" -> database.coreKeyValueDao().insertOrReplaceAll(
                snapshot.rows.map { row ->
                    XLog.decode(row)
                }
            )
            else -> CoreLogger.w(TAG, "skip unknown master data table=${snapshot.tableName}")
        }
    }

    /**
     * 构建主数据快照模板。
     *
     * 在数据库事务内读取本地表，并使用构建开始时捕获的店铺令牌及其店铺 ID。
     */
    fun buildSnapshotTemplate(
        database: CoreRoomDatabase,
        mode: MasterDataSyncMode,
        tableScope: MasterDataDistributionScope,
    ): MasterDataSnapshotTemplate {
        val shopToken: ShopDataScopeToken = ShopDataScope.captureToken()
        val shopId = shopToken.shopId
        // runInTransaction returns whatever the callable builds, and the cast makes any other
        // result type fail here with ClassCastException.
        return database.runInTransaction(
            MasterDataSnapshotCallable(
                token = shopToken,
                mode = mode,
                distributionScope = tableScope,
                database = database,
                shopId = shopId,
            ),
        ) as MasterDataSnapshotTemplate
    }

    // Renamed for the JVM because its erased signature, a Map and a String array, equals that of
    // the booleanValue function below. The value found under the given names is re-keyed to the
    // first name before Preconditions parses it.
    @JvmName("booleanValueOf")
    fun Map<*, *>.booleanValue(vararg keys: String): Boolean? =
        Preconditions.boolean(mapOf(keys.first() to Preconditions.value(this, *keys)), keys.first())

    // Same result shape as the extension, but the lookup goes through valueOf, so the first alias
    // present wins. Calling either form with no keys throws NoSuchElementException from first().
    fun booleanValue(map: Map<String, Any?>, vararg keys: String): Boolean? {
        val value = map.valueOf(*keys)
        return Preconditions.boolean(
            mapOf(keys.first() to value),
            keys.first(),
        )
    }

    // Builds snapshots for a distribution scope after checking that every table is a known
    // master-data table and every cache task is a RealDataSyncTask name. Output follows
    // FULL_TABLE_NAMES, not the scope's order, so {goods_info, employee_user} comes back as
    // employee_user then goods_info. filterShopRows then drops other shops' rows.
    fun buildSelectedTables(
        database: CoreRoomDatabase,
        shopId: Long,
        scope: MasterDataDistributionScope
    ): List<MasterDataTableSnapshot> {
        val tableNames = scope.tableNames
        val unsupportedTables = tableNames.filterNot { tableName -> FULL_TABLE_NAMES.contains(tableName) }
        require(unsupportedTables.isEmpty()) { "不支持的主数据表: ${unsupportedTables}" }
        // Cache task names are checked against RealDataSyncTask names before any table is read, so
        // an unknown task fails without a query.
        val supportedCacheTasks = RealDataSyncTask.entries.mapTo(linkedSetOf()) { task -> task.name }
        val unsupportedCacheTasks = scope.cacheTaskNames - supportedCacheTasks
        require(unsupportedCacheTasks.isEmpty()) { "不支持的主数据缓存任务: ${unsupportedCacheTasks}" }
        return FULL_TABLE_NAMES
            .filter { tableName -> tableNames.contains(tableName) }
            .map { tableName ->
                buildTableSnapshot(
                    database,
                    shopId,
                    tableName,
                    scope.cacheTaskNames,
                    scope.rowSelectors[tableName],
                )
            }
            .filterShopRows(shopId)
    }

    // Reads one table into row maps. Only the tables with a selector branch use the selector, and
    // only after requireColumn confirms its column. Ids are sorted, so query arguments come out in
    // ascending order. Some branches scope by departmentId, others by ShopDataScope's current
    // shop, and shop_info, pay_channel, shop_pay_channel and shop_additional_fee are read with no
    // shop argument.
    fun buildTableSnapshot(
        coreRoomDatabase: CoreRoomDatabase,
        departmentId: Long,
        tableName: String,
        configTaskTypes: Set<String> = emptySet(),
        selector: MasterDataRowSelector? = null
    ): MasterDataTableSnapshot {
        // The goods_inventory branch passes each row through
        // MasterDataInventoryMergePolicy.snapshotForTransfer before turning it into a row map.
        val rows: List<Map<String, Any?>> = when (tableName) {
            "employee_user" -> if (selector == null) {
                coreRoomDatabase.employeeUserDao().getAll(departmentId).map(EmployeeUserEntity::toRowMap)
            } else {
                requireColumn(selector, tableName, MasterDataRowSelectorColumn.USER_ID)
                coreRoomDatabase.employeeUserDao().getByIds(departmentId, selector.ids.sorted()).map(EmployeeUserEntity::toRowMap)
            }
            "shop_info" -> coreRoomDatabase.shopInfoDao().getAll().map(ShopInfoEntity::toRowMap)
            "mem_recharge_setting" -> coreRoomDatabase.memRechargeSettingDao().getAll(departmentId).map(MemRechargeSettingEntity::toRowMap)
            "pay_channel" -> coreRoomDatabase.payChannelDao().getAll().map(PayChannelEntity::toRowMap)
            "ass_package_goods" -> if (selector == null) {
                coreRoomDatabase.assPackageGoodsDao().getAll(ShopDataScope.requireCurrentShopId()).map(AssPackageGoodsEntity::toRowMap)
            } else {
                // ass_package_goods accepts GOODS_ID or PACKAGE_ID. The exhaustive when turns the
                // other two columns into IllegalStateException rather than the
                // IllegalArgumentException that requireColumn gives.
                when (selector.column) {
                    MasterDataRowSelectorColumn.GOODS_ID -> coreRoomDatabase.assPackageGoodsDao().getByGoodsIds(departmentId, selector.ids.sorted()).map(AssPackageGoodsEntity::toRowMap)
                    MasterDataRowSelectorColumn.PACKAGE_ID -> coreRoomDatabase.assPackageGoodsDao().getByPackageIds(departmentId, selector.ids.sorted()).map(AssPackageGoodsEntity::toRowMap)
                    MasterDataRowSelectorColumn.ID -> throw IllegalStateException("ass_package_goods 不支持按关系主键分发")
                    MasterDataRowSelectorColumn.USER_ID -> throw IllegalStateException("ass_package_goods 不支持按员工主键分发")
                }
            }
            "shop_service_fee" -> coreRoomDatabase.shopServiceFeeDao().getAll(ShopDataScope.requireCurrentShopId()).map(ShopServiceFeeEntity::toRowMap)
            "shop_note" -> coreRoomDatabase.shopNoteDao().getAll(departmentId).map(ShopNoteEntity::toRowMap)
            "goods_specification" -> coreRoomDatabase.goodsSpecificationDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsSpecificationEntity::toRowMap)
            "goods_category" -> coreRoomDatabase.goodsCategoryDao().getAll(ShopDataScope.requireCurrentShopId()).map(GoodsCategoryEntity::toRowMap)
            "goods_inventory" -> coreRoomDatabase.goodsInventoryDao().getAll(departmentId).map { row ->
                MasterDataInventoryMergePolicy.snapshotForTransfer(row as GoodsInventoryEntity).toRowMap()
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
                // An empty task scope is an error, not an empty result, so every core_key_value
                // snapshot names the tasks whose state it carries. Unknown names are dropped
                // below. The appended dot makes a prefix p match keys such as p.a but not pa2.
                if (configTaskTypes.isEmpty()) {
                    throw IllegalArgumentException("core_key_value 快照缺少明确的后台任务作用域")
                }
                // Each named task keeps its state for this shop under its storage key prefix.
                val keys = configTaskTypes.mapNotNull { RealDataSyncTask.fromName(it)?.storageKeyForShop(shopId) }
                // When no task is known, the result is empty rows with no DAO query.
                if (keys.isEmpty()) {
                    emptyList()
                } else {
                    // Rows follow the order of the requested tasks.
                    keys.flatMap { prefix -> dao.getByKeyPrefix("$prefix.") }.map(CoreKeyValueEntity::toRowMap)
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
            "shop_pay_channel" -> coreRoomDatabase.shopPayChannelDao().getAll().map { it.toRowMap() }
            "goods_ingredient" -> coreRoomDatabase.goodsIngredientDao().getAll(ShopDataScope.requireCurrentShopId()).map { it.toRowMap() }
            else -> throw IllegalStateException("不支持的主数据表: $tableName")
        }
        // The selector stays on the snapshot so clearSnapshotTable can limit its delete to the
        // same ids.
        return MasterDataTableSnapshot(
            tableName = tableName,
            rows = rows,
            rowSelector = selector
        )
    }

    /**
     * Clears the snapshot's table, limited to the selected rows when a row selector is given
     * and to the current shop when the table is shop-scoped.
     */
    fun clearSnapshotTable(
        appDatabase: CoreRoomDatabase,
        snapshot: MasterDataTableSnapshot
    ) {
        val tableName = snapshot.tableName
        // core_key_value is left alone here; applyTable replaces its rows by key through
        // insertOrReplaceAll.
        if (tableName == "core_key_value") {
            return
        }
        // Unknown table names fail before any SQL runs.
        if (tableName !in FULL_TABLE_NAMES) {
            throw IllegalArgumentException("Unsupported master data table: $tableName")
        }
        val shopId = ShopDataScope.requireCurrentShopId()
        val rowSelector = snapshot.rowSelector
        if (rowSelector != null) {
            val ids = rowSelector.ids
            val column = rowSelector.column
            // The column must be one that SUPPORTED_ROW_SELECTORS lists for this table, so a table
            // without selector support can only be cleared whole.
            if (column !in SUPPORTED_ROW_SELECTORS[tableName].orEmpty()) {
                throw IllegalArgumentException(
                    "不支持的主数据实体清理 table=$tableName column=${column.name}"
                )
            }
            // Example: goods_info with ID {7, 3} runs DELETE FROM `goods_info` WHERE `id` IN (?,?)
            // AND `dept_id` = ? with arguments [3, 7, shopId]. Table and column names come from
            // FULL_TABLE_NAMES and the enum; only values are bound.
            val placeholders = ids.joinToString(",") { "?" }
            val shopScopeColumn = when {
                tableName == "employee_user" -> "shop_id"
                tableName in TABLES_WITH_CAMEL_CASE_SHOP_ID -> "deptId"
                tableName in TABLES_WITH_SHOP_ID -> "dept_id"
                else -> null
            }
            val shopScopeSql = if (shopScopeColumn == null) "" else " AND `$shopScopeColumn` = ?"
            // Ids are bound in ascending order, the same order buildTableSnapshot queried them in.
            // When a shop column applies, the shop id is the last argument and binds the trailing
            // AND.
            val bindArgs = ArrayList<Any?>(ids.sorted())
            if (shopScopeColumn != null) {
                bindArgs += shopId
            }
            appDatabase.openHelper.writableDatabase.execSQL(
                "DELETE FROM `$tableName` WHERE `${column.databaseColumnName}` IN ($placeholders)" +
                    shopScopeSql,
                bindArgs.toTypedArray()
            )
            return
        }
        when {
            // Without a selector, shop_info keeps other shops' rows and deletes only the row whose
            // id is this shop.
            tableName == "shop_info" -> {
                appDatabase.openHelper.writableDatabase.execSQL(
                    "DELETE FROM shop_info WHERE id = ?",
                    arrayOf(shopId)
                )
            }
            tableName == "employee_user" -> {
                appDatabase.openHelper.writableDatabase.execSQL(
                    "DELETE FROM employee_user WHERE shop_id = ?",
                    arrayOf(shopId)
                )
            }
            // Shop tables without a selector lose only this shop's rows; the column spelling comes
            // from TABLES_WITH_CAMEL_CASE_SHOP_ID.
            tableName in TABLES_WITH_SHOP_ID -> {
                val shopScopeColumn =
                    if (tableName in TABLES_WITH_CAMEL_CASE_SHOP_ID) "deptId"
                    else "dept_id"
                appDatabase.openHelper.writableDatabase.execSQL(
                    "DELETE FROM `$tableName` WHERE `$shopScopeColumn` = ?",
                    arrayOf(shopId)
                )
            }
            else -> {
                // Of the accepted tables, only pay_channel reaches this branch, and it is emptied
                // completely.
                appDatabase.openHelper.writableDatabase.execSQL("DELETE FROM `$tableName`")
            }
        }
    }

    /**
     * Checks the envelope against the fence and the shop scope, then imports inventory rows and the other
     * tables domain by domain. Returns the action to run afterwards, or one that rethrows the import failure.
     */
    @Suppress("ThrowsCount")
    fun commitToDatabase(
        database: CoreRoomDatabase,
        envelope: MasterDataSyncEnvelope,
        fence: GoodsInventoryWriteAuthority.ServingMaster,
        fenceToken: () -> Unit,
        expectedShopToken: ShopDataScopeToken,
    ): () -> Unit {
        val syncMode = envelope.syncMode
        val tables = envelope.tables
        // The fence callback runs before any check and again inside every write transaction below.
        // A fence that throws therefore stops the import before the first write or between two
        // writes.
        fenceToken()
        ShopDataScope.requireUnchanged(expectedShopToken)

        // Only the task type literal that buildEnvelope writes is accepted.
        require(envelope.taskType == "master_data_initial_sync") {
            "Unsupported master data sync task type: ${envelope.taskType}"
        }
        val actual = tables.map(MasterDataTableSnapshot::tableName)
        // Duplicate names are refused first because the reordering below keys snapshots by name:
        // [goods_info, goods_info] gives a set of 1 against 2 names.
        require(actual.toSet().size == actual.size) {
            "主数据快照包含重复表名: $actual"
        }
        // FULL mode and the two single-purpose modes demand a fixed table set. TABLE_SNAPSHOT
        // derives its set from what arrived, so for it the set check below can only fix the order.
        // Cache task names also require core_key_value to be present.
        val expected = when (syncMode) {
            MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> FULL_TABLE_NAMES
            MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY -> SETTLEMENT_CONFIG_TABLE_NAMES
            MasterDataSyncMode.ADVERTISEMENT_ONLY -> ADVERTISEMENT_TABLE_NAMES
            MasterDataSyncMode.TABLE_SNAPSHOT -> {
                require(tables.isNotEmpty()) { "TABLE_SNAPSHOT 至少需要一张表" }
                if (envelope.cacheTaskNames.isNotEmpty()) {
                    require("core_key_value" in actual) { "TABLE_SNAPSHOT 缓存任务缺少 core_key_value 表" }
                }
                FULL_TABLE_NAMES.filter { it in actual }
            }
        }
        // This is a set comparison only; order is handled next, so a complete but reordered
        // envelope passes.
        require(actual.toSet() == expected.toSet()) {
            "Invalid master data table set: expected=$expected, actual=$actual"
        }
        // The shop comes from the token captured by the caller, and the envelope must name that
        // same shop.
        val shopId = expectedShopToken.shopId
        require(envelope.shopId == shopId) {
            "Master data shop mismatch: expected=$shopId, actual=${envelope.shopId}"
        }
        // The fence must describe the same leader as the envelope: the same shop, a fence leaderSn
        // equal to both sourceSn and leaderSn, revision equal to leaderEpoch, and proofDigest
        // equal to leaderLeaseId.
        require(
            fence.shopId == shopId &&
                fence.leaderSn == envelope.sourceSn &&
                envelope.leaderSn == fence.leaderSn &&
                fence.revision == envelope.leaderEpoch &&
                fence.proofDigest == envelope.leaderLeaseId,
        ) {
            "Authoritative master data snapshot fence identity mismatch"
        }
        // In FULL mode, an envelope listing goods_unit before goods_category is imported with
        // goods_category first. getValue cannot miss because names are unique and the two sets are
        // equal.
        val orderedTables = if (actual == expected) {
            tables
        } else {
            // A different order is logged but not refused.
            CoreLogger.w(
                "MasterDataSyncCodec",
                "主数据表顺序不同，按接收端顺序导入 shopId=$shopId mode=$syncMode " +
                    "actual=$actual expected=$expected",
            )
            val snapshotByName = tables.associateBy(MasterDataTableSnapshot::tableName)
            expected.map(snapshotByName::getValue)
        }
        // Dirty inventory keys are exported once, before any write, and the same set goes to every
        // inventory batch. Without an inventory table nothing is exported.
        val preservedDirtyInventoryKeys = if (
            tables.any { table -> table.tableName == "goods_inventory" }
        ) {
            GoodsInventoryManager.exportDirtyKeysForHandoff().toSet()
        } else {
            emptySet()
        }

        // Collects thrown exceptions and the failure items returned by applyDeskRuntime. Any entry
        // at all makes the returned action throw.
        val postCommit = ArrayList<Any>()
        // Domains whose import failed. When core_key_value is imported, the cache tasks that
        // depend on these domains are passed to the DAO.
        val changedDomains = mutableSetOf<String>()
        // Names of tables written so far, plus desk_info when the desk runtime changed something.
        // If it is non-empty, Room's invalidation versions are refreshed when the action runs.
        val changedDeskInfoIds = mutableSetOf<String>()
        // Rows of inventory batches that failed or were refused by selector validation.
        val deskRuntimeResources = ArrayList<Any>()
        // Shared by the inventory and domain replace calls, which receive it as their last
        // argument.
        val deskRuntimeFailures = mutableSetOf<Any>()
        try {
            // partition keeps the envelope order within each half, so inventory tables are
            // processed first and the other tables afterwards.
            val (stockTables, snapshotTables) = orderedTables.partition { table ->
                table.tableName == "goods_inventory"
            }
            // Inventory tables are applied row by row, outside the per-domain transactions.
            for (table in stockTables) {
                // A structural failure is logged and recorded but does not end this iteration.
                // Only an unreadable table body skips the steps below, so the readable rows of a
                // table with malformed rows still go on.
                listOf(table).mapNotNull { snapshot ->
                    try {
                        listOf(table).requireValidDomain(orderedTables)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        postCommit += error
                        // Marking the domain as failed holds back the dependent cache tasks when
                        // core_key_value is imported later in the domain loop.
                        changedDomains += snapshot.tableName.domain()
                        CoreLogger.e(
                            "MasterDataSyncCodec",
                            "master data inventory structure failed shopId=$shopId table=${snapshot.tableName} " +
                                "raw=${JSON.toJSONString(snapshot.rawRows())}",
                            error,
                        )
                        null
                    }
                }
                if (table.unreadableTableJson != null) {
                    continue
                }
                // Selector validation refuses any selector here: outside TABLE_SNAPSHOT every
                // selector is refused, and SUPPORTED_ROW_SELECTORS lists no column for
                // goods_inventory. The table's rows are then kept out of the import.
                val sanitizedTables = listOf(table).mapNotNull { snapshot ->
                    try {
                        validateRowSelectors(listOf(snapshot), syncMode)
                        snapshot
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        postCommit += error
                        deskRuntimeResources.addAll(table.rows)
                        changedDomains += table.tableName.domain()
                        CoreLogger.e(
                            "MasterDataSyncCodec",
                            "主数据库存选择器无效 shopId=$shopId table=$table",
                            error,
                        )
                        null
                    }
                }
                if (sanitizedTables.isNotEmpty()) {
                    // applyIndependentRows receives the rows, a row describer for logging and two
                    // callbacks. The first callback writes the rows it is given in its own
                    // transaction after repeating the fence and scope checks. The second records
                    // the error, keeps the rows and adds the inventory domain to changedDomains.
                    applyIndependentRows(
                        table.rows,
                        { row -> "shopId=$shopId raw=${JSON.toJSONString(row)}" },
                        { rows ->
                            database.runInTransaction {
                                // Repeated inside each inventory transaction, so a fence or scope
                                // change between batches makes the later batch writes throw.
                                fenceToken()
                                ShopDataScope.requireUnchanged(expectedShopToken)
                                database.shopScopedDao().replaceGoodsInventoryRows(
                                    shopId,
                                    rows,
                                    fence,
                                    preservedDirtyInventoryKeys,
                                    deskRuntimeFailures,
                                )
                            }
                            // Recorded only after the transaction returns, so a failed batch does
                            // not ask for a version refresh.
                            changedDeskInfoIds += "goods_inventory"
                        },
                        { rows, error ->
                            postCommit += error
                            deskRuntimeResources.addAll(rows)
                            changedDomains += "goods_inventory".domain()
                        },
                    )
                }
            }

            // The remaining tables are grouped by domain and imported in ascending order of domain
            // name, not in FULL_TABLE_NAMES order. Each domain has its own try, so one failing
            // domain leaves the others to import.
            snapshotTables.groupBy { it.tableName.domain() }.values
                .sortedWith(compareBy { domainTables -> domainTables.first().tableName.domain() })
                .mapNotNull { domainTables ->
                    try {
                        // All validation runs before the domain's transaction, so a rejected
                        // domain writes nothing.
                        domainTables.requireValidDomain(orderedTables)
                        // Selectors and row shops are checked per domain, so a bad selector or a
                        // row from another shop refuses only its own domain.
                        validateRowSelectors(domainTables, syncMode)
                        validateIncoming(shopId, domainTables)
                        domainTables.validateTarget(envelope.advertisementTargetSn) { table ->
                            table.tableName in ADVERTISEMENT_TABLE_NAMES
                        }
                        // changedDomains holds only the failures seen so far: the inventory and
                        // any domain sorted earlier. The order of domains therefore decides which
                        // failed sources can hold back cache tasks.
                        val dependentCacheTasks = if (domainTables.any { table -> table.tableName == "core_key_value" }) {
                            tasksDependingOnDomains(changedDomains)
                        } else {
                            emptySet()
                        }
                        val deskInfo = domainTables.firstOrNull { table -> table.tableName == "desk_info" }
                        // Each desk row needs a positive id. An id of 0 or a missing id throws
                        // with the raw row, and ids [2, 2] fail the distinct check.
                        val deskIds = (deskInfo?.rows ?: emptyList()).map { row ->
                            Preconditions.long_(row, "id")
                                ?.takeIf { it > 0L }
                                ?: throw IllegalArgumentException(
                                    "主数据桌台资料缺少有效桌台 ID raw=${JSON.toJSONString(row)}",
                                )
                        }
                        require(deskIds.distinct().size == deskIds.size) {
                            "主数据桌台资料含重复 ID: $deskIds"
                        }
                        // Set inside the transaction lambda to the table names that the DAO
                        // reports as changed.
                        var domainChangedTables: Set<String> = emptySet()
                        database.runInTransaction {
                            fenceToken()
                            ShopDataScope.requireUnchanged(expectedShopToken)
                            domainChangedTables = database.shopScopedDao().replaceMasterDataTables(
                                shopId,
                                domainTables,
                                deskIds,
                                dependentCacheTasks,
                                deskRuntimeFailures,
                            )
                        }
                        // Without a manual request every table of the domain counts as written;
                        // with one, only the tables the DAO reported.
                        if (envelope.manualRequestId == null) {
                            changedDeskInfoIds += domainTables.map { table -> table.tableName }
                        } else {
                            changedDeskInfoIds += domainChangedTables
                        }
                        // The desk runtime is applied after the domain transaction has committed,
                        // and in its own try, so its failure is recorded without undoing the desk
                        // tables just written.
                        if (deskInfo != null) {
                            listOf(deskInfo).mapNotNull { desk ->
                                try {
                                    // desk is the desk_info snapshot just written, and fenceToken
                                    // serves as ensureActive for the desk mutations.
                                    val result = applyDeskRuntime(
                                        database,
                                        envelope,
                                        desk,
                                        expectedShopToken,
                                        fenceToken,
                                    )
                                    if (result != null) {
                                        if (result.changedCount > 0) {
                                            changedDeskInfoIds.add("desk_info")
                                        }
                                        postCommit.addAll(result.failures)
                                    }
                                    Unit
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    // A desk runtime failure is recorded but does not add to
                                    // changedDomains, so it holds back no cache task.
                                    postCommit += error
                                    CoreLogger.e(
                                        "MasterDataSyncCodec",
                                        "主数据桌态导入未完成 shopId=$shopId version=${envelope.deskStatusVersion} " +
                                            "table=${JSON.toJSONString(deskInfo)} " +
                                            "records=${JSON.toJSONString(envelope.deskStatusRecords)} " +
                                            "raw=${envelope.unreadableDeskStatusJson}",
                                        error,
                                    )
                                    null
                                }
                            }
                        }
                        Unit
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // The error is kept and the group's domain is added to changedDomains; the
                        // loop continues with the next domain.
                        postCommit += error
                        changedDomains += domainTables.map { table -> table.tableName.domain() }
                        CoreLogger.e(
                            "MasterDataSyncCodec",
                            "master data domain import failed shopId=$shopId " +
                                "raw=${JSON.toJSONString(domainTables)}",
                            error,
                        )
                        null
                    }
                }

            // The returned action re-checks the shop scope when it runs. It refreshes Room
            // versions only if something was recorded as written, then throws any gathered failure.
            return {
                ShopDataScope.requireUnchanged(expectedShopToken)
                if (changedDeskInfoIds.isNotEmpty()) {
                    database.invalidationTracker.refreshVersionsAsync()
                }
                if (postCommit.isNotEmpty()) {
                    // The Throwables in postCommit are merged into one. The first is thrown with
                    // the others suppressed, leaving out itself and duplicates, so [e1, e2, e1]
                    // throws e1 with e2 suppressed. If postCommit holds no Throwable, an
                    // IllegalStateException listing its entries is thrown instead.
                    val failures = postCommit.filterIsInstance<Throwable>()
                    val first = failures.firstOrNull()
                        ?: IllegalStateException("主数据导入未完成 shopId=$shopId failures=$postCommit")
                    failures.filter { it !== first }.distinct().forEach(first::addSuppressed)
                    throw first
                }
            }
        } catch (error: Throwable) {
            // The failure is handed back to the caller, which rethrows it when running the action.
            return {
                // The outer catch takes any Throwable, including a CancellationException rethrown
                // by the inner handlers, so even cancellation reaches the caller only through the
                // returned action. Tables recorded before the failure still trigger the refresh.
                ShopDataScope.requireUnchanged(expectedShopToken)
                if (changedDeskInfoIds.isNotEmpty()) {
                    database.invalidationTracker.refreshVersionsAsync()
                }
                throw error
            }
        }
    }

    // Runs one publication step between two scope checks. A scope change or publish error is added
    // to publicationFailures and reported through RxJavaPlugins.diagnosticOrNull under a name
    // built from label, while cancellation propagates. Other failures are not rethrown, so the
    // caller learns of them only through the list.
    fun publishCommittedBatch(
        scopeToken: ShopDataScopeToken,
        publicationFailures: MutableList<Exception>,
        envelope: MasterDataSyncEnvelope,
        label: String,
        publish: () -> Unit,
    ) {
        try {
            ShopDataScope.requireUnchanged(scopeToken)
            publish()
            // Checked again after publish, so a scope change during publishing is recorded even
            // though publish has already run.
            ShopDataScope.requireUnchanged(scopeToken)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publicationFailures += error
            RxJavaPlugins.diagnosticOrNull("master_data_publication_$label") {
                "label=$label shop=${envelope.shopId} version=${envelope.masterDataVersion} error=${error.message}"
            }
        }
    }

    // The numeric readers find the first present alias with valueOf and hand it to Preconditions
    // under the first name. With keys (deptId, dept_id) and a row holding only dept_id = 9,
    // Preconditions receives {deptId: 9}.
    fun Map<*, *>.decimalValue(vararg keys: String): BigDecimal? {
        return Preconditions.decimal(mapOf(keys.first() to valueOf(*keys)), keys.first())
    }

    fun Map<*, *>.intValue(vararg keys: String): Int? {
        return Preconditions.integer(mapOf(keys.first() to valueOf(*keys)), keys.first())
    }

    // Whenever longValueOrNull gives null the result is 0, so an absent id becomes 0 rather than
    // null.
    fun Map<*, *>.longValue(vararg keys: String): Long {
        return longValueOrNull(*keys) ?: 0L
    }

    fun Map<*, *>.longValueOrNull(vararg keys: String): Long? {
        return Preconditions.long_(mapOf(keys.first() to valueOf(*keys)), keys.first())
    }

    /**
     * Keeps, in each table, the rows of the given shop: shop_info by its id, employee_user by
     * shopId, the shop-scoped tables by deptId. Tables without a shop column stay whole.
     */
    fun List<MasterDataTableSnapshot>.filterShopRows(shopId: Long): List<MasterDataTableSnapshot> = map { table ->
        val key = when {
            // The shop key for each table matches validateIncoming, so the rows dropped here are
            // those the receiver would refuse for the same shop.
            table.tableName == "shop_info" -> "id"
            table.tableName == "employee_user" -> "shopId"
            table.tableName in TABLES_WITH_SHOP_ID -> "deptId"
            else -> return@map table
        }
        // Rows whose value differs from shopId, including a null result, are dropped.
        table.copy(rows = table.rows.filter { row -> Preconditions.long_(row, key, "dept_id") == shopId })
    }

    // Non-numeric ids throw. Numbers are truncated by toLong, and duplicates collapse in
    // first-seen order, so [3, 3, 1.9] gives {3, 1}.
    private fun JSONArray.parseSelectorIds(tableName: String): Set<Long> = mapTo(LinkedHashSet()) { id ->
        (id as? Number)?.toLong()
            ?: throw IllegalArgumentException("Invalid master data row selector id table=$tableName value=$id")
    }

    // Serializes an envelope and writes back the raw JSON that decode could not read, so degraded
    // parts come out as they came in.
    fun encode(envelope: MasterDataSyncEnvelope): String {
        val tables = envelope.tables
        val hasUnreadableTableJson = tables.any { it.unreadableTableJson != null }
        val hasMalformedRows = tables.any { it.malformedRows.isNotEmpty() }
        val hasUnreadableDesk = envelope.unreadableDeskStatusJson != null

        // Fast path: no degraded data to preserve → plain encode
        if (!hasUnreadableTableJson && !hasMalformedRows && !hasUnreadableDesk) {
            return JSON.toJSONString(envelope)
        }

        // Build a JSON tree from the regular serialization, then patch in degraded data
        val tree = JSON.parseObject(JSON.toJSONString(envelope))

        // Restore unreadable desk status payload
        envelope.unreadableDeskStatusJson?.let { deskJson ->
            tree.putAll(JSON.parseObject(deskJson))
        }

        // Restore unreadable table JSON and malformed row patches
        val tablesElement = tree.getJSONArray("tables")
        // The envelope's table list and the serialized array have the same order and length, so
        // index i names the same table in both.
        tables.forEachIndexed { index, table ->
            table.unreadableTableJson?.let { unreadableJson ->
                tablesElement[index] = JSON.parseObject(unreadableJson)
            } ?: run {
                // An unreadable body takes precedence over malformed rows; only a table that was
                // read has its rows array replaced by rawRows().
                if (table.malformedRows.isNotEmpty()) {
                    val tableObj: JSONObject = tablesElement.getJSONObject(index)
                    tableObj["rows"] = table.rawRows()
                }
            }
        }

        return tree.toJSONString()
    }

    // Parses envelope JSON. A missing mode, tables array or valid shopId, or an unknown table
    // name, fails the whole decode. A table that fails to parse becomes a snapshot holding only
    // its raw JSON. A desk status failure keeps both desk fields as raw JSON so that
    // commitToDatabase can refuse them later.
    fun decode(content: String): MasterDataSyncEnvelope {
        val root = JSON.parseObject(content)
        val syncModeName = root.getString("syncMode")
            ?: throw IllegalArgumentException("Missing master data sync mode")
        // Mode names must match the enum names exactly, case included.
        val syncMode = requireNotNull(MasterDataSyncMode.entries.firstOrNull { it.name == syncModeName }) {
            "Unsupported master data sync mode: $syncModeName"
        }
        // tables must be a JSON array; a missing value or an object fails the decode.
        val tables = root["tables"] as? JSONArray
            ?: throw IllegalArgumentException("Missing master data tables")

        // Desk status (degraded tolerance); the last desk failure is kept to preserve the raw payload
        var deskParseError: Exception? = null
        val deskStatusRecords = try {
            // A single record that fails to parse, or parses to null, drops every desk record and
            // marks the desk status unreadable.
            root.syncArray("deskStatusRecords")
                ?.map { requireNotNull(DeskPayloadParser.parseDeskRecordEntity(it)) }
                .orEmpty()
        } catch (error: Exception) {
            deskParseError = error
            if (error is CancellationException) throw error
            CoreLogger.e("MasterDataSyncCodec", "master data desk records decode failed raw=${root["deskStatusRecords"]}", error)
            emptyList()
        }
        val deskStatusVersion = try {
            root.getJSONObject("deskStatusVersion")?.let { version ->
                val authority = version.getJSONObject("authority")
                val authorityShopId = authority.getLongValue("shopId")
                val authorityLeaderSn: String = authority.getString("leaderSn")
                val authorityEpoch = authority.getLongValue("epoch")
                val authorityLeaseId: String = authority.getString("leaseId")
                // Argument order is shopId, leaderSn, epoch and leaseId, followed by the sequence
                // read from the version object.
                TableStatusSnapshotVersion(
                    TableStatusSnapshotAuthority(authorityShopId, authorityLeaderSn, authorityEpoch, authorityLeaseId),
                    version.getLongValue("sequence"),
                )
            }
        } catch (error: Exception) {
            deskParseError = error
            if (error is CancellationException) throw error
            CoreLogger.e("MasterDataSyncCodec", "master data desk version decode failed raw=${root["deskStatusVersion"]}", error)
            null
        }

        // Task info
        val taskType = root.getString("taskType").orEmpty()
        val sourceSn = root.getString("sourceSn").orEmpty()
        val sourceDisplayName = root.getString("sourceDisplayName").orEmpty()
        val targetSn = root.getString("targetSn").orEmpty()
        val sentAt = root.getString("sentAt").orEmpty()
        // A shopId that is not positive is refused.
        val shopId = root.syncLongValue("shopId").takeIf { it > 0L }
            ?: throw IllegalArgumentException("Master data envelope missing valid shopId")
        val masterDataVersion = root.syncLongValue("masterDataVersion")
        // Unlike desk status, an unreadable goods version is only logged and becomes null; no raw
        // copy is kept.
        val goodsStatusVersion = try {
            root.getJSONObject("goodsStatusVersion")
                ?.let { version ->
                    val term = version.getString("term").orEmpty()
                    GoodsStatusSnapshotVersion(version.getLongValue("sequence"), term)
                }
        } catch (error: Exception) {
            CoreLogger.e("MasterDataSyncCodec", "master data goods version decode failed raw=${root["goodsStatusVersion"]}", error)
            null
        }
        // Both desk fields are kept raw, whichever one failed, and WriteMapNullValue writes an
        // absent field as null. encode merges this object back at the top level, replacing the
        // decoded desk fields.
        val unreadableDeskStatusJson = deskParseError?.let {
            JSON.toJSONString(
                mapOf(
                    "deskStatusVersion" to root["deskStatusVersion"],
                    "deskStatusRecords" to root["deskStatusRecords"],
                ),
                SerializerFeature.WriteMapNullValue,
            )
        }
        // null when absent, unlike the string fields above, which default to empty.
        val manualRequestId = root.getString("manualRequestId")
        val leaderSn = root.getString("leaderSn").orEmpty()
        val leaderEpoch = root.syncLongValue("leaderEpoch")
        val leaderLeaseId = root.getString("leaderLeaseId").orEmpty()
        // Trimmed, and blank becomes null, so a value of only spaces means no advertisement
        // target.
        val advertisementTargetSn = root.getString("advertisementTargetSn")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val advertisementShopTimeZone = root.getString("advertisementShopTimeZone")
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        // Cache task names
        val cacheTaskNames = root.syncArray("cacheTaskNames")
            ?.map { element ->
                if (element !is String || element.isBlank()) {
                    // A non-string or blank name fails the whole decode; duplicate names collapse
                    // in the set.
                    throw IllegalArgumentException("Invalid master cache task value=$element")
                }
                element
            }
            ?.toSet()
            .orEmpty()

        // Table snapshots (with degraded tolerance)
        val tableSnapshots = tables.mapIndexed { index, element ->
            val tableJson = element as? JSONObject
                ?: throw IllegalArgumentException("Invalid master data table at index=$index")
            val tableName = tableJson.getString("tableName").orEmpty()
            // Unknown table names are checked before the try, so they fail the whole decode
            // instead of becoming unreadable snapshots.
            require(tableName in FULL_TABLE_NAMES) {
                "不支持的主数据表 index=$index table=$tableName"
            }
            try {
                parseTableSnapshot(tableJson)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val rawJsonText = tableJson.toJSONString()
                CoreLogger.e("MasterDataSyncCodec", "主数据表解码失败 table=$tableName raw=$rawJsonText", error)
                // The fallback snapshot has no rows. requireValidDomain refuses it later, and the
                // inventory loop skips its rows.
                MasterDataTableSnapshot(
                    tableName,
                    unreadableTableJson = rawJsonText,
                )
            }
        }

        return MasterDataSyncEnvelope(
            taskType = taskType,
            syncMode = syncMode,
            sourceSn = sourceSn,
            sourceDisplayName = sourceDisplayName,
            targetSn = targetSn,
            sentAt = sentAt,
            shopId = shopId,
            masterDataVersion = masterDataVersion,
            leaderSn = leaderSn,
            leaderEpoch = leaderEpoch,
            leaderLeaseId = leaderLeaseId,
            advertisementTargetSn = advertisementTargetSn,
            advertisementShopTimeZone = advertisementShopTimeZone,
            cacheTaskNames = cacheTaskNames,
            tables = tableSnapshots,
            goodsStatusVersion = goodsStatusVersion,
            deskStatusVersion = deskStatusVersion,
            deskStatusRecords = deskStatusRecords,
            manualRequestId = manualRequestId,
            unreadableDeskStatusJson = unreadableDeskStatusJson,
        )
    }

    // Normalizes a value for equality comparison. Maps become TreeMaps with string keys, so key
    // order does not matter; collections are normalized element by element; numbers compare by
    // value. 100 as Int and 100.0 as Double both become 1E+2, 1.50 becomes 1.5 and 0.00 becomes 0
    // with scale 0. A number whose text is not decimal, such as NaN, stays as it is.
    internal fun canonicalForMatch(value: Any?): Any? {
        return when (value) {
            is Map<*, *> -> TreeMap<String, Any?>().apply {
                value.forEach { (key, item) ->
                    put(key.toString(), canonicalForMatch(item))
                }
            }
            is Collection<*> -> value.map(::canonicalForMatch)
            is Number -> {
                val decimal = value.toString().toBigDecimalOrNull()
                if (decimal == null) {
                    value
                } else {
                    when {
                        decimal.signum() == 0 -> BigDecimal(BigInteger.ZERO, 0)
                        else -> decimal.stripTrailingZeros()
                    }
                }
            }
            else -> value
        }
    }

    // The flag is read from default or isDefault, and a missing or unreadable flag becomes false.
    // A missing code becomes an empty string, and a missing id or deptId becomes 0.
    internal fun decodeShopNoteRow(row: Map<String, Any?>): ShopNoteEntity {
        return ShopNoteEntity(
            id = row.longValue("id"),
            code = row.stringValue("code").orEmpty(),
            details = row.stringValue("details"),
            isDefault = row.booleanValue("default", "isDefault") == true,
            deptId = row.longValue("deptId"),
            createBy = row.stringValue("createBy"),
            createTime = row.stringValue("createTime"),
        )
    }

    // Turns one table object into a snapshot. Non-object rows are kept as malformed rows with
    // their index, so [{...}, 5, {...}] gives two row maps and a malformed entry at index 1; the
    // caller decides whether that is fatal.
    fun parseTableSnapshot(item: JSONObject): MasterDataTableSnapshot {
        val tableName = item.getString("tableName").orEmpty()
        require(tableName.isNotBlank()) { "Missing master data table name" }
        val rows = item["rows"] as? JSONArray
            ?: throw IllegalArgumentException("Missing or invalid master data rows table=$tableName raw=${item.toJSONString()}")
        // rowSelector is optional; when present it needs a known column and an ids array.
        val rowSelector = item
            .syncObject("rowSelector")
            ?.let { selectorObject ->
                val columnName = selectorObject.getString("column").orEmpty()
                // Column names match enum names such as GOODS_ID, not database names such as
                // goods_id.
                val column = MasterDataRowSelectorColumn.entries
                    .firstOrNull { it.name == columnName }
                    ?: throw IllegalStateException("Unsupported master data row selector column: $columnName")
                val ids = selectorObject.syncArray("ids")
                    ?: throw IllegalArgumentException("Missing master data row selector ids table=$tableName")
                MasterDataRowSelector(
                    column = column,
                    ids = ids.parseSelectorIds(tableName),
                )
            }
        val malformedRows = mutableListOf<MasterDataMalformedRow>()
        val rowMaps = rows.mapIndexedNotNull { index, row ->
            if (row is JSONObject) {
                // Each readable row is copied into a plain LinkedHashMap through the JSON round
                // trip in toRowMap.
                toRowMap(row)
            } else {
                malformedRows += MasterDataMalformedRow(index, row)
                null
            }
        }
        return MasterDataTableSnapshot(
            tableName = tableName,
            rows = rowMaps,
            rowSelector = rowSelector,
            malformedRows = malformedRows,
        )
    }

    // Reads the shop's goods-domain tables other than goods_inventory straight from SQLite, in
    // FULL_TABLE_NAMES order. The read can be limited to the tables of filterSnapshots and their
    // row selectors. Row keys are the database column names as the cursor reports them.
    fun readLocalGoodsCatalog(
        database: CoreRoomDatabase,
        shopId: Long,
        filterSnapshots: List<MasterDataTableSnapshot>?,
    ): List<MasterDataTableSnapshot> {
        // The scope is checked against the given shopId before any query runs.
        ShopDataScope.requireUnchanged(shopId)
        // A null filterSnapshots means every goods table. With a list, a table is read only if it
        // is listed, which is why first below finds it.
        return FULL_TABLE_NAMES
            .filter { tableName ->
                tableName != "goods_inventory" &&
                    tableName.domain() == "goods" &&
                    (filterSnapshots == null || filterSnapshots.any { it.tableName == tableName })
            }
            .map { tableName ->
                val selector = filterSnapshots
                    ?.first { it.tableName == tableName }
                    ?.rowSelector
                // One bind placeholder per selected id; the ids themselves go in as query arguments.
                val idsSql = selector
                    ?.let { " AND `${it.column.databaseColumnName}` IN (${it.ids.joinToString { "?" }})" }
                    .orEmpty()
                // Example: a goods table T with selector GOODS_ID {4, 9} runs SELECT * FROM `T`
                // WHERE dept_id = ? AND `goods_id` IN (?, ?) with arguments [shopId, 4, 9]. Every
                // table read here needs a dept_id column for the query to run.
                val sql = "SELECT * FROM `$tableName` WHERE dept_id = ?$idsSql"
                // use closes the cursor even if reading a row throws.
                database.openHelper.readableDatabase.query(sql, (listOf(shopId) + selector?.ids.orEmpty()).toTypedArray()).use { cursor ->
                    val columns = cursor.columnNames
                    MasterDataTableSnapshot(
                        tableName = tableName,
                        rows = buildList {
                            while (cursor.moveToNext()) {
                                add(
                                    columns.mapIndexed { index, column ->
                                        val value = when (cursor.getType(index)) {
                                            // SQLite storage classes map to Long, Double,
                                            // ByteArray or String; a null column stays in the row
                                            // as a null value with its key present.
                                            android.database.Cursor.FIELD_TYPE_NULL -> null
                                            android.database.Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                            android.database.Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                            android.database.Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                                            else -> cursor.getString(index)
                                        }
                                        column to value
                                    }.toMap(),
                                )
                            }
                        },
                        rowSelector = selector,
                    )
                }
            }
    }

    // Called by buildTableSnapshot; a mismatch throws IllegalArgumentException naming the expected
    // and actual columns.
    fun requireColumn(
        selector: MasterDataRowSelector,
        tableName: String,
        column: MasterDataRowSelectorColumn,
    ) {
        require(selector.column == column) {
            "主数据实体选择列不匹配 table=$tableName expected=${column.name} actual=${selector.column.name}"
        }
    }

    // Nested JSON values are kept as their JSON text.
    fun Map<*, *>.stringValue(vararg keys: String): String? {
        // A missing key and a null value both give null. Scalars go through toString, so 12
        // becomes "12" and true becomes "true".
        val value = valueOf(*keys) ?: return null
        return when (value) {
            is JSONObject -> JSON.toJSONString(value)
            is Map<*, *> -> JSON.toJSONString(value)
            is Collection<*> -> JSON.toJSONString(value)
            else -> value.toString()
        }
    }

    // Fields absent from the row become null, except id, which longValue turns into 0.
    fun toShopEraseConfigEntity(row: Map<*, *>): ShopEraseConfigEntity = ShopEraseConfigEntity(
        id = row.longValue("id"),
        enabled = row.booleanValue("enabled"),
        rule = row.stringValue("rule"),
        name = row.stringValue("name"),
        precision = row.decimalValue("precision"),
        autoEnabled = row.booleanValue("autoEnabled"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
    )

    fun toShopCashDenominationEntity(row: Map<*, *>): ShopCashDenominationEntity = ShopCashDenominationEntity(
        id = row.longValue("id"),
        amount = row.decimalValue("amount"),
        scenes = row.stringValue("scenes"),
        sortOrder = row.intValue("sortOrder"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
    )

    // paymentType and chargeType pass through their enum's fromValue and back to value, so a
    // string for which fromValue gives null is stored as null. The 费用 field is read under its own
    // key.
    fun toShopAdditionalFeeEntity(row: Map<*, *>): ShopAdditionalFeeEntity {
        return ShopAdditionalFeeEntity(
            id = row.longValue("id"),
            name = row.stringValue("name"),
            paymentType = ShopAdditionalFeePaymentType.fromValue(row.stringValue("paymentType"))?.value,
            paymentValue = row.decimalValue("paymentValue"),
            applicableType = row.stringValue("applicableType"),
            status = row.booleanValue("status"),
            feeLimit = row.decimalValue("feeLimit"),
            chargeType = ShopAdditionalFeeChargeType.fromValue(row.stringValue("chargeType"))?.value,
            purchasesOver = row.decimalValue("purchasesOver"),
            gst = row.booleanValue("gst"),
            service = row.booleanValue("service"),
            deptId = row.longValueOrNull("deptId"),
            createBy = row.stringValue("createBy"),
            createTime = row.stringValue("createTime"),
            updateBy = row.stringValue("updateBy"),
            updateTime = row.stringValue("updateTime"),
            费用 = row.decimalValue("费用"),
        )
    }

    // lockFlag is normalized through UserState.fromValue and stored as null when that gives null.
    // userId, shopId and deptId become 0 when absent. shopId is the key that filterShopRows and
    // validateIncoming use for this table.
    fun toEmployeeUserEntity(row: Map<*, *>): EmployeeUserEntity = EmployeeUserEntity(
        userId = row.longValue("userId"),
        shopId = row.longValue("shopId"),
        username = row.stringValue("username"),
        lockFlag = UserState.fromValue(row.stringValue("lockFlag"))?.value,
        passwordExpireFlag = row.stringValue("passwordExpireFlag"),
        phone = row.stringValue("phone"),
        avatar = row.stringValue("avatar"),
        nickname = row.stringValue("nickname"),
        name = row.stringValue("name"),
        shortPassword = row.stringValue("shortPassword"),
        email = row.stringValue("email"),
        roleId = row.longValueOrNull("roleId"),
        roleName = row.stringValue("roleName"),
        roleCode = row.stringValue("roleCode"),
        roleDesc = row.stringValue("roleDesc"),
        dsType = row.intValue("dsType"),
        dsScope = row.stringValue("dsScope"),
        roleType = row.stringValue("roleType"),
        deptId = row.longValue("deptId"),
        supportTerminalCodes = row.stringValue("supportTerminalCodes"),
        roleCreateBy = row.stringValue("roleCreateBy"),
        roleCreateTime = row.stringValue("roleCreateTime"),
    )

    // Ad rows must carry deptId: requireNotNull throws IllegalArgumentException with the message
    // deptId when it is missing. CursorUtil builds the entity from the map and that id.
    internal fun Map<String, Any?>.toAdMaterialEntity(): AdMaterialEntity =
        CursorUtil.material(this, requireNotNull(Preconditions.long_(this, "deptId")) { "deptId" })

    internal fun Map<String, Any?>.toAdPlanEntity(): AdPlanEntity =
        CursorUtil.plan(this, requireNotNull(Preconditions.long_(this, "deptId")) { "deptId" })

    // Arguments are positional, so their order has to follow DeskAreaEntity's constructor. The
    // same holds for the desk, model, recharge and pay channel mappers below.
    fun toDeskAreaEntity(row: Map<*, *>): DeskAreaEntity = DeskAreaEntity(
        row.longValue("id"),
        row.stringValue("name"),
        row.stringValue("remark"),
        row.longValueOrNull("deptId"),
    )

    // useStatus is kept as text; applyDeskRuntime builds these entities from snapshot rows and
    // reads useStatus back to force desk statuses.
    fun toDeskInfoEntity(row: Map<*, *>): DeskInfoEntity = DeskInfoEntity(
        row.longValue("id"),
        row.stringValue("name"),
        row.intValue("sort"),
        row.booleanValue("status"),
        row.stringValue("useStatus"),
        row.longValueOrNull("areaId"),
        row.longValueOrNull("modelId"),
        row.longValueOrNull("deptId"),
        row.stringValue("remark"),
    )

    fun toDeskModelEntity(row: Map<*, *>): DeskModelEntity = DeskModelEntity(
        row.longValue("id"),
        row.stringValue("name"),
        row.intValue("standard"),
        row.longValueOrNull("deptId"),
        row.stringValue("remark"),
    )

    // deptId goes through ShopDataScope.resolveIncomingShopId, while the other mappers read deptId
    // straight from the row.
    fun toMemRechargeSettingEntity(row: Map<*, *>): MemRechargeSettingEntity = MemRechargeSettingEntity(
        row.longValue("id"),
        row.stringValue("type"),
        row.decimalValue("standards"),
        row.decimalValue("value"),
        row.booleanValue("status"),
        row.stringValue("remark"),
        ShopDataScope.resolveIncomingShopId(row.longValueOrNull("deptId")),
        row.stringValue("createTime"),
        row.stringValue("createBy"),
        row.stringValue("updateTime"),
        row.stringValue("updateBy"),
    )

    fun toPayChannelEntity(row: Map<*, *>): PayChannelEntity = PayChannelEntity(
        row.longValue("id"),
        row.stringValue("name"),
        row.stringValue("icon"),
        row.booleanValue("status"),
        row.stringValue("code"),
        row.stringValue("createBy"),
        row.stringValue("createTime"),
    )

    // Converts any value to a string-keyed map by serializing it with fastjson and parsing the
    // text into a LinkedHashMap. Key order follows the JSON text, and entities appear under their
    // serialized property names.
    @Suppress("UNCHECKED_CAST")
    fun toRowMap(value: Any): Map<String, Any?> = JSON.parseObject(
        JSON.toJSONString(value),
        LinkedHashMap::class.java,
    ) as Map<String, Any?>

    // currencyType may arrive as a JSONObject or any other map and is rebuilt field by field; any
    // other type, such as a string, gives null.
    fun toShopInfoEntity(row: Map<String, Any?>): ShopInfoEntity {
        val currencyType = row.valueOf("currencyType")?.let { raw ->
            when (raw) {
                is JSONObject -> raw.toRowMap()
                is Map<*, *> -> raw.entries.associate { (key, value) -> key.toString() to value }
                else -> null
            }
        }?.let { map ->
            ShopCurrencyType(
                createBy = map.stringValue("createBy"),
                createTime = map.stringValue("createTime"),
                id = map.longValueOrNull("id"),
                countryId = map.longValueOrNull("countryId"),
                name = map.stringValue("name"),
                originCurrency = map.stringValue("originCurrency"),
                standardCurrency = map.stringValue("standardCurrency"),
                chineseName = map.stringValue("chineseName")
            )
        }
        // currencyPoint is clamped to 0..3, so 5 becomes 3 and -1 becomes 0, while a missing value
        // stays null. currencyCalculation and currencyFormat are normalized through resolve.
        // delFlag becomes null when fromValue gives null.
        return ShopInfoEntity(
            id = row.longValue("id"),
            name = row.stringValue("name"),
            currencyId = row.longValueOrNull("currencyId"),
            currencyPoint = row.intValue("currencyPoint")?.coerceIn(0, 3),
            currencyCalculation = ShopCurrencyCalculation.resolve(row.stringValue("currencyCalculation")).value,
            locationId = row.longValueOrNull("locationId"),
            address = row.stringValue("address"),
            businessStatus = row.booleanValue("businessStatus"),
            businessTime = row.stringValue("businessTime"),
            controlPassword = row.stringValue("controlPassword"),
            startDate = row.stringValue("startDate"),
            endDate = row.stringValue("endDate"),
            status = row.booleanValue("status"),
            delFlag = LogicalDeleteFlag.fromValue(row.stringValue("delFlag"))?.value,
            logo = row.stringValue("logo"),
            number = row.stringValue("number"),
            code = row.stringValue("code"),
            taxNumPrefix = row.stringValue("taxNumPrefix"),
            timeZone = row.stringValue("timeZone"),
            productTax = row.booleanValue("productTax"),
            deptId = row.longValueOrNull("deptId"),
            createBy = row.stringValue("createBy"),
            createTime = row.stringValue("createTime"),
            updateBy = row.stringValue("updateBy"),
            updateTime = row.stringValue("updateTime"),
            managePassword = row.stringValue("managePassword"),
            sysUser = row.stringValue("sysUser"),
            currencyType = currencyType,
            currencyFormat = ShopCurrencyFormat.resolve(row.stringValue("currencyFormat")).name
        )
    }

    // accountingPayment defaults to false when absent or unreadable; the other flags stay null.
    fun toShopPayChannelEntity(row: Map<String, Any?>): ShopPayChannelEntity = ShopPayChannelEntity(
        id = row.longValue("id"),
        channelId = row.longValueOrNull("channelId"),
        name = row.stringValue("name"),
        icon = row.stringValue("icon"),
        status = row.booleanValue("status"),
        type = row.stringValue("type"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
        accountingPayment = row.booleanValue("accountingPayment") ?: false
    )

    fun toShopPayeeBillEntity(row: Map<String, Any?>): ShopPayeeBillEntity = ShopPayeeBillEntity(
        id = row.longValue("id"),
        logo = row.stringValue("logo"),
        showNumber = row.booleanValue("showNumber"),
        billName = row.stringValue("billName"),
        companyName = row.stringValue("companyName"),
        companyAddress = row.stringValue("companyAddress"),
        taxNumber = row.stringValue("taxNumber"),
        phone = row.stringValue("phone"),
        position = row.stringValue("position"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime")
    )

    fun toShopScanConfigEntity(row: Map<String, Any?>): ShopScanConfigEntity = ShopScanConfigEntity(
        id = row.longValue("id"),
        open = row.booleanValue("open"),
        source = row.stringValue("source"),
        type = row.stringValue("type"),
        mode = row.stringValue("mode"),
        orderType = row.stringValue("orderType"),
        payModel = row.stringValue("payModel"),
        autoReceiving = row.booleanValue("autoReceiving"),
        autoSettle = row.booleanValue("autoSettle"),
        current = row.booleanValue("current"),
        payTimeout = row.booleanValue("payTimeout"),
        payTimeoutMin = row.intValue("payTimeoutMin"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime")
    )

    fun toShopServiceFeeEntity(row: Map<String, Any?>): ShopServiceFeeEntity = ShopServiceFeeEntity(
        id = row.longValue("id"),
        status = row.booleanValue("status"),
        rate = row.decimalValue("rate"),
        take = row.booleanValue("take"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
        updateBy = row.stringValue("updateBy"),
        updateTime = row.stringValue("updateTime"),
        amount = row.decimalValue("amount")
    )

    // deptId uses longValue here, so an absent deptId becomes 0 rather than null.
    fun toShopStallEntity(row: Map<String, Any?>): ShopStallEntity = ShopStallEntity(
        id = row.longValue("id"),
        name = row.stringValue("name"),
        deptId = row.longValue("deptId")
    )

    // labelInfoList is stored as text, and stringValue writes a nested list or object in the row
    // back as JSON.
    fun toShopTaxFeeEntity(row: Map<String, Any?>): ShopTaxFeeEntity = ShopTaxFeeEntity(
        id = row.longValue("id"),
        status = row.booleanValue("status"),
        name = row.stringValue("name"),
        paymentMethod = row.stringValue("paymentMethod"),
        rate = row.decimalValue("rate"),
        serviceTaxable = row.booleanValue("serviceTaxable"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
        updateBy = row.stringValue("updateBy"),
        updateTime = row.stringValue("updateTime"),
        labelInfoList = row.stringValue("labelInfoList"),
        amount = row.decimalValue("amount")
    )

    // Value of the first of the given keys that is present in the map.
    fun Map<*, *>.valueOf(vararg names: String): Any? {
        @Suppress("UNCHECKED_CAST")
        val map = this as Map<String, Any?>
        // The first key present wins even when its value is null. Reading {default: null,
        // isDefault: true} with (default, isDefault) gives null, and later names are not
        // consulted.
        val key = names.firstOrNull(map::containsKey) ?: return null
        return map[key]
    }


    // Trims the advertisement tables to one target device. Plans are kept when
    // AdvertisementDeviceFilter.matches accepts them, and materials only when they reference a
    // kept plan id. When the list has materials but no plan table, planContext supplies the plans;
    // it is used only to compute ids and is not added to the result.
    private fun List<MasterDataTableSnapshot>.filteredForAdvertisementTarget(
        targetSn: String,
        planContext: MasterDataTableSnapshot?
    ): List<MasterDataTableSnapshot> {
        val normalizedTarget = targetSn.trim()
        val referencedPlan = firstOrNull { it.tableName == "ad_plan" }
            ?: if (none { it.tableName == "ad_material" }) {
                // Neither ad table is present, so there is nothing to trim.
                return this
            } else {
                // 只带素材表时，用同批计划依据裁剪
                requireNotNull(planContext) { "素材单表设备裁剪缺少同批计划依据 targetSn=$normalizedTarget" }
            }
        val targetedPlan = referencedPlan.filterRows { plan ->
            AdvertisementDeviceFilter.matches(plan, normalizedTarget)
        }
        // Plans without a readable id drop out of the id set, so their materials are removed as
        // well.
        val referencedPlanIds = targetedPlan.rows
            .mapNotNull { row -> Preconditions.long_(row, "id") }
            .toSet()
        return map { table ->
            when (table.tableName) {
                "ad_plan" -> targetedPlan
                "ad_material" -> table.filterRows { material ->
                    AdvertisementDeviceFilter.materialMatches(material, referencedPlanIds)
                }
                else -> table
            }
        }
    }

    // Keeps the ad tables but with no rows. The table set stays complete for commitToDatabase, and
    // validateTarget, with no target, requires these tables to be empty.
    private fun List<MasterDataTableSnapshot>.redactedAdvertisementSnapshots(): List<MasterDataTableSnapshot> = map { table ->
        if (table.tableName in ADVERTISEMENT_TABLE_NAMES) {
            table.copy(rows = emptyList())
        } else {
            table
        }
    }


    // Wraps a snapshot template into an envelope for one target. The template must still belong to
    // the current shop, and its goods and desk versions must belong to the given leader term;
    // either mismatch throws MASTER_CHANGED. With a blank advertisement target the ad tables are
    // emptied; otherwise they are trimmed to that target.
    fun buildEnvelope(
        template: MasterDataSnapshotTemplate,
        sourceSn: String,
        sourceName: String?,
        targetSn: String,
        targetName: String?,
        leaderSn: String,
        masterEpoch: Long,
        leaderLeaseId: String,
        advertisementTargetSn: String,
        sequence: Long
    ): MasterDataSyncEnvelope {
        // The template's shop is compared with the shop current now, so a template built before a
        // shop switch is refused.
        val shopId = ShopDataScope.requireCurrentShopId()
        require(template.shopId == shopId) {
            "主数据复用快照店铺已失效: expected=$shopId, actual=${template.shopId}"
        }
        val syncMode = template.syncMode
        val goodsStatusVersion = template.goodsStatusVersion
        // A goods version's term must equal leaderLeaseId; a template without a version passes.
        require(
            goodsStatusVersion == null ||
                goodsStatusVersion.term == leaderLeaseId
        ) { "MASTER_CHANGED" }
        val deskStatusVersion = template.deskStatusVersion
        require(
            deskStatusVersion == null ||
                deskStatusVersion.authority == TableStatusSnapshotAuthority(
                    shopId,
                    leaderSn,
                    masterEpoch,
                    leaderLeaseId
                )
        ) { "MASTER_CHANGED" }
        val adminRecords = template.deskStatusRecords
        // The envelope names an advertisement target only when one was given and the template
        // carries ad tables; otherwise the field is null.
        val advertisementTarget = advertisementTargetSn.trim().takeIf {
            it.isNotBlank() && template.tables.any { table -> table.tableName in ADVERTISEMENT_TABLE_NAMES }
        }
        // The trimmed target decides between emptying and trimming, so a target of only spaces
        // counts as blank.
        val tables = if (advertisementTargetSn.trim().isBlank()) {
            template.tables.redactedAdvertisementSnapshots()
        } else {
            // The untrimmed target is passed, and filteredForAdvertisementTarget trims it itself.
            template.tables.filteredForAdvertisementTarget(advertisementTargetSn, template.advertisementPlanContext)
        }
        // Arguments are positional: sequence becomes masterDataVersion, sentAt is the current UTC
        // time, and manualRequestId and unreadableDeskStatusJson are null for a freshly built
        // envelope.
        return MasterDataSyncEnvelope(
            "master_data_initial_sync",
            syncMode,
            sourceSn,
            sourceName.orEmpty(),
            targetSn,
            CoreTimeManager.currentUtcDateTime(),
            shopId,
            sequence,
            leaderSn,
            masterEpoch,
            leaderLeaseId,
            advertisementTarget,
            template.advertisementShopTimeZone,
            template.distributionScope?.cacheTaskNames.orEmpty(),
            tables,
            goodsStatusVersion,
            deskStatusVersion,
            adminRecords,
            null,
            null
        )
    }

    // Row selectors are allowed only in TABLE_SNAPSHOT mode and only on a column that
    // SUPPORTED_ROW_SELECTORS lists for the table. Tables without a selector are not checked.
    fun validateRowSelectors(tables: List<MasterDataTableSnapshot>, mode: MasterDataSyncMode) {
        tables.forEach { table ->
            val selector = table.rowSelector ?: return@forEach
            require(mode == MasterDataSyncMode.TABLE_SNAPSHOT) {
                "$mode 不能携带实体选择器 table=${table.tableName}"
            }
            require(selector.column in SUPPORTED_ROW_SELECTORS[table.tableName].orEmpty()) {
                "不支持的主数据实体选择器 table=${table.tableName} column=${selector.column.name}"
            }
        }
    }

    /**
     * The structure of one import domain: every table is one of the snapshot's tables, of the same
     * domain, and its JSON and rows could be read.
     */
    private fun List<MasterDataTableSnapshot>.requireValidDomain(orderedTables: List<MasterDataTableSnapshot>) {
        // An empty list passes, since zero domains satisfy the limit.
        val snapshotTableNames = orderedTables.mapTo(HashSet()) { it.tableName }
        val domains = mapTo(LinkedHashSet()) { it.tableName.domain() }
        require(domains.size <= 1) { "主数据导入域混合了多个领域 domains=$domains" }
        forEach { table ->
            require(table.tableName in snapshotTableNames) { "主数据导入表不在快照中 table=${table.tableName}" }
            require(table.unreadableTableJson == null) { "主数据表正文无法解码 table=${table.tableName}" }
            require(table.malformedRows.isEmpty()) {
                "主数据表包含无法解码的行 table=${table.tableName} rows=${table.malformedRows.size}"
            }
        }
    }

    /**
     * Every row of a shop-scoped table belongs to [shopId]: shop_info by its id, employee_user by
     * shopId, the other shop tables by deptId (the keys filterShopRows keeps).
     */
    private fun validateIncoming(shopId: Long, tables: List<MasterDataTableSnapshot>) {
        tables.forEach { table ->
            val key = when {
                table.tableName == "shop_info" -> "id"
                table.tableName == "employee_user" -> "shopId"
                table.tableName in TABLES_WITH_SHOP_ID -> "deptId"
                else -> return@forEach
            }
            // Any row that fails throws, which makes commitToDatabase refuse the whole domain.
            table.rows.forEach { row ->
                require(Preconditions.long_(row, key, "dept_id") == shopId) {
                    "主数据行不属于当前店铺 table=${table.tableName} shopId=$shopId raw=${JSON.toJSONString(row)}"
                }
            }
        }
    }

    /**
     * The targeted tables (the ad tables) carry rows only for a named advertisement target, and
     * then only plans that target matches, as buildEnvelope trims them.
     */
    private fun List<MasterDataTableSnapshot>.validateTarget(
        targetSn: String?,
        isTargeted: (MasterDataTableSnapshot) -> Boolean,
    ) {
        // With a target, ad_material rows are not checked here; only each ad_plan row must match
        // the target.
        filter(isTargeted).forEach { table ->
            if (targetSn.isNullOrBlank()) {
                require(table.rows.isEmpty()) { "未指定广告目标的主数据广告表必须为空 table=${table.tableName}" }
            } else if (table.tableName == "ad_plan") {
                require(table.rows.all { plan -> AdvertisementDeviceFilter.matches(plan, targetSn.trim()) }) {
                    "主数据广告计划不属于目标设备 targetSn=$targetSn"
                }
            }
        }
    }

    /**
     * The cache tasks whose master-data tables lie in one of [domains] (as forTask scopes them);
     * their cached rows are not replaced while their source data failed to import.
     */
    private fun tasksDependingOnDomains(domains: Set<String>): Set<String> =
        RealDataSyncTask.entries.filterTo(LinkedHashSet()) { task ->
            val tableNames = try {
                MasterDataDistributionScopes.forTask(task).tableNames
            } catch (error: IllegalStateException) {
                // Tasks synced as separate facts have no table scope.
                emptySet()
            }
            // core_key_value itself is ignored, so a task is not counted merely because its scope
            // includes the cache table.
            tableNames.any { tableName -> tableName != "core_key_value" && tableName.domain() in domains }
        }.mapTo(LinkedHashSet()) { task -> task.name }
}

/**
 * Lets any value call toRowMap as an extension, with the same JSON round trip.
 */
internal fun Any.toRowMap(): Map<String, Any?> = MasterDataSyncCodec.toRowMap(this)
