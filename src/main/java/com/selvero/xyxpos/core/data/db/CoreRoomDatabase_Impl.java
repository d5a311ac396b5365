/*
 * Opens the app's core SQLite file through a Room open helper and lists the tables that change
 * observers watch. It also hands out one lazily created data-access object per DAO type. Each
 * accessor reads its volatile field first, then locks the database object itself to build the
 * instance once, so every accessor shares one monitor. The converter map, spec set and migration
 * list report no type converters, no auto-migration specs and no auto-migrations. clearAllTables
 * empties every tracked table in one transaction, then checkpoints the write-ahead log and
 * compacts the file.
 */
package com.selvero.xyxpos.core.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao;
import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao_Impl;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao_Impl;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao_Impl;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao_Impl;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao_Impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the abstract accessors of CoreRoomDatabase. The suppression covers unchecked and
 * deprecation warnings for the whole class, so new warnings of those kinds added by edits here
 * will not show either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CoreRoomDatabase_Impl extends CoreRoomDatabase {
  // Each DAO field starts null and is set at most once, by its accessor. Because the field is
  // volatile, a thread that reads it without the lock sees either null or a fully built instance,
  // never a partly constructed one.
  private volatile CoreKeyValueDao _coreKeyValueDao;

  private volatile EmployeeUserDao _employeeUserDao;

  private volatile AdPlanDao _adPlanDao;

  private volatile AdMaterialDao _adMaterialDao;

  private volatile DeskAreaDao _deskAreaDao;

  private volatile DeskInfoDao _deskInfoDao;

  private volatile DeskModelDao _deskModelDao;

  private volatile DeskRecordDao _deskRecordDao;

  private volatile GoodsCategoryDao _goodsCategoryDao;

  private volatile GoodsUnitDao _goodsUnitDao;

  private volatile GoodsLabelDao _goodsLabelDao;

  private volatile GoodsInfoDao _goodsInfoDao;

  private volatile GoodsPackageDao _goodsPackageDao;

  private volatile GoodsInventoryDao _goodsInventoryDao;

  private volatile GoodsInventoryLockDao _goodsInventoryLockDao;

  private volatile GoodsSpecificationDao _goodsSpecificationDao;

  private volatile GoodsPracticeCategoryDao _goodsPracticeCategoryDao;

  private volatile GoodsPracticeDao _goodsPracticeDao;

  private volatile GoodsIngredientCategoryDao _goodsIngredientCategoryDao;

  private volatile GoodsIngredientDao _goodsIngredientDao;

  private volatile AssGoodsSpecificationDao _assGoodsSpecificationDao;

  private volatile AssGoodsPracticeDao _assGoodsPracticeDao;

  private volatile AssGoodsIngredientDao _assGoodsIngredientDao;

  private volatile AssPackageGoodsDao _assPackageGoodsDao;

  private volatile AssGoodsLabelDao _assGoodsLabelDao;

  private volatile OrderInfoDao _orderInfoDao;

  private volatile OrderInfoDetailDao _orderInfoDetailDao;

  private volatile OrderAuditRequestSnapshotDao _orderAuditRequestSnapshotDao;

  private volatile OrderApprovalContinuationDao _orderApprovalContinuationDao;

  private volatile OrderFlowConfigDao _orderFlowConfigDao;

  private volatile OrderGoodsItemDao _orderGoodsItemDao;

  private volatile OrderPaymentDao _orderPaymentDao;

  private volatile OrderPaymentTransactionDao _orderPaymentTransactionDao;

  private volatile OrderPackageItemDao _orderPackageItemDao;

  private volatile OrderTaxRecordDao _orderTaxRecordDao;

  private volatile OrderAdditionalRecordDao _orderAdditionalRecordDao;

  private volatile OrderProcessDao _orderProcessDao;

  // Its interface comes from another package than most fields here, but it is cached and created
  // exactly like the others.
  private volatile OrderProcessPersistenceDao _orderProcessPersistenceDao;

  private volatile HoldOrderDao _holdOrderDao;

  private volatile HandoverRecordDao _handoverRecordDao;

  private volatile MemberRechargeRecordDao _memberRechargeRecordDao;

  private volatile MemRechargeSettingDao _memRechargeSettingDao;

  private volatile PayChannelDao _payChannelDao;

  private volatile ShopAdditionalFeeDao _shopAdditionalFeeDao;

  private volatile ShopCashDenominationDao _shopCashDenominationDao;

  private volatile ShopEraseConfigDao _shopEraseConfigDao;

  private volatile ShopInfoDao _shopInfoDao;

  private volatile ShopNoteDao _shopNoteDao;

  private volatile ShopPayChannelDao _shopPayChannelDao;

  private volatile ShopPayeeBillDao _shopPayeeBillDao;

  private volatile ShopScanConfigDao _shopScanConfigDao;

  private volatile ShopStallDao _shopStallDao;

  private volatile ShopServiceFeeDao _shopServiceFeeDao;

  private volatile ShopTaxFeeDao _shopTaxFeeDao;

  private volatile PrinterConfigDao _printerConfigDao;

  private volatile SyncLedgerDao _syncLedgerDao;

  private volatile BusinessDataResetDao _businessDataResetDao;

  // This is the last field declared, yet its converter-map entry is second. The map is a HashMap,
  // so entry order carries no meaning there.
  private volatile DiningQueueDao _diningQueueDao;

  // Tells Room, per DAO interface, which type-converter classes that DAO needs. Every entry is an
  // empty list, so no DAO here asks for converters.
  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // A new map is built on each call, so a change one caller makes to the returned map does not
    // reach the next caller.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keys are the DAO interfaces, not their _Impl classes; a new accessor's interface would be
    // added here the same way.
    _typeConvertersMap.put(CoreKeyValueDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(DiningQueueDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(EmployeeUserDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AdPlanDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AdMaterialDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(DeskAreaDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(DeskInfoDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(DeskModelDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(DeskRecordDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsCategoryDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsUnitDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsLabelDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsInfoDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsPackageDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsInventoryDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsInventoryLockDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsSpecificationDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsPracticeCategoryDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsPracticeDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsIngredientCategoryDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(GoodsIngredientDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AssGoodsSpecificationDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AssGoodsPracticeDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AssGoodsIngredientDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AssPackageGoodsDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AssGoodsLabelDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderInfoDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderInfoDetailDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderAuditRequestSnapshotDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderApprovalContinuationDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderFlowConfigDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderGoodsItemDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderPaymentDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderPaymentTransactionDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderPackageItemDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderTaxRecordDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderAdditionalRecordDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderProcessDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(OrderProcessPersistenceDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(HoldOrderDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(HandoverRecordDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(MemberRechargeRecordDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(MemRechargeSettingDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(PayChannelDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopAdditionalFeeDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopCashDenominationDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopEraseConfigDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopInfoDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopNoteDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopPayChannelDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopPayeeBillDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopScanConfigDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopStallDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopServiceFeeDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ShopTaxFeeDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(PrinterConfigDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(SyncLedgerDao.class, Collections.<Class<?>>emptyList());
    // Last entry. Each DAO interface appears once as a key, so no put overwrites an earlier one.
    _typeConvertersMap.put(BusinessDataResetDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  // No auto-migration specs are required; the returned set is empty and can be modified.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Receives the spec instances Room built from the set above. Since that set is empty, the map
  // argument is not read and no automatic migration steps are added.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Arrays.asList over a zero-length array gives a fixed-size empty list. It can be read, but
    // add or remove throws UnsupportedOperationException.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  // Pairs the Room callback with the Android framework helper. The callback handles create, open
  // and version checks through CoreRoomOpenHelperDelegate, and the framework helper actually opens
  // the file.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate carries schema version 28, and the hash names its table layout; Room keeps the
    // hash in room_master_table and refuses a file written under another one. Raising the version
    // needs a migration path in the configuration; without one, an older file will not open
    // unless the configuration permits destructive fallback.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new CoreRoomOpenHelperDelegate(this, 28), "120660f2a5443891291dba80b47cf7a5", "120660f2a5443891291dba80b47cf7a5");
    // The file name is fixed here, and config.context resolves it in the app's database directory.
    // Renaming it would open a new, empty file and leave the old data unused.
    final SupportSQLiteOpenHelper _helper = new FrameworkSQLiteOpenHelper(config.context, "core_room.db", _openCallback);
    return _helper;
  }

  // Builds the tracker that records which of these tables a write touched, so observable queries
  // over them run again.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Empty: no full-text-search shadow tables map onto content tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty: there are no database views, so no view needs expanding to its base tables.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These are table names, not DAO names; several, such as order_process_upload_task or
    // printer_scene_binding, have no accessor named after them. A table missing from this list
    // would not notify observers when it changes. clearAllTables deletes from exactly this set of
    // tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "core_key_value","employee_user","ad_plan","ad_material","desk_area","desk_info","desk_model","desk_record","goods_category","goods_unit","goods_label","goods_info","goods_package","goods_inventory","goods_inventory_lock","goods_specification","goods_practice_category","goods_practice","goods_ingredient_category","goods_ingredient","ass_goods_specification","ass_goods_practice","ass_goods_ingredient","ass_package_goods","ass_goods_label","order_info","order_info_detail","order_audit_request_snapshot","order_approval_continuation","order_flow_config","order_goods_item","order_package_item","order_payment","order_payment_transaction","order_tax_record","order_additional_record","order_process","order_process_order_link","order_process_upload_boundary","order_process_upload_task","order_backend_acknowledgement","handover_record","member_recharge_record","mem_recharge_setting","pay_channel","shop_additional_fee","shop_cash_denomination","shop_erase_config","shop_info","shop_note","shop_pay_channel","shop_payee_bill","shop_scan_config","shop_stall","shop_service_fee","shop_tax_fee","printer_device_config","printer_scene_binding","printer_document_rule","printer_runtime_status","hold_order","sync_outbox_event","sync_inbox_event","dining_queue_ticket","dining_queue_counter");
  }

  // Empties every tracked table but keeps the schema and Room's own metadata table, so the file
  // opens under the same identity hash afterwards.
  @Override
  public void clearAllTables() {
    // Throws before any work starts if called on the main thread, because the deletes, checkpoint
    // and VACUUM all block on disk I/O.
    super.assertNotMainThread();
    // Fetched before the try so the finally block can use it. If opening fails here, nothing below
    // runs and no transaction begins.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes below commit together or not at all; endTransaction in the finally block
      // closes this transaction on every path.
      super.beginTransaction();
      // Moves foreign-key checks to commit time, so a parent table may be emptied before its
      // children without failing midway. The setting ends with the transaction.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Each DELETE has no WHERE clause, so it removes every row. With foreign-key checks
      // deferred, the order of these statements does not decide whether the commit succeeds, as
      // long as every related table is emptied here too.
      _db.execSQL("DELETE FROM `core_key_value`");
      _db.execSQL("DELETE FROM `employee_user`");
      _db.execSQL("DELETE FROM `ad_plan`");
      _db.execSQL("DELETE FROM `ad_material`");
      _db.execSQL("DELETE FROM `desk_area`");
      _db.execSQL("DELETE FROM `desk_info`");
      _db.execSQL("DELETE FROM `desk_model`");
      _db.execSQL("DELETE FROM `desk_record`");
      _db.execSQL("DELETE FROM `goods_category`");
      _db.execSQL("DELETE FROM `goods_unit`");
      _db.execSQL("DELETE FROM `goods_label`");
      _db.execSQL("DELETE FROM `goods_info`");
      _db.execSQL("DELETE FROM `goods_package`");
      _db.execSQL("DELETE FROM `goods_inventory`");
      _db.execSQL("DELETE FROM `goods_inventory_lock`");
      _db.execSQL("DELETE FROM `goods_specification`");
      _db.execSQL("DELETE FROM `goods_practice_category`");
      _db.execSQL("DELETE FROM `goods_practice`");
      _db.execSQL("DELETE FROM `goods_ingredient_category`");
      _db.execSQL("DELETE FROM `goods_ingredient`");
      _db.execSQL("DELETE FROM `ass_goods_specification`");
      _db.execSQL("DELETE FROM `ass_goods_practice`");
      _db.execSQL("DELETE FROM `ass_goods_ingredient`");
      _db.execSQL("DELETE FROM `ass_package_goods`");
      _db.execSQL("DELETE FROM `ass_goods_label`");
      _db.execSQL("DELETE FROM `order_info`");
      _db.execSQL("DELETE FROM `order_info_detail`");
      _db.execSQL("DELETE FROM `order_audit_request_snapshot`");
      _db.execSQL("DELETE FROM `order_approval_continuation`");
      _db.execSQL("DELETE FROM `order_flow_config`");
      _db.execSQL("DELETE FROM `order_goods_item`");
      _db.execSQL("DELETE FROM `order_package_item`");
      _db.execSQL("DELETE FROM `order_payment`");
      _db.execSQL("DELETE FROM `order_payment_transaction`");
      _db.execSQL("DELETE FROM `order_tax_record`");
      _db.execSQL("DELETE FROM `order_additional_record`");
      // The order departs from the tracker list here: link and upload-task rows go before
      // order_process, and the upload boundary after it. With deferred checks, any such order
      // passes at commit.
      _db.execSQL("DELETE FROM `order_process_order_link`");
      _db.execSQL("DELETE FROM `order_process_upload_task`");
      _db.execSQL("DELETE FROM `order_process`");
      _db.execSQL("DELETE FROM `order_process_upload_boundary`");
      _db.execSQL("DELETE FROM `order_backend_acknowledgement`");
      _db.execSQL("DELETE FROM `handover_record`");
      _db.execSQL("DELETE FROM `member_recharge_record`");
      _db.execSQL("DELETE FROM `mem_recharge_setting`");
      _db.execSQL("DELETE FROM `pay_channel`");
      _db.execSQL("DELETE FROM `shop_additional_fee`");
      _db.execSQL("DELETE FROM `shop_cash_denomination`");
      _db.execSQL("DELETE FROM `shop_erase_config`");
      _db.execSQL("DELETE FROM `shop_info`");
      _db.execSQL("DELETE FROM `shop_note`");
      _db.execSQL("DELETE FROM `shop_pay_channel`");
      _db.execSQL("DELETE FROM `shop_payee_bill`");
      _db.execSQL("DELETE FROM `shop_scan_config`");
      _db.execSQL("DELETE FROM `shop_stall`");
      _db.execSQL("DELETE FROM `shop_service_fee`");
      _db.execSQL("DELETE FROM `shop_tax_fee`");
      _db.execSQL("DELETE FROM `printer_device_config`");
      _db.execSQL("DELETE FROM `printer_scene_binding`");
      _db.execSQL("DELETE FROM `printer_document_rule`");
      _db.execSQL("DELETE FROM `printer_runtime_status`");
      _db.execSQL("DELETE FROM `hold_order`");
      _db.execSQL("DELETE FROM `sync_outbox_event`");
      _db.execSQL("DELETE FROM `sync_inbox_event`");
      // The two dining-queue tables go last, matching their place at the end of the tracker list.
      _db.execSQL("DELETE FROM `dining_queue_ticket`");
      _db.execSQL("DELETE FROM `dining_queue_counter`");
      // Marks success only after every delete ran. An exception from any delete skips this line,
      // and endTransaction then rolls all of them back.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back. The finally block runs on failure too, so the checkpoint and VACUUM
      // below also run after a rolled-back clear. An exception thrown by them would replace the
      // original one.
      super.endTransaction();
      // A FULL checkpoint copies committed log frames into the main file, so cleared rows leave
      // the log too. The cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped while any transaction is still open on
      // this connection, for example one the caller began before calling this method.
      if (!_db.inTransaction()) {
        // Rebuilds the file so the pages freed by the deletes are given back and the file shrinks.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Returns the single CoreKeyValueDao for this database and creates it on first use. The unlocked
  // read lets later calls skip locking. The second check inside the lock stops two threads that
  // both saw null from building two instances.
  @Override
  @NonNull
  public CoreKeyValueDao coreKeyValueDao() {
    // Fast path: the field is only ever set from null to an instance and never cleared, so a
    // non-null read can be returned without locking.
    if (_coreKeyValueDao != null) {
      return _coreKeyValueDao;
    } else {
      // Locks the database object itself, the same monitor every accessor here uses, so building
      // one DAO briefly blocks first calls to all the others.
      synchronized(this) {
        // A thread that waited for the lock finds the field already set here and skips
        // construction.
        if(_coreKeyValueDao == null) {
          // The instance is given this database, so its queries go through this object's open
          // helper and transactions.
          _coreKeyValueDao = new CoreKeyValueDao_Impl(this);
        }
        // Returned inside the lock, so the caller gets the value this thread stored or the one the
        // earlier thread stored.
        return _coreKeyValueDao;
      }
    }
  }

  // Same double-checked pattern as coreKeyValueDao: the first caller builds EmployeeUserDao_Impl
  // with this database, and every later caller gets that same object.
  @Override
  @NonNull
  public EmployeeUserDao employeeUserDao() {
    if (_employeeUserDao != null) {
      return _employeeUserDao;
    } else {
      synchronized(this) {
        if(_employeeUserDao == null) {
          _employeeUserDao = new EmployeeUserDao_Impl(this);
        }
        return _employeeUserDao;
      }
    }
  }

  // Never returns null. If the field is empty, the locked branch assigns it before returning, so
  // the @NonNull promise holds on both paths.
  @Override
  @NonNull
  public AdPlanDao adPlanDao() {
    if (_adPlanDao != null) {
      return _adPlanDao;
    } else {
      synchronized(this) {
        if(_adPlanDao == null) {
          _adPlanDao = new AdPlanDao_Impl(this);
        }
        return _adPlanDao;
      }
    }
  }

  // Creation is lazy, so no AdMaterialDao_Impl exists until some caller asks for one; opening the
  // database does not build it.
  @Override
  @NonNull
  public AdMaterialDao adMaterialDao() {
    if (_adMaterialDao != null) {
      return _adMaterialDao;
    } else {
      synchronized(this) {
        if(_adMaterialDao == null) {
          _adMaterialDao = new AdMaterialDao_Impl(this);
        }
        return _adMaterialDao;
      }
    }
  }

  // Suppose threads A and B both read null. A takes the lock and builds the instance; B then finds
  // the field set on the inner check and returns A's object.
  @Override
  @NonNull
  public DeskAreaDao deskAreaDao() {
    if (_deskAreaDao != null) {
      return _deskAreaDao;
    } else {
      synchronized(this) {
        if(_deskAreaDao == null) {
          _deskAreaDao = new DeskAreaDao_Impl(this);
        }
        return _deskAreaDao;
      }
    }
  }

  // There is one instance per database object; a second CoreRoomDatabase_Impl would build its own
  // DeskInfoDao_Impl bound to itself.
  @Override
  @NonNull
  public DeskInfoDao deskInfoDao() {
    if (_deskInfoDao != null) {
      return _deskInfoDao;
    } else {
      synchronized(this) {
        if(_deskInfoDao == null) {
          _deskInfoDao = new DeskInfoDao_Impl(this);
        }
        return _deskInfoDao;
      }
    }
  }

  // The field is volatile, so the outer read here sees either null or a complete
  // DeskModelDao_Impl.
  @Override
  @NonNull
  public DeskModelDao deskModelDao() {
    if (_deskModelDao != null) {
      return _deskModelDao;
    } else {
      synchronized(this) {
        if(_deskModelDao == null) {
          _deskModelDao = new DeskModelDao_Impl(this);
        }
        return _deskModelDao;
      }
    }
  }

  // The fast path reads the field twice, in the check and in the return. Since the field only
  // changes from null to an instance, both reads give the same object.
  @Override
  @NonNull
  public DeskRecordDao deskRecordDao() {
    if (_deskRecordDao != null) {
      return _deskRecordDao;
    } else {
      synchronized(this) {
        if(_deskRecordDao == null) {
          _deskRecordDao = new DeskRecordDao_Impl(this);
        }
        return _deskRecordDao;
      }
    }
  }

  // GoodsCategoryDao_Impl is constructed while the database lock is held, so a slow constructor
  // would delay every other accessor's first call.
  @Override
  @NonNull
  public GoodsCategoryDao goodsCategoryDao() {
    if (_goodsCategoryDao != null) {
      return _goodsCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsCategoryDao == null) {
          _goodsCategoryDao = new GoodsCategoryDao_Impl(this);
        }
        return _goodsCategoryDao;
      }
    }
  }

  // A new DAO follows this shape: a volatile field; an accessor with the outer check; a
  // synchronized(this) block with the inner check; and an entry in getRequiredTypeConverters.
  @Override
  @NonNull
  public GoodsUnitDao goodsUnitDao() {
    if (_goodsUnitDao != null) {
      return _goodsUnitDao;
    } else {
      synchronized(this) {
        if(_goodsUnitDao == null) {
          _goodsUnitDao = new GoodsUnitDao_Impl(this);
        }
        return _goodsUnitDao;
      }
    }
  }

  // If GoodsLabelDao_Impl's constructor throws, the field stays null and the exception reaches the
  // caller; the next call tries to build it again.
  @Override
  @NonNull
  public GoodsLabelDao goodsLabelDao() {
    if (_goodsLabelDao != null) {
      return _goodsLabelDao;
    } else {
      synchronized(this) {
        if(_goodsLabelDao == null) {
          _goodsLabelDao = new GoodsLabelDao_Impl(this);
        }
        return _goodsLabelDao;
      }
    }
  }

  // Callers may keep the returned GoodsInfoDao; each call returns the same reference for the life
  // of this database object.
  @Override
  @NonNull
  public GoodsInfoDao goodsInfoDao() {
    if (_goodsInfoDao != null) {
      return _goodsInfoDao;
    } else {
      synchronized(this) {
        if(_goodsInfoDao == null) {
          _goodsInfoDao = new GoodsInfoDao_Impl(this);
        }
        return _goodsInfoDao;
      }
    }
  }

  // Nothing here resets the field, so the instance survives clearAllTables; clearing removes rows,
  // not these objects.
  @Override
  @NonNull
  public GoodsPackageDao goodsPackageDao() {
    if (_goodsPackageDao != null) {
      return _goodsPackageDao;
    } else {
      synchronized(this) {
        if(_goodsPackageDao == null) {
          _goodsPackageDao = new GoodsPackageDao_Impl(this);
        }
        return _goodsPackageDao;
      }
    }
  }

  // The lock only guards creation. Whether queries on the returned DAO may run at the same time is
  // up to GoodsInventoryDao_Impl, not this accessor.
  @Override
  @NonNull
  public GoodsInventoryDao goodsInventoryDao() {
    if (_goodsInventoryDao != null) {
      return _goodsInventoryDao;
    } else {
      synchronized(this) {
        if(_goodsInventoryDao == null) {
          _goodsInventoryDao = new GoodsInventoryDao_Impl(this);
        }
        return _goodsInventoryDao;
      }
    }
  }

  // Separate from goodsInventoryDao: each has its own field and instance, though the same lock
  // guards both.
  @Override
  @NonNull
  public GoodsInventoryLockDao goodsInventoryLockDao() {
    if (_goodsInventoryLockDao != null) {
      return _goodsInventoryLockDao;
    } else {
      synchronized(this) {
        if(_goodsInventoryLockDao == null) {
          _goodsInventoryLockDao = new GoodsInventoryLockDao_Impl(this);
        }
        return _goodsInventoryLockDao;
      }
    }
  }

  // The first call pays for building GoodsSpecificationDao_Impl; later calls cost one volatile
  // read.
  @Override
  @NonNull
  public GoodsSpecificationDao goodsSpecificationDao() {
    if (_goodsSpecificationDao != null) {
      return _goodsSpecificationDao;
    } else {
      synchronized(this) {
        if(_goodsSpecificationDao == null) {
          _goodsSpecificationDao = new GoodsSpecificationDao_Impl(this);
        }
        return _goodsSpecificationDao;
      }
    }
  }

  // Same lazy single-instance creation, bound to this database.
  @Override
  @NonNull
  public GoodsPracticeCategoryDao goodsPracticeCategoryDao() {
    if (_goodsPracticeCategoryDao != null) {
      return _goodsPracticeCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsPracticeCategoryDao == null) {
          _goodsPracticeCategoryDao = new GoodsPracticeCategoryDao_Impl(this);
        }
        return _goodsPracticeCategoryDao;
      }
    }
  }

  // If the outer check sees null, control enters the locked block, where the field is checked
  // again before anything is built.
  @Override
  @NonNull
  public GoodsPracticeDao goodsPracticeDao() {
    if (_goodsPracticeDao != null) {
      return _goodsPracticeDao;
    } else {
      synchronized(this) {
        if(_goodsPracticeDao == null) {
          _goodsPracticeDao = new GoodsPracticeDao_Impl(this);
        }
        return _goodsPracticeDao;
      }
    }
  }

  // The returned object is the one held in the field, so it is the same instance any other thread
  // already received.
  @Override
  @NonNull
  public GoodsIngredientCategoryDao goodsIngredientCategoryDao() {
    if (_goodsIngredientCategoryDao != null) {
      return _goodsIngredientCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsIngredientCategoryDao == null) {
          _goodsIngredientCategoryDao = new GoodsIngredientCategoryDao_Impl(this);
        }
        return _goodsIngredientCategoryDao;
      }
    }
  }

  // The first caller creates GoodsIngredientDao_Impl; callers that arrive while the lock is held
  // wait, then reuse it.
  @Override
  @NonNull
  public GoodsIngredientDao goodsIngredientDao() {
    if (_goodsIngredientDao != null) {
      return _goodsIngredientDao;
    } else {
      synchronized(this) {
        if(_goodsIngredientDao == null) {
          _goodsIngredientDao = new GoodsIngredientDao_Impl(this);
        }
        return _goodsIngredientDao;
      }
    }
  }

  // Lazily creates AssGoodsSpecificationDao_Impl once per database object and returns it on every
  // call.
  @Override
  @NonNull
  public AssGoodsSpecificationDao assGoodsSpecificationDao() {
    if (_assGoodsSpecificationDao != null) {
      return _assGoodsSpecificationDao;
    } else {
      synchronized(this) {
        if(_assGoodsSpecificationDao == null) {
          _assGoodsSpecificationDao = new AssGoodsSpecificationDao_Impl(this);
        }
        return _assGoodsSpecificationDao;
      }
    }
  }

  // Follows the same two-check pattern; dropping the inner check would let two waiting threads
  // each build an instance, leaving callers holding different objects.
  @Override
  @NonNull
  public AssGoodsPracticeDao assGoodsPracticeDao() {
    if (_assGoodsPracticeDao != null) {
      return _assGoodsPracticeDao;
    } else {
      synchronized(this) {
        if(_assGoodsPracticeDao == null) {
          _assGoodsPracticeDao = new AssGoodsPracticeDao_Impl(this);
        }
        return _assGoodsPracticeDao;
      }
    }
  }

  // Dropping volatile from the field would let the unlocked read see a reference to an object
  // whose constructor had not finished.
  @Override
  @NonNull
  public AssGoodsIngredientDao assGoodsIngredientDao() {
    if (_assGoodsIngredientDao != null) {
      return _assGoodsIngredientDao;
    } else {
      synchronized(this) {
        if(_assGoodsIngredientDao == null) {
          _assGoodsIngredientDao = new AssGoodsIngredientDao_Impl(this);
        }
        return _assGoodsIngredientDao;
      }
    }
  }

  // Built with this database; the DAO does not outlive the database object that made it, because
  // only this field refers to it here.
  @Override
  @NonNull
  public AssPackageGoodsDao assPackageGoodsDao() {
    if (_assPackageGoodsDao != null) {
      return _assPackageGoodsDao;
    } else {
      synchronized(this) {
        if(_assPackageGoodsDao == null) {
          _assPackageGoodsDao = new AssPackageGoodsDao_Impl(this);
        }
        return _assPackageGoodsDao;
      }
    }
  }

  // Returns the cached AssGoodsLabelDao, or builds it under the shared lock on the first call.
  @Override
  @NonNull
  public AssGoodsLabelDao assGoodsLabelDao() {
    if (_assGoodsLabelDao != null) {
      return _assGoodsLabelDao;
    } else {
      synchronized(this) {
        if(_assGoodsLabelDao == null) {
          _assGoodsLabelDao = new AssGoodsLabelDao_Impl(this);
        }
        return _assGoodsLabelDao;
      }
    }
  }

  // Same creation scheme; the outer null check keeps repeat calls from contending for the lock.
  @Override
  @NonNull
  public OrderInfoDao orderInfoDao() {
    if (_orderInfoDao != null) {
      return _orderInfoDao;
    } else {
      synchronized(this) {
        if(_orderInfoDao == null) {
          _orderInfoDao = new OrderInfoDao_Impl(this);
        }
        return _orderInfoDao;
      }
    }
  }

  // Created on first use, then reused for every later call on this database.
  @Override
  @NonNull
  public OrderInfoDetailDao orderInfoDetailDao() {
    if (_orderInfoDetailDao != null) {
      return _orderInfoDetailDao;
    } else {
      synchronized(this) {
        if(_orderInfoDetailDao == null) {
          _orderInfoDetailDao = new OrderInfoDetailDao_Impl(this);
        }
        return _orderInfoDetailDao;
      }
    }
  }

  // The instance is built only when this is first called, so code that never touches it pays
  // nothing for it.
  @Override
  @NonNull
  public OrderAuditRequestSnapshotDao orderAuditRequestSnapshotDao() {
    if (_orderAuditRequestSnapshotDao != null) {
      return _orderAuditRequestSnapshotDao;
    } else {
      synchronized(this) {
        if(_orderAuditRequestSnapshotDao == null) {
          _orderAuditRequestSnapshotDao = new OrderAuditRequestSnapshotDao_Impl(this);
        }
        return _orderAuditRequestSnapshotDao;
      }
    }
  }

  // Creation happens under synchronized(this); callers that lock the database object elsewhere for
  // their own reasons would also wait on this block.
  @Override
  @NonNull
  public OrderApprovalContinuationDao orderApprovalContinuationDao() {
    if (_orderApprovalContinuationDao != null) {
      return _orderApprovalContinuationDao;
    } else {
      synchronized(this) {
        if(_orderApprovalContinuationDao == null) {
          _orderApprovalContinuationDao = new OrderApprovalContinuationDao_Impl(this);
        }
        return _orderApprovalContinuationDao;
      }
    }
  }

  // Returns the single OrderFlowConfigDao_Impl bound to this database, building it on the first
  // call.
  @Override
  @NonNull
  public OrderFlowConfigDao orderFlowConfigDao() {
    if (_orderFlowConfigDao != null) {
      return _orderFlowConfigDao;
    } else {
      synchronized(this) {
        if(_orderFlowConfigDao == null) {
          _orderFlowConfigDao = new OrderFlowConfigDao_Impl(this);
        }
        return _orderFlowConfigDao;
      }
    }
  }

  // Same double-checked creation; the result is never null.
  @Override
  @NonNull
  public OrderGoodsItemDao orderGoodsItemDao() {
    if (_orderGoodsItemDao != null) {
      return _orderGoodsItemDao;
    } else {
      synchronized(this) {
        if(_orderGoodsItemDao == null) {
          _orderGoodsItemDao = new OrderGoodsItemDao_Impl(this);
        }
        return _orderGoodsItemDao;
      }
    }
  }

  // A second thread reaching the inner check after the first has built the instance returns that
  // instance rather than replacing it.
  @Override
  @NonNull
  public OrderPaymentDao orderPaymentDao() {
    if (_orderPaymentDao != null) {
      return _orderPaymentDao;
    } else {
      synchronized(this) {
        if(_orderPaymentDao == null) {
          _orderPaymentDao = new OrderPaymentDao_Impl(this);
        }
        return _orderPaymentDao;
      }
    }
  }

  // Lazily built and then shared by all callers on this database object.
  @Override
  @NonNull
  public OrderPaymentTransactionDao orderPaymentTransactionDao() {
    if (_orderPaymentTransactionDao != null) {
      return _orderPaymentTransactionDao;
    } else {
      synchronized(this) {
        if(_orderPaymentTransactionDao == null) {
          _orderPaymentTransactionDao = new OrderPaymentTransactionDao_Impl(this);
        }
        return _orderPaymentTransactionDao;
      }
    }
  }

  // Same pattern: the outer unlocked read, the locked inner check, then a single construction.
  @Override
  @NonNull
  public OrderPackageItemDao orderPackageItemDao() {
    if (_orderPackageItemDao != null) {
      return _orderPackageItemDao;
    } else {
      synchronized(this) {
        if(_orderPackageItemDao == null) {
          _orderPackageItemDao = new OrderPackageItemDao_Impl(this);
        }
        return _orderPackageItemDao;
      }
    }
  }

  // Built with this database, so its reads and writes go through the same open helper as every
  // other DAO here.
  @Override
  @NonNull
  public OrderTaxRecordDao orderTaxRecordDao() {
    if (_orderTaxRecordDao != null) {
      return _orderTaxRecordDao;
    } else {
      synchronized(this) {
        if(_orderTaxRecordDao == null) {
          _orderTaxRecordDao = new OrderTaxRecordDao_Impl(this);
        }
        return _orderTaxRecordDao;
      }
    }
  }

  // Created once on demand; later calls take the unlocked branch and return the field directly.
  @Override
  @NonNull
  public OrderAdditionalRecordDao orderAdditionalRecordDao() {
    if (_orderAdditionalRecordDao != null) {
      return _orderAdditionalRecordDao;
    } else {
      synchronized(this) {
        if(_orderAdditionalRecordDao == null) {
          _orderAdditionalRecordDao = new OrderAdditionalRecordDao_Impl(this);
        }
        return _orderAdditionalRecordDao;
      }
    }
  }

  // Returns the cached OrderProcessDao, building it under the shared lock on the first call.
  @Override
  @NonNull
  public OrderProcessDao orderProcessDao() {
    if (_orderProcessDao != null) {
      return _orderProcessDao;
    } else {
      synchronized(this) {
        if(_orderProcessDao == null) {
          _orderProcessDao = new OrderProcessDao_Impl(this);
        }
        return _orderProcessDao;
      }
    }
  }

  // Its _Impl class lives in a different package from most DAOs here, but it is created and cached
  // the same way.
  @Override
  @NonNull
  public OrderProcessPersistenceDao orderProcessPersistenceDao() {
    if (_orderProcessPersistenceDao != null) {
      return _orderProcessPersistenceDao;
    } else {
      synchronized(this) {
        if(_orderProcessPersistenceDao == null) {
          // Constructed with this database like the others, so it shares the same connection setup
          // and transaction handling.
          _orderProcessPersistenceDao = new OrderProcessPersistenceDao_Impl(this);
        }
        return _orderProcessPersistenceDao;
      }
    }
  }

  // Created on demand and reused afterwards; hold_order is one of the tables clearAllTables
  // empties, but this object is kept.
  @Override
  @NonNull
  public HoldOrderDao holdOrderDao() {
    if (_holdOrderDao != null) {
      return _holdOrderDao;
    } else {
      synchronized(this) {
        if(_holdOrderDao == null) {
          _holdOrderDao = new HoldOrderDao_Impl(this);
        }
        return _holdOrderDao;
      }
    }
  }

  // The same two-check creation under the database lock.
  @Override
  @NonNull
  public HandoverRecordDao handoverRecordDao() {
    if (_handoverRecordDao != null) {
      return _handoverRecordDao;
    } else {
      synchronized(this) {
        if(_handoverRecordDao == null) {
          _handoverRecordDao = new HandoverRecordDao_Impl(this);
        }
        return _handoverRecordDao;
      }
    }
  }

  // Once built, the instance is returned without locking on every later call.
  @Override
  @NonNull
  public MemberRechargeRecordDao memberRechargeRecordDao() {
    if (_memberRechargeRecordDao != null) {
      return _memberRechargeRecordDao;
    } else {
      synchronized(this) {
        if(_memberRechargeRecordDao == null) {
          _memberRechargeRecordDao = new MemberRechargeRecordDao_Impl(this);
        }
        return _memberRechargeRecordDao;
      }
    }
  }

  // A separate accessor from memberRechargeRecordDao, with its own field and instance, guarded by
  // the same lock.
  @Override
  @NonNull
  public MemRechargeSettingDao memRechargeSettingDao() {
    if (_memRechargeSettingDao != null) {
      return _memRechargeSettingDao;
    } else {
      synchronized(this) {
        if(_memRechargeSettingDao == null) {
          _memRechargeSettingDao = new MemRechargeSettingDao_Impl(this);
        }
        return _memRechargeSettingDao;
      }
    }
  }

  // Lazily creates PayChannelDao_Impl once and returns it thereafter.
  @Override
  @NonNull
  public PayChannelDao payChannelDao() {
    if (_payChannelDao != null) {
      return _payChannelDao;
    } else {
      synchronized(this) {
        if(_payChannelDao == null) {
          _payChannelDao = new PayChannelDao_Impl(this);
        }
        return _payChannelDao;
      }
    }
  }

  // If two threads race on the first call, only one ShopAdditionalFeeDao_Impl is ever built and
  // both receive it.
  @Override
  @NonNull
  public ShopAdditionalFeeDao shopAdditionalFeeDao() {
    if (_shopAdditionalFeeDao != null) {
      return _shopAdditionalFeeDao;
    } else {
      synchronized(this) {
        if(_shopAdditionalFeeDao == null) {
          _shopAdditionalFeeDao = new ShopAdditionalFeeDao_Impl(this);
        }
        return _shopAdditionalFeeDao;
      }
    }
  }

  // Same creation scheme; the returned instance is bound to this database.
  @Override
  @NonNull
  public ShopCashDenominationDao shopCashDenominationDao() {
    if (_shopCashDenominationDao != null) {
      return _shopCashDenominationDao;
    } else {
      synchronized(this) {
        if(_shopCashDenominationDao == null) {
          _shopCashDenominationDao = new ShopCashDenominationDao_Impl(this);
        }
        return _shopCashDenominationDao;
      }
    }
  }

  // The first call builds the instance and every later call returns it unchanged.
  @Override
  @NonNull
  public ShopEraseConfigDao shopEraseConfigDao() {
    if (_shopEraseConfigDao != null) {
      return _shopEraseConfigDao;
    } else {
      synchronized(this) {
        if(_shopEraseConfigDao == null) {
          _shopEraseConfigDao = new ShopEraseConfigDao_Impl(this);
        }
        return _shopEraseConfigDao;
      }
    }
  }

  // The outer check avoids the lock once the field is set, and the inner check prevents a
  // duplicate during the first race.
  @Override
  @NonNull
  public ShopInfoDao shopInfoDao() {
    if (_shopInfoDao != null) {
      return _shopInfoDao;
    } else {
      synchronized(this) {
        if(_shopInfoDao == null) {
          _shopInfoDao = new ShopInfoDao_Impl(this);
        }
        return _shopInfoDao;
      }
    }
  }

  // Created lazily and kept for the life of this database object.
  @Override
  @NonNull
  public ShopNoteDao shopNoteDao() {
    if (_shopNoteDao != null) {
      return _shopNoteDao;
    } else {
      synchronized(this) {
        if(_shopNoteDao == null) {
          _shopNoteDao = new ShopNoteDao_Impl(this);
        }
        return _shopNoteDao;
      }
    }
  }

  // Separate from payChannelDao: each has its own field and _Impl instance.
  @Override
  @NonNull
  public ShopPayChannelDao shopPayChannelDao() {
    if (_shopPayChannelDao != null) {
      return _shopPayChannelDao;
    } else {
      synchronized(this) {
        if(_shopPayChannelDao == null) {
          _shopPayChannelDao = new ShopPayChannelDao_Impl(this);
        }
        return _shopPayChannelDao;
      }
    }
  }

  // Returns the shared ShopPayeeBillDao, building it under the database lock if it does not exist
  // yet.
  @Override
  @NonNull
  public ShopPayeeBillDao shopPayeeBillDao() {
    if (_shopPayeeBillDao != null) {
      return _shopPayeeBillDao;
    } else {
      synchronized(this) {
        if(_shopPayeeBillDao == null) {
          _shopPayeeBillDao = new ShopPayeeBillDao_Impl(this);
        }
        return _shopPayeeBillDao;
      }
    }
  }

  // Same double-checked creation; the result is never null on either branch.
  @Override
  @NonNull
  public ShopScanConfigDao shopScanConfigDao() {
    if (_shopScanConfigDao != null) {
      return _shopScanConfigDao;
    } else {
      synchronized(this) {
        if(_shopScanConfigDao == null) {
          _shopScanConfigDao = new ShopScanConfigDao_Impl(this);
        }
        return _shopScanConfigDao;
      }
    }
  }

  // Built once on demand; waiting threads reuse the instance built by the first thread.
  @Override
  @NonNull
  public ShopStallDao shopStallDao() {
    if (_shopStallDao != null) {
      return _shopStallDao;
    } else {
      synchronized(this) {
        if(_shopStallDao == null) {
          _shopStallDao = new ShopStallDao_Impl(this);
        }
        return _shopStallDao;
      }
    }
  }

  // Lazily creates ShopServiceFeeDao_Impl under the shared monitor and caches it in the volatile
  // field.
  @Override
  @NonNull
  public ShopServiceFeeDao shopServiceFeeDao() {
    if (_shopServiceFeeDao != null) {
      return _shopServiceFeeDao;
    } else {
      synchronized(this) {
        if(_shopServiceFeeDao == null) {
          _shopServiceFeeDao = new ShopServiceFeeDao_Impl(this);
        }
        return _shopServiceFeeDao;
      }
    }
  }

  // Same pattern; the first call pays for construction, and later calls cost one volatile read.
  @Override
  @NonNull
  public ShopTaxFeeDao shopTaxFeeDao() {
    if (_shopTaxFeeDao != null) {
      return _shopTaxFeeDao;
    } else {
      synchronized(this) {
        if(_shopTaxFeeDao == null) {
          _shopTaxFeeDao = new ShopTaxFeeDao_Impl(this);
        }
        return _shopTaxFeeDao;
      }
    }
  }

  // Its _Impl comes from the print persistence package. The printer tables it may touch are still
  // listed in the tracker and cleared by clearAllTables like any other.
  @Override
  @NonNull
  public PrinterConfigDao printerConfigDao() {
    if (_printerConfigDao != null) {
      return _printerConfigDao;
    } else {
      synchronized(this) {
        if(_printerConfigDao == null) {
          _printerConfigDao = new PrinterConfigDao_Impl(this);
        }
        return _printerConfigDao;
      }
    }
  }

  // Returns the single SyncLedgerDao for this database, creating it on first use.
  @Override
  @NonNull
  public SyncLedgerDao syncLedgerDao() {
    if (_syncLedgerDao != null) {
      return _syncLedgerDao;
    } else {
      synchronized(this) {
        if(_syncLedgerDao == null) {
          _syncLedgerDao = new SyncLedgerDao_Impl(this);
        }
        return _syncLedgerDao;
      }
    }
  }

  // Created on demand like the others; it is a separate path from clearAllTables, which clears
  // tables directly through the open helper.
  @Override
  @NonNull
  public BusinessDataResetDao businessDataResetDao() {
    if (_businessDataResetDao != null) {
      return _businessDataResetDao;
    } else {
      synchronized(this) {
        if(_businessDataResetDao == null) {
          _businessDataResetDao = new BusinessDataResetDao_Impl(this);
        }
        return _businessDataResetDao;
      }
    }
  }

  // The last accessor, with the same volatile field plus locked inner check; its interface is also
  // a key in the converter map.
  @Override
  @NonNull
  public DiningQueueDao diningQueueDao() {
    if (_diningQueueDao != null) {
      return _diningQueueDao;
    } else {
      synchronized(this) {
        if(_diningQueueDao == null) {
          _diningQueueDao = new DiningQueueDao_Impl(this);
        }
        return _diningQueueDao;
      }
    }
  }
}
