package com.selvero.xyxpos.sync.masterdata

import androidx.room.RoomDatabase
import com.selvero.xyxpos.core.data.db.CoreKeyValueInsertionAdapter
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter
import com.selvero.xyxpos.core.log.CoreLogger
import com.printer.sdk.utils.XLog
import kotlin.ExceptionsKt
import kotlin.text.HexFormatKt
import okhttp3.Dispatcher
import okhttp3.MultipartBody

/**
 * Writes the rows of one master-data table snapshot into the local database per call. Rows are
 * either inserted or, for core_key_value, inserted or replaced; nothing is deleted here.
 */
object MasterDataSyncCodec {
    private const val TAG = "MasterDataSyncCodec"

    // Picks the DAO for the snapshot's table, turns each raw row into an entity
    // and writes the batch; unknown tables are only logged.
    @JvmStatic
    fun applyTable(database: CoreRoomDatabase, snapshot: MasterDataTableSnapshot) {
        // Dispatch is by exact table name. An unrecognised name reaches the else branch, which
        // only logs and returns without throwing. The goods tables read the current shop id once
        // for each row while mapping.
        when (snapshot.tableName) {
            "shop_info" -> database.shopInfoDao().insertAll(snapshot.rows.map { toShopInfoEntity(it) })
            "pay_channel" -> {
                val dao = database.payChannelDao()
                // Rows are converted before the transaction opens, so an exception in a converter
                // leaves no transaction begun and nothing written for this table.
                val list = snapshot.rows.map { toPayChannelEntity(it) }
                val builder = dao as MultipartBody.Builder
                val db: RoomDatabase = builder.boundary as CoreRoomDatabase_Impl
                // This is a blocking transaction on the calling thread, and the assertion rejects
                // a call made while a suspending transaction is active on this database.
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                // The whole list goes in as one batch. If the insert throws,
                // setTransactionSuccessful is skipped and the finally block ends the transaction
                // without it, rolling back every row of this table.
                try {
                    (builder.type as SyncLedgerInsertionAdapter).insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    // endTransaction must run on every path, or the database would be left with an
                    // open transaction after a failed insert.
                    db.endTransaction()
                }
            }
            "shop_pay_channel" -> {
                val dao = database.shopPayChannelDao()
                // Same single-transaction batch as pay_channel: rows are mapped first, then all
                // inserted or none.
                val list = snapshot.rows.map { toShopPayChannelEntity(it) }
                val builder = dao as MultipartBody.Builder
                val db: RoomDatabase = builder.boundary as CoreRoomDatabase_Impl
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                try {
                    (builder.type as SyncLedgerInsertionAdapter).insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            "shop_payee_bill" -> database.shopPayeeBillDao().insertAll(snapshot.rows.map { toShopPayeeBillEntity(it) })
            "shop_scan_config" -> database.shopScanConfigDao().insertAll(snapshot.rows.map { toShopScanConfigEntity(it) })
            "employee_user" -> {
                val dao = database.employeeUserDao()
                // Mapping happens before the transaction, so a bad row aborts this table before
                // anything is written or marked.
                val list = snapshot.rows.map { toEmployeeUserEntity(it) }
                val dispatcher = dao as Dispatcher
                val db: RoomDatabase = dispatcher.executorServiceOrNull as CoreRoomDatabase_Impl
                db.assertNotSuspendingTransaction()
                db.beginTransaction()
                try {
                    (dispatcher.readyAsyncCalls as CoreKeyValueInsertionAdapter).insert(list)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // This runs only after endTransaction returns normally. An exception from the
                // insert propagates past it, so a rolled-back batch is never marked. An empty
                // snapshot still commits an empty batch and is still marked.
                EmployeeInfoManager.markSnapshotCommitted(database, ShopDataScope.requireCurrentShopId())
            }
            "shop_stall" -> database.shopStallDao().insertAll(snapshot.rows.map { toShopStallEntity(it) })
            "shop_service_fee" -> database.shopServiceFeeDao().insertAll(snapshot.rows.map { toShopServiceFeeEntity(it) })
            "shop_tax_fee" -> database.shopTaxFeeDao().insertAll(snapshot.rows.map { toShopTaxFeeEntity(it) })
            "shop_additional_fee" -> database.shopAdditionalFeeDao().insertAll(snapshot.rows.map { toShopAdditionalFeeEntity(it) })
            "desk_model" -> {
                val dao = database.deskModelDao()
                // Rows are mapped outside the transaction. All desk_model rows are then inserted
                // together or, on failure, none are.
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
                // Same all-or-nothing batch as desk_model, applied to desk_area rows.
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
                // Same all-or-nothing batch as desk_model, applied to desk_info rows.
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
            "ad_material" -> database.adMaterialDao().insertAll(snapshot.rows.map { toAdMaterialEntity(it) })
            "ad_plan" -> database.adPlanDao().insertAll(snapshot.rows.map { toAdPlanEntity(it) })
            "mem_recharge_setting" -> database.memRechargeSettingDao()
                .insertAll(snapshot.rows.map { toMemRechargeSettingEntity(it) })
            "shop_cash_denomination" -> database.shopCashDenominationDao()
                .insertAll(snapshot.rows.map { toShopCashDenominationEntity(it) })
            "shop_erase_config" -> database.shopEraseConfigDao()
                .insertAll(snapshot.rows.map { toShopEraseConfigEntity(it) })
            "goods_category" -> database.goodsCategoryDao().insertAll(snapshot.rows.map { map ->
                HexFormatKt.category(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_unit" -> database.goodsUnitDao().insertAll(snapshot.rows.map { map ->
                HexFormatKt.unit(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_label" -> database.goodsLabelDao().insertAll(snapshot.rows.map { map ->
                HexFormatKt.label(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_specification" -> database.goodsSpecificationDao().insertAll(snapshot.rows.map { map ->
                HexFormatKt.specification(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_practice_category" -> database.goodsPracticeCategoryDao()
                .insertAll(snapshot.rows.map { map ->
                    HexFormatKt.practiceCategory(map, ShopDataScope.requireCurrentShopId())
                })
            "goods_practice" -> database.goodsPracticeDao().insertAll(snapshot.rows.map { map ->
                ExceptionsKt.practice(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_ingredient_category" -> database.goodsIngredientCategoryDao()
                .insertAll(snapshot.rows.map { map ->
                    HexFormatKt.ingredientCategory(map, ShopDataScope.requireCurrentShopId())
                })
            "goods_ingredient" -> database.goodsIngredientDao().insertAll(snapshot.rows.map { map ->
                ExceptionsKt.ingredient(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_info" -> database.goodsInfoDao().insertAll(snapshot.rows.map { map ->
                ExceptionsKt.goods(map, ShopDataScope.requireCurrentShopId())
            })
            "goods_package" -> database.goodsPackageDao().insertAll(snapshot.rows.map { map ->
                ExceptionsKt.goodsPackage(map, ShopDataScope.requireCurrentShopId())
            })
            "ass_goods_label" -> database.assGoodsLabelDao().insertAll(snapshot.rows.map { map ->
                ExceptionsKt.labelRelation(map, ShopDataScope.requireCurrentShopId())
            })
            "ass_goods_specification" -> database.assGoodsSpecificationDao()
                .insertAll(snapshot.rows.map { map ->
                    XLog.decode(map, ShopDataScope.requireCurrentShopId())
                })
            "ass_goods_practice" -> database.assGoodsPracticeDao().insertAll(snapshot.rows.map { map ->
                ExceptionsKt.practiceRelation(map, ShopDataScope.requireCurrentShopId())
            })
            "ass_goods_ingredient" -> database.assGoodsIngredientDao().insertAll(snapshot.rows.map { map ->
                ExceptionsKt.ingredientRelation(map, ShopDataScope.requireCurrentShopId())
            })
            "ass_package_goods" -> database.assPackageGoodsDao().insertAll(snapshot.rows.map { map ->
                ExceptionsKt.packageRelation(map, ShopDataScope.requireCurrentShopId())
            })
            "core_key_value" -> database.coreKeyValueDao().insertOrReplaceAll(
                snapshot.rows.map { row ->
                    XLog.decode(row)
                }
            )
            else -> CoreLogger.w(TAG, "skip unknown master data table=${snapshot.tableName}")
        }
    }
}
