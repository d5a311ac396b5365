/*
 * Room database root for the point-of-sale core: it exposes one abstract accessor per DAO and two
 * hooks that the open helper delegate calls while opening the file. onSchemaCreated runs once,
 * only when a new file's tables have just been created; onSchemaOpened runs on every open. On a
 * new file the created hook comes first. The opened hook stores the connection and prepares change
 * tracking before any registered callback sees the database. As a result, callbacks can read and
 * write through it, and their writes reach observers.
 */
package com.selvero.xyxpos.core.data.db;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao;

/**
 * Room supplies the concrete subclass that implements every abstract accessor. Callers obtain DAOs
 * only through an instance of that subclass, never by constructing this class.
 */
public abstract class CoreRoomDatabase extends RoomDatabase {
    public static final int $stable = 8;

    /**
     * The first five accessors return hand-written DAOs from feature packages such as sync, dining
     * queue, order persistence, key-value storage and data reset. The remaining accessors return
     * table DAOs from the generated dao package. Each accessor hands back a DAO bound to this
     * database instance, so its queries share its connection and transactions.
     */
    public abstract SyncLedgerDao syncLedgerDao();
    public abstract DiningQueueDao diningQueueDao();
    public abstract OrderProcessPersistenceDao orderProcessPersistenceDao();
    public abstract CoreKeyValueDao coreKeyValueDao();
    public abstract BusinessDataResetDao businessDataResetDao();

    /**
     * Accessors for shop, employee, order, payment, handover, printer, fee, member, desk, goods,
     * inventory, advertising and association tables. A DAO type becomes reachable from the rest of
     * the app only once an abstract accessor for it is declared here.
     */
    public abstract ShopInfoDao shopInfoDao();
    public abstract EmployeeUserDao employeeUserDao();
    public abstract HoldOrderDao holdOrderDao();
    public abstract OrderInfoDao orderInfoDao();
    public abstract OrderInfoDetailDao orderInfoDetailDao();
    public abstract OrderProcessDao orderProcessDao();
    public abstract OrderPaymentTransactionDao orderPaymentTransactionDao();
    public abstract OrderAdditionalRecordDao orderAdditionalRecordDao();
    public abstract HandoverRecordDao handoverRecordDao();
    public abstract PrinterConfigDao printerConfigDao();
    public abstract ShopEraseConfigDao shopEraseConfigDao();
    public abstract ShopNoteDao shopNoteDao();
    public abstract ShopPayeeBillDao shopPayeeBillDao();
    public abstract ShopAdditionalFeeDao shopAdditionalFeeDao();
    public abstract ShopServiceFeeDao shopServiceFeeDao();
    public abstract ShopTaxFeeDao shopTaxFeeDao();
    public abstract ShopPayChannelDao shopPayChannelDao();
    public abstract PayChannelDao payChannelDao();
    public abstract MemberRechargeRecordDao memberRechargeRecordDao();
    public abstract MemRechargeSettingDao memRechargeSettingDao();
    public abstract DeskInfoDao deskInfoDao();
    public abstract DeskAreaDao deskAreaDao();
    public abstract DeskModelDao deskModelDao();
    public abstract DeskRecordDao deskRecordDao();
    public abstract GoodsUnitDao goodsUnitDao();
    public abstract GoodsInfoDao goodsInfoDao();
    public abstract GoodsPackageDao goodsPackageDao();
    public abstract GoodsCategoryDao goodsCategoryDao();
    public abstract GoodsSpecificationDao goodsSpecificationDao();
    public abstract GoodsLabelDao goodsLabelDao();
    public abstract GoodsPracticeCategoryDao goodsPracticeCategoryDao();
    public abstract GoodsPracticeDao goodsPracticeDao();
    public abstract GoodsInventoryDao goodsInventoryDao();
    public abstract GoodsInventoryLockDao goodsInventoryLockDao();
    public abstract GoodsIngredientCategoryDao goodsIngredientCategoryDao();
    public abstract GoodsIngredientDao goodsIngredientDao();
    public abstract OrderGoodsItemDao orderGoodsItemDao();
    public abstract OrderPackageItemDao orderPackageItemDao();
    public abstract OrderTaxRecordDao orderTaxRecordDao();
    public abstract OrderPaymentDao orderPaymentDao();
    public abstract OrderApprovalContinuationDao orderApprovalContinuationDao();
    public abstract OrderAuditRequestSnapshotDao orderAuditRequestSnapshotDao();
    public abstract OrderFlowConfigDao orderFlowConfigDao();
    public abstract AdPlanDao adPlanDao();
    public abstract AdMaterialDao adMaterialDao();
    public abstract ShopStallDao shopStallDao();
    public abstract ShopCashDenominationDao shopCashDenominationDao();
    public abstract ShopScanConfigDao shopScanConfigDao();
    public abstract AssGoodsIngredientDao assGoodsIngredientDao();
    public abstract AssGoodsLabelDao assGoodsLabelDao();
    public abstract AssGoodsPracticeDao assGoodsPracticeDao();
    public abstract AssGoodsSpecificationDao assGoodsSpecificationDao();
    public abstract AssPackageGoodsDao assPackageGoodsDao();

    /** Called by the open helper delegate after it created the tables of a new file. */
    final void onSchemaCreated(@NonNull final SupportSQLiteDatabase db) {
        // mCallbacks is the callback list inherited from RoomDatabase and may be null, so the loop
        // runs only when callbacks exist. With none, creating the schema has no further effect.
        if (mCallbacks != null) {
            for (final RoomDatabase.Callback callback : mCallbacks) {
                // Callbacks run in list order on the caller's thread, and each receives the raw
                // connection. The shared mDatabase field is not set at this point; that happens in
                // onSchemaOpened.
                callback.onCreate(db);
            }
        }
    }

    /** Called by the open helper delegate each time the file is opened. */
    final void onSchemaOpened(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored first so that everything after it works against the now-open
        // file. That includes the invalidation tracker and callbacks that query through this
        // database. Storing it later would leave them without an open connection.
        mDatabase = db;
        // Lets the invalidation tracker prepare this connection so that table changes can be
        // reported to observers. It runs before onOpen callbacks, so writes made in a callback are
        // tracked too.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
            for (final RoomDatabase.Callback callback : mCallbacks) {
                callback.onOpen(db);
            }
        }
    }
}
