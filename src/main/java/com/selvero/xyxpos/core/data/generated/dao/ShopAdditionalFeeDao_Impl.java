/*
 * Stores, lists and deletes a shop's additional fee rows in the Room database. insertAll and
 * deleteAll each run a batch call on an adapter inside one transaction on the shared database; if
 * the adapter throws, the transaction is rolled back. getAll selects every row of one department
 * and builds one ShopAdditionalFeeEntity per row. It turns stored integers into Booleans and
 * passes text columns through TypeUtils$1.toBigDecimal.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ShopAdditionalFeeDao_Impl implements ShopAdditionalFeeDao {
    /**
     * Database handle shared by every method and by the adapters built in the constructor.
     */
    public final CoreRoomDatabase_Impl __db;

    /**
     * Writes a list of entities in insertAll.
     */
    public final SyncLedgerInsertionAdapter __insertionAdapterOfShopAdditionalFeeEntity;

    /**
     * Removes a list of entities in deleteAll.
     */
    public final EntityBindingAdapter __deletionAdapterOfShopAdditionalFeeEntity;

    /**
     * Builds the insert and delete adapters over the same database; only the insertion adapter
     * also receives this DAO.
     */
    public ShopAdditionalFeeDao_Impl(final CoreRoomDatabase_Impl __db) {
        this.__db = __db;
        this.__insertionAdapterOfShopAdditionalFeeEntity = new SyncLedgerInsertionAdapter(this, __db, 13);
        this.__deletionAdapterOfShopAdditionalFeeEntity = new EntityBindingAdapter(__db, 12);
        // Further adapter and statement instances are created but not kept
        new EntityBindingAdapter(this, __db, 13);
        new ShopInfoStatement(__db, 13);
    }

    public final void insertAll(final List<ShopAdditionalFeeEntity> list) {
        // Room check made before opening the transaction for this blocking write.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Inserts every element of the list inside the open transaction.
            __insertionAdapterOfShopAdditionalFeeEntity.insert(list);
            // Reached only if insert returned; a throw skips it, so endTransaction rolls back
            // every row inserted so far.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns every fee row whose deptId column equals deptId, or an empty list when none match.
     * The query has no ORDER BY, so rows come in whatever order SQLite yields them.
     */
    public final ArrayList<ShopAdditionalFeeEntity> getAll(final long deptId) {
        // A single placeholder for the department, so the pooled query is acquired with one
        // argument.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM shop_additional_fee WHERE deptId = ?", 1);
        int _argIndex = 1;
        statement.bindLong(_argIndex, deptId);
        this.__db.assertNotSuspendingTransaction();

        final Cursor cursor = this.__db.query(statement, null);
        try {
            // Each column index is resolved by name once; a renamed or missing column throws
            // before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(cursor, "paymentType");
            final int _cursorIndexOfPaymentValue = CursorUtil.getColumnIndexOrThrow(cursor, "paymentValue");
            final int _cursorIndexOfApplicableType = CursorUtil.getColumnIndexOrThrow(cursor, "applicableType");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            final int _cursorIndexOfFeeLimit = CursorUtil.getColumnIndexOrThrow(cursor, "feeLimit");
            final int _cursorIndexOfChargeType = CursorUtil.getColumnIndexOrThrow(cursor, "chargeType");
            final int _cursorIndexOfPurchasesOver = CursorUtil.getColumnIndexOrThrow(cursor, "purchasesOver");
            final int _cursorIndexOfGst = CursorUtil.getColumnIndexOrThrow(cursor, "gst");
            final int _cursorIndexOfService = CursorUtil.getColumnIndexOrThrow(cursor, "service");
            final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(cursor, "deptId");
            final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(cursor, "createBy");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(cursor, "createTime");
            final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(cursor, "updateBy");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime");
            // This column is read by this exact name, which must match the table's column name.
            final int _cursorIndexOfFee = CursorUtil.getColumnIndexOrThrow(cursor, "费用");
            // The capacity comes from the row count, so the list does not grow while rows are
            // added.
            final ArrayList<ShopAdditionalFeeEntity> _result = new ArrayList<ShopAdditionalFeeEntity>(cursor.getCount());
            while (cursor.moveToNext()) {
                final ShopAdditionalFeeEntity _item;

                // The id is read as a primitive long with no null check, unlike every other column
                // here.
                final long _tmpId;
                _tmpId = cursor.getLong(_cursorIndexOfId);
                final String _tmpName;
                if (cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = cursor.getString(_cursorIndexOfName);
                }

                final String _tmpPaymentType;
                if (cursor.isNull(_cursorIndexOfPaymentType)) {
                    _tmpPaymentType = null;
                } else {
                    _tmpPaymentType = cursor.getString(_cursorIndexOfPaymentType);
                }

                // Decimal columns are stored as text; for SQL NULL, null is handed to
                // TypeUtils$1.toBigDecimal instead of a string.
                final BigDecimal _tmpPaymentValue = TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfPaymentValue) ? null : cursor.getString(_cursorIndexOfPaymentValue));
                final String _tmpApplicableType;
                if (cursor.isNull(_cursorIndexOfApplicableType)) {
                    _tmpApplicableType = null;
                } else {
                    _tmpApplicableType = cursor.getString(_cursorIndexOfApplicableType);
                }

                // Booleans are stored as integers: NULL stays null, 0 gives false and any other
                // value, such as 1 or 2, gives true.
                final Boolean _tmpStatus;
                final Integer _tmp;
                if (cursor.isNull(_cursorIndexOfStatus)) {
                    _tmp = null;
                } else {
                    _tmp = cursor.getInt(_cursorIndexOfStatus);
                }
                if (_tmp == null) {
                    _tmpStatus = null;
                } else {
                    _tmpStatus = (_tmp != 0);
                }
                // The fee limit goes through the same text-to-decimal path as paymentValue.
                final BigDecimal _tmpFeeLimit = TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfFeeLimit) ? null : cursor.getString(_cursorIndexOfFeeLimit));
                final String _tmpChargeType;
                if (cursor.isNull(_cursorIndexOfChargeType)) {
                    _tmpChargeType = null;
                } else {
                    _tmpChargeType = cursor.getString(_cursorIndexOfChargeType);
                }

                final BigDecimal _tmpPurchasesOver = TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfPurchasesOver) ? null : cursor.getString(_cursorIndexOfPurchasesOver));
                // Same integer-to-Boolean rule as status, applied to the gst column.
                final Boolean _tmpGst;
                final Integer _tmp_1;
                if (cursor.isNull(_cursorIndexOfGst)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = cursor.getInt(_cursorIndexOfGst);
                }
                if (_tmp_1 == null) {
                    _tmpGst = null;
                } else {
                    _tmpGst = (_tmp_1 != 0);
                }
                // Same integer-to-Boolean rule again, for the service column.
                final Boolean _tmpService;
                final Integer _tmp_2;
                if (cursor.isNull(_cursorIndexOfService)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = cursor.getInt(_cursorIndexOfService);
                }
                if (_tmp_2 == null) {
                    _tmpService = null;
                } else {
                    _tmpService = (_tmp_2 != 0);
                }
                // Read as a nullable Long, but rows from this query always carry the bound
                // department, since a NULL deptId never equals a value.
                final Long _tmpDeptId;
                if (cursor.isNull(_cursorIndexOfDeptId)) {
                    _tmpDeptId = null;
                } else {
                    _tmpDeptId = cursor.getLong(_cursorIndexOfDeptId);
                }
                final String _tmpCreateBy;
                if (cursor.isNull(_cursorIndexOfCreateBy)) {
                    _tmpCreateBy = null;
                } else {
                    _tmpCreateBy = cursor.getString(_cursorIndexOfCreateBy);
                }
                final String _tmpCreateTime;
                if (cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = cursor.getString(_cursorIndexOfCreateTime);
                }
                final String _tmpUpdateBy;
                if (cursor.isNull(_cursorIndexOfUpdateBy)) {
                    _tmpUpdateBy = null;
                } else {
                    _tmpUpdateBy = cursor.getString(_cursorIndexOfUpdateBy);
                }
                final String _tmpUpdateTime;
                if (cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdateTime = null;
                } else {
                    _tmpUpdateTime = cursor.getString(_cursorIndexOfUpdateTime);
                }
                // The last decimal column, converted the same way before the entity is built.
                final BigDecimal _tmpFee = TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfFee) ? null : cursor.getString(_cursorIndexOfFee));
                // Arguments follow the entity constructor's order, which here matches the order in
                // which the columns were looked up.
                _item = new ShopAdditionalFeeEntity(_tmpId, _tmpName, _tmpPaymentType, _tmpPaymentValue, _tmpApplicableType, _tmpStatus, _tmpFeeLimit, _tmpChargeType, _tmpPurchasesOver, _tmpGst, _tmpService, _tmpDeptId, _tmpCreateBy, _tmpCreateTime, _tmpUpdateBy, _tmpUpdateTime, _tmpFee);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and returns the query to the pool even when a lookup or conversion
            // throws.
            cursor.close();
            statement.release();
        }
    }


  /**
   * Deletes the given entities inside one transaction; which rows are removed depends on how the
   * deletion adapter binds each entity.
   */
  @Override
  public void deleteAll(final List<ShopAdditionalFeeEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Handles the whole list in one call; if it throws, setTransactionSuccessful is skipped and
      // endTransaction rolls back any deletes already made.
      __deletionAdapterOfShopAdditionalFeeEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      // Always ends the transaction opened above, committing only when success was marked.
      __db.endTransaction();
    }
  }
}
