/*
 * Reads and writes rows of the shop_info table through a Room database, converting between cursor
 * columns and ShopInfoEntity objects. The two queries, getAll and getById, look up every column
 * index by name, read each row field by field, and turn integer flag columns into nullable
 * Booleans. The eight currencyType_ columns are folded into one nested ShopCurrencyType, or null
 * when all eight are NULL. insertAll, deleteAll and update each hand their argument to one of the
 * adapters built in the constructor, inside a transaction. All methods share the single __db
 * handle, and each begins with the same blocking-call check before it touches the database.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopCurrencyType;
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ShopInfoDao on top of a CoreRoomDatabase_Impl. The instance holds no per-call state
 * apart from the database and three adapters that are set once in the constructor, so every method
 * gets its own statement, cursor or transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopInfoDao_Impl implements ShopInfoDao {
  // Database handle shared by every method. It is used for queries, for transaction begin, success
  // and end, and for the blocking-call check; the adapters below receive the same instance.
  public final CoreRoomDatabase_Impl __db;

  // Adapter that insertAll passes its whole list to. It is built once and reused for every insert
  // call.
  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopInfoEntity;

  // Adapter that deleteAll passes its list to. It is an EntityBindingAdapter built with the same
  // database but a different constructor argument than the update adapter.
  public final EntityBindingAdapter __deletionAdapterOfShopInfoEntity;

  // Adapter that update passes a single entity to. It is the same type as the deletion adapter;
  // only the integer given to its constructor sets the two apart.
  public final EntityBindingAdapter __updateAdapterOfShopInfoEntity;

  // Builds the adapters against the given database, so all of this DAO's reads and writes go to
  // that one instance. The integer passed to each adapter is stored by that adapter's own code and
  // is not interpreted here.
  public ShopInfoDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    // Insert adapter is created first; its constructor receives the database and the value 16.
    this.__insertionAdapterOfShopInfoEntity = new SyncLedgerInsertionAdapter(__db, 16);
  this.__deletionAdapterOfShopInfoEntity = new EntityBindingAdapter(__db,0);
  this.__updateAdapterOfShopInfoEntity = new EntityBindingAdapter(__db,18);
  new ShopInfoStatement(__db,0);
  }

  // Inserts the given entities as one unit: either the adapter's whole call commits, or nothing
  // from it is kept.
  @Override
  public final void insertAll(final List<ShopInfoEntity> entities) {
    final RoomDatabase database = __db;
    // Room rejects this blocking call when it is made from inside a suspending transaction, so
    // misuse fails here before a transaction is opened.
    database.assertNotSuspendingTransaction();
    // Opens a transaction so that the adapter's work for every element in the list either commits
    // together or is rolled back together.
    database.beginTransaction();
    try {
      __insertionAdapterOfShopInfoEntity.insert(entities);
      // Marks success only after the adapter returns. If insert throws, this line is skipped, and
      // endTransaction in the finally block rolls the transaction back.
      database.setTransactionSuccessful();
    } finally {
      // Always closes the transaction, whether it commits or rolls back, so the database is not
      // left holding an open transaction after an exception.
      database.endTransaction();
    }
  }

  // Returns every shop_info row as a new ArrayList. An empty table gives an empty list, never
  // null, and the rows come back in whatever order SQLite returns them, since the query has no
  // ORDER BY.
  @Override
  public final ArrayList<ShopInfoEntity> getAll() {
    final String _sql = "SELECT * FROM shop_info";
    // Takes a query object from Room's pool with zero bind arguments. It must be handed back with
    // release once the cursor is done, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final RoomDatabase database = __db;
    database.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal (the null argument); the returned cursor owns
    // database resources until it is closed.
    final Cursor _cursor = database.query(_statement, null);
    try {
      // Every column position is looked up by name once, before the loop, and reused for each row.
      // getColumnIndexOrThrow throws if the table lacks any of these names, so a renamed column
      // fails here instead of silently reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCurrencyId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyId");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyPoint");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyCalculation");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfBusinessStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "businessStatus");
      final int _cursorIndexOfBusinessTime = CursorUtil.getColumnIndexOrThrow(_cursor, "businessTime");
      final int _cursorIndexOfControlPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "controlPassword");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDelFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "delFlag");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfTaxNumPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "taxNumPrefix");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
      final int _cursorIndexOfProductTax = CursorUtil.getColumnIndexOrThrow(_cursor, "productTax");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfManagePassword = CursorUtil.getColumnIndexOrThrow(_cursor, "managePassword");
      final int _cursorIndexOfSysUser = CursorUtil.getColumnIndexOrThrow(_cursor, "sysUser");
      final int _cursorIndexOfCurrencyFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyFormat");
      // Columns with the currencyType_ prefix belong to the nested currency object rather than to
      // the shop row itself; they are read separately further down.
      final int _cursorIndexOfCurrencyTypeCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_createBy");
      final int _cursorIndexOfCurrencyTypeCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_createTime");
      final int _cursorIndexOfCurrencyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_id");
      final int _cursorIndexOfCurrencyTypeCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_countryId");
      final int _cursorIndexOfCurrencyTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_name");
      final int _cursorIndexOfCurrencyTypeOriginCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_originCurrency");
      final int _cursorIndexOfCurrencyTypeStandardCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_standardCurrency");
      final int _cursorIndexOfCurrencyTypeChineseName = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_chineseName");
      // Sizes the list to the cursor's row count up front. With 12 rows the list starts with
      // capacity 12 and does not need to grow while the loop adds items.
      final ArrayList<ShopInfoEntity> _result = new ArrayList<ShopInfoEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances and reports whether a
      // row exists; on an empty result the loop body never runs.
      while (_cursor.moveToNext()) {
        final ShopInfoEntity _item;
        final long _tmpId;
        // id is read as a primitive long, so it is the one field here without an isNull branch;
        // every other column maps NULL to a Java null.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        // Each nullable column is checked with isNull before it is read. Reading a NULL with
        // getLong or getInt would yield a primitive value, not null, so the check is what keeps
        // SQL NULL distinct from 0.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCurrencyId;
        if (_cursor.isNull(_cursorIndexOfCurrencyId)) {
          _tmpCurrencyId = null;
        } else {
          _tmpCurrencyId = _cursor.getLong(_cursorIndexOfCurrencyId);
        }
        final Integer _tmpCurrencyPoint;
        if (_cursor.isNull(_cursorIndexOfCurrencyPoint)) {
          _tmpCurrencyPoint = null;
        } else {
          _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        }
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Long _tmpLocationId;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocationId = null;
        } else {
          _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        // Boolean columns are stored as integers and go through a nullable Integer first, so that
        // three states survive: NULL stays null.
        final Boolean _tmpBusinessStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfBusinessStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfBusinessStatus);
        }
        // Any non-zero value means true. For example 0 gives false, 1 or 2 gives true, and NULL
        // gives null.
        _tmpBusinessStatus = _tmp == null ? null : _tmp != 0;
        final String _tmpBusinessTime;
        if (_cursor.isNull(_cursorIndexOfBusinessTime)) {
          _tmpBusinessTime = null;
        } else {
          _tmpBusinessTime = _cursor.getString(_cursorIndexOfBusinessTime);
        }
        final String _tmpControlPassword;
        if (_cursor.isNull(_cursorIndexOfControlPassword)) {
          _tmpControlPassword = null;
        } else {
          _tmpControlPassword = _cursor.getString(_cursorIndexOfControlPassword);
        }
        final String _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        final String _tmpEndDate;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmpEndDate = null;
        } else {
          _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        // Same three-state conversion for status: NULL becomes null, 0 becomes false, and anything
        // else becomes true.
        _tmpStatus = _tmp_1 == null ? null : _tmp_1 != 0;
        final String _tmpDelFlag;
        if (_cursor.isNull(_cursorIndexOfDelFlag)) {
          _tmpDelFlag = null;
        } else {
          _tmpDelFlag = _cursor.getString(_cursorIndexOfDelFlag);
        }
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmpTaxNumPrefix;
        if (_cursor.isNull(_cursorIndexOfTaxNumPrefix)) {
          _tmpTaxNumPrefix = null;
        } else {
          _tmpTaxNumPrefix = _cursor.getString(_cursorIndexOfTaxNumPrefix);
        }
        final String _tmpTimeZone;
        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
          _tmpTimeZone = null;
        } else {
          _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
        }
        final Boolean _tmpProductTax;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfProductTax)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfProductTax);
        }
        // Same three-state conversion for productTax.
        _tmpProductTax = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpManagePassword;
        if (_cursor.isNull(_cursorIndexOfManagePassword)) {
          _tmpManagePassword = null;
        } else {
          _tmpManagePassword = _cursor.getString(_cursorIndexOfManagePassword);
        }
        final String _tmpSysUser;
        if (_cursor.isNull(_cursorIndexOfSysUser)) {
          _tmpSysUser = null;
        } else {
          _tmpSysUser = _cursor.getString(_cursorIndexOfSysUser);
        }
        final String _tmpCurrencyFormat;
        if (_cursor.isNull(_cursorIndexOfCurrencyFormat)) {
          _tmpCurrencyFormat = null;
        } else {
          _tmpCurrencyFormat = _cursor.getString(_cursorIndexOfCurrencyFormat);
        }
        // The nested currency object is only built when at least one of its eight columns holds a
        // value.
        final ShopCurrencyType _tmpCurrencyType;
        final boolean _cursorIndexOfCurrencyTypeCreateByIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeCreateBy);
        final boolean _cursorIndexOfCurrencyTypeCreateTimeIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeCreateTime);
        final boolean _cursorIndexOfCurrencyTypeIdIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeId);
        final boolean _cursorIndexOfCurrencyTypeCountryIdIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeCountryId);
        final boolean _cursorIndexOfCurrencyTypeNameIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeName);
        final boolean _cursorIndexOfCurrencyTypeOriginCurrencyIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeOriginCurrency);
        final boolean _cursorIndexOfCurrencyTypeStandardCurrencyIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeStandardCurrency);
        final boolean _cursorIndexOfCurrencyTypeChineseNameIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeChineseName);
        // True only when all eight currencyType_ columns are NULL in this row. A single non-null
        // column, such as currencyType_name alone, makes this false.
        final boolean _allCurrencyTypeColumnsNull =
            _cursorIndexOfCurrencyTypeCreateByIsNull && _cursorIndexOfCurrencyTypeCreateTimeIsNull
                && _cursorIndexOfCurrencyTypeIdIsNull && _cursorIndexOfCurrencyTypeCountryIdIsNull
                && _cursorIndexOfCurrencyTypeNameIsNull && _cursorIndexOfCurrencyTypeOriginCurrencyIsNull
                && _cursorIndexOfCurrencyTypeStandardCurrencyIsNull && _cursorIndexOfCurrencyTypeChineseNameIsNull;
        // With every currency column NULL, the entity gets a null currency type rather than an
        // object whose fields are all null.
        if (_allCurrencyTypeColumnsNull) {
          _tmpCurrencyType = null;
        } else {
          // At least one currency column is non-null here, but any of the others may still be
          // NULL, so each one is checked again individually.
          final String _tmpCurrencyTypeCreateBy;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateBy)) {
            _tmpCurrencyTypeCreateBy = null;
          } else {
            _tmpCurrencyTypeCreateBy = _cursor.getString(_cursorIndexOfCurrencyTypeCreateBy);
          }
          final String _tmpCurrencyTypeCreateTime;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateTime)) {
            _tmpCurrencyTypeCreateTime = null;
          } else {
            _tmpCurrencyTypeCreateTime = _cursor.getString(_cursorIndexOfCurrencyTypeCreateTime);
          }
          final Long _tmpCurrencyTypeId;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeId)) {
            _tmpCurrencyTypeId = null;
          } else {
            _tmpCurrencyTypeId = _cursor.getLong(_cursorIndexOfCurrencyTypeId);
          }
          final Long _tmpCurrencyTypeCountryId;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCountryId)) {
            _tmpCurrencyTypeCountryId = null;
          } else {
            _tmpCurrencyTypeCountryId = _cursor.getLong(_cursorIndexOfCurrencyTypeCountryId);
          }
          final String _tmpCurrencyTypeName;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeName)) {
            _tmpCurrencyTypeName = null;
          } else {
            _tmpCurrencyTypeName = _cursor.getString(_cursorIndexOfCurrencyTypeName);
          }
          final String _tmpCurrencyTypeOriginCurrency;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeOriginCurrency)) {
            _tmpCurrencyTypeOriginCurrency = null;
          } else {
            _tmpCurrencyTypeOriginCurrency = _cursor.getString(_cursorIndexOfCurrencyTypeOriginCurrency);
          }
          final String _tmpCurrencyTypeStandardCurrency;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeStandardCurrency)) {
            _tmpCurrencyTypeStandardCurrency = null;
          } else {
            _tmpCurrencyTypeStandardCurrency = _cursor.getString(_cursorIndexOfCurrencyTypeStandardCurrency);
          }
          final String _tmpCurrencyTypeChineseName;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeChineseName)) {
            _tmpCurrencyTypeChineseName = null;
          } else {
            _tmpCurrencyTypeChineseName = _cursor.getString(_cursorIndexOfCurrencyTypeChineseName);
          }
          // Arguments follow the ShopCurrencyType constructor's parameter order. For example, a
          // row with only currencyType_name set yields an object holding that name and seven
          // nulls.
          _tmpCurrencyType = new ShopCurrencyType(_tmpCurrencyTypeCreateBy,_tmpCurrencyTypeCreateTime,_tmpCurrencyTypeId,_tmpCurrencyTypeCountryId,_tmpCurrencyTypeName,_tmpCurrencyTypeOriginCurrency,_tmpCurrencyTypeStandardCurrency,_tmpCurrencyTypeChineseName);
        }
        // The argument order must match the ShopInfoEntity constructor, not the order in which the
        // columns were read. Note that currencyType comes before currencyFormat here, the reverse
        // of the reading order above.
        _item = new ShopInfoEntity(_tmpId,_tmpName,_tmpCurrencyId,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpLocationId,_tmpAddress,_tmpBusinessStatus,_tmpBusinessTime,_tmpControlPassword,_tmpStartDate,_tmpEndDate,_tmpStatus,_tmpDelFlag,_tmpLogo,_tmpNumber,_tmpCode,_tmpTaxNumPrefix,_tmpTimeZone,_tmpProductTax,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpManagePassword,_tmpSysUser,_tmpCurrencyType,_tmpCurrencyFormat);
        _result.add(_item);
      }
      // Returned from inside try, so the finally block still closes the cursor and releases the
      // statement before the caller receives the list.
      return _result;
    } finally {
      // Closing the cursor first frees its window before the statement goes back to the pool. This
      // runs even when a column lookup or a constructor throws partway through.
      _cursor.close();
      // Hands the query object back to Room's pool; after this it may be reused by another query
      // and must not be touched.
      _statement.release();
    }
  }

  // Looks up one shop by primary key and returns null when no row matches. The mapping is
  // identical to getAll, applied to at most one row.
  @Override
  public final ShopInfoEntity getById(final long id) {
    // LIMIT 1 caps the result at one row, so only the first match is ever read, even if several
    // rows shared an id.
    final String _sql = "SELECT * FROM shop_info WHERE id = ? LIMIT 1";
    // Acquires a pooled query with one bind slot, matching the single ? in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bind positions start at 1, so getById(7) binds 7 to the only placeholder and the query runs
    // as id = 7.
    _statement.bindLong(_argIndex, id);
    final RoomDatabase database = __db;
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = database.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCurrencyId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyId");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyPoint");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyCalculation");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfBusinessStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "businessStatus");
      final int _cursorIndexOfBusinessTime = CursorUtil.getColumnIndexOrThrow(_cursor, "businessTime");
      final int _cursorIndexOfControlPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "controlPassword");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDelFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "delFlag");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfTaxNumPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "taxNumPrefix");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
      final int _cursorIndexOfProductTax = CursorUtil.getColumnIndexOrThrow(_cursor, "productTax");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfManagePassword = CursorUtil.getColumnIndexOrThrow(_cursor, "managePassword");
      final int _cursorIndexOfSysUser = CursorUtil.getColumnIndexOrThrow(_cursor, "sysUser");
      final int _cursorIndexOfCurrencyFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyFormat");
      final int _cursorIndexOfCurrencyTypeCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_createBy");
      final int _cursorIndexOfCurrencyTypeCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_createTime");
      final int _cursorIndexOfCurrencyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_id");
      final int _cursorIndexOfCurrencyTypeCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_countryId");
      final int _cursorIndexOfCurrencyTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_name");
      final int _cursorIndexOfCurrencyTypeOriginCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_originCurrency");
      final int _cursorIndexOfCurrencyTypeStandardCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_standardCurrency");
      final int _cursorIndexOfCurrencyTypeChineseName = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_chineseName");
      final ShopInfoEntity _result;
      // moveToFirst is false on an empty result, which sends control to the null branch below
      // instead of reading from a cursor with no current row.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCurrencyId;
        if (_cursor.isNull(_cursorIndexOfCurrencyId)) {
          _tmpCurrencyId = null;
        } else {
          _tmpCurrencyId = _cursor.getLong(_cursorIndexOfCurrencyId);
        }
        final Integer _tmpCurrencyPoint;
        if (_cursor.isNull(_cursorIndexOfCurrencyPoint)) {
          _tmpCurrencyPoint = null;
        } else {
          _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        }
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Long _tmpLocationId;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocationId = null;
        } else {
          _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final Boolean _tmpBusinessStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfBusinessStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfBusinessStatus);
        }
        // Same three-state conversion as in getAll: NULL gives null, 0 gives false, and any other
        // integer gives true.
        _tmpBusinessStatus = _tmp == null ? null : _tmp != 0;
        final String _tmpBusinessTime;
        if (_cursor.isNull(_cursorIndexOfBusinessTime)) {
          _tmpBusinessTime = null;
        } else {
          _tmpBusinessTime = _cursor.getString(_cursorIndexOfBusinessTime);
        }
        final String _tmpControlPassword;
        if (_cursor.isNull(_cursorIndexOfControlPassword)) {
          _tmpControlPassword = null;
        } else {
          _tmpControlPassword = _cursor.getString(_cursorIndexOfControlPassword);
        }
        final String _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        final String _tmpEndDate;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmpEndDate = null;
        } else {
          _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_1 == null ? null : _tmp_1 != 0;
        final String _tmpDelFlag;
        if (_cursor.isNull(_cursorIndexOfDelFlag)) {
          _tmpDelFlag = null;
        } else {
          _tmpDelFlag = _cursor.getString(_cursorIndexOfDelFlag);
        }
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmpTaxNumPrefix;
        if (_cursor.isNull(_cursorIndexOfTaxNumPrefix)) {
          _tmpTaxNumPrefix = null;
        } else {
          _tmpTaxNumPrefix = _cursor.getString(_cursorIndexOfTaxNumPrefix);
        }
        final String _tmpTimeZone;
        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
          _tmpTimeZone = null;
        } else {
          _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
        }
        final Boolean _tmpProductTax;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfProductTax)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfProductTax);
        }
        _tmpProductTax = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpManagePassword;
        if (_cursor.isNull(_cursorIndexOfManagePassword)) {
          _tmpManagePassword = null;
        } else {
          _tmpManagePassword = _cursor.getString(_cursorIndexOfManagePassword);
        }
        final String _tmpSysUser;
        if (_cursor.isNull(_cursorIndexOfSysUser)) {
          _tmpSysUser = null;
        } else {
          _tmpSysUser = _cursor.getString(_cursorIndexOfSysUser);
        }
        final String _tmpCurrencyFormat;
        if (_cursor.isNull(_cursorIndexOfCurrencyFormat)) {
          _tmpCurrencyFormat = null;
        } else {
          _tmpCurrencyFormat = _cursor.getString(_cursorIndexOfCurrencyFormat);
        }
        final ShopCurrencyType _tmpCurrencyType;
        final boolean _cursorIndexOfCurrencyTypeCreateByIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeCreateBy);
        final boolean _cursorIndexOfCurrencyTypeCreateTimeIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeCreateTime);
        final boolean _cursorIndexOfCurrencyTypeIdIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeId);
        final boolean _cursorIndexOfCurrencyTypeCountryIdIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeCountryId);
        final boolean _cursorIndexOfCurrencyTypeNameIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeName);
        final boolean _cursorIndexOfCurrencyTypeOriginCurrencyIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeOriginCurrency);
        final boolean _cursorIndexOfCurrencyTypeStandardCurrencyIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeStandardCurrency);
        final boolean _cursorIndexOfCurrencyTypeChineseNameIsNull = _cursor.isNull(_cursorIndexOfCurrencyTypeChineseName);
        // Same rule as in getAll: the nested currency object is skipped only when all eight of its
        // columns are NULL.
        final boolean _allCurrencyTypeColumnsNull =
            _cursorIndexOfCurrencyTypeCreateByIsNull && _cursorIndexOfCurrencyTypeCreateTimeIsNull
                && _cursorIndexOfCurrencyTypeIdIsNull && _cursorIndexOfCurrencyTypeCountryIdIsNull
                && _cursorIndexOfCurrencyTypeNameIsNull && _cursorIndexOfCurrencyTypeOriginCurrencyIsNull
                && _cursorIndexOfCurrencyTypeStandardCurrencyIsNull && _cursorIndexOfCurrencyTypeChineseNameIsNull;
        if (_allCurrencyTypeColumnsNull) {
          _tmpCurrencyType = null;
        } else {
          final String _tmpCurrencyTypeCreateBy;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateBy)) {
            _tmpCurrencyTypeCreateBy = null;
          } else {
            _tmpCurrencyTypeCreateBy = _cursor.getString(_cursorIndexOfCurrencyTypeCreateBy);
          }
          final String _tmpCurrencyTypeCreateTime;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateTime)) {
            _tmpCurrencyTypeCreateTime = null;
          } else {
            _tmpCurrencyTypeCreateTime = _cursor.getString(_cursorIndexOfCurrencyTypeCreateTime);
          }
          final Long _tmpCurrencyTypeId;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeId)) {
            _tmpCurrencyTypeId = null;
          } else {
            _tmpCurrencyTypeId = _cursor.getLong(_cursorIndexOfCurrencyTypeId);
          }
          final Long _tmpCurrencyTypeCountryId;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCountryId)) {
            _tmpCurrencyTypeCountryId = null;
          } else {
            _tmpCurrencyTypeCountryId = _cursor.getLong(_cursorIndexOfCurrencyTypeCountryId);
          }
          final String _tmpCurrencyTypeName;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeName)) {
            _tmpCurrencyTypeName = null;
          } else {
            _tmpCurrencyTypeName = _cursor.getString(_cursorIndexOfCurrencyTypeName);
          }
          final String _tmpCurrencyTypeOriginCurrency;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeOriginCurrency)) {
            _tmpCurrencyTypeOriginCurrency = null;
          } else {
            _tmpCurrencyTypeOriginCurrency = _cursor.getString(_cursorIndexOfCurrencyTypeOriginCurrency);
          }
          final String _tmpCurrencyTypeStandardCurrency;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeStandardCurrency)) {
            _tmpCurrencyTypeStandardCurrency = null;
          } else {
            _tmpCurrencyTypeStandardCurrency = _cursor.getString(_cursorIndexOfCurrencyTypeStandardCurrency);
          }
          final String _tmpCurrencyTypeChineseName;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeChineseName)) {
            _tmpCurrencyTypeChineseName = null;
          } else {
            _tmpCurrencyTypeChineseName = _cursor.getString(_cursorIndexOfCurrencyTypeChineseName);
          }
          _tmpCurrencyType = new ShopCurrencyType(_tmpCurrencyTypeCreateBy,_tmpCurrencyTypeCreateTime,_tmpCurrencyTypeId,_tmpCurrencyTypeCountryId,_tmpCurrencyTypeName,_tmpCurrencyTypeOriginCurrency,_tmpCurrencyTypeStandardCurrency,_tmpCurrencyTypeChineseName);
        }
        // Built with the same argument order as in getAll; a change to the entity constructor
        // needs the same edit in both places.
        _result = new ShopInfoEntity(_tmpId,_tmpName,_tmpCurrencyId,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpLocationId,_tmpAddress,_tmpBusinessStatus,_tmpBusinessTime,_tmpControlPassword,_tmpStartDate,_tmpEndDate,_tmpStatus,_tmpDelFlag,_tmpLogo,_tmpNumber,_tmpCode,_tmpTaxNumPrefix,_tmpTimeZone,_tmpProductTax,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpManagePassword,_tmpSysUser,_tmpCurrencyType,_tmpCurrencyFormat);
      } else {
        // No matching id leaves the result null. Callers must check for null because this method
        // does not throw on a miss.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released in finally after the cursor closes, whether a row was found, not found, or
      // mapping threw.
      _statement.release();
    }
  }


  // Passes the list to the deletion adapter inside one transaction, so the adapter's work either
  // commits as a whole or is rolled back.
  @Override
  public void deleteAll(final List<ShopInfoEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple receives the caller's list unchanged. An exception from it skips the
      // success mark below, so the transaction rolls back.
      __deletionAdapterOfShopInfoEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction on every path, committing only if setTransactionSuccessful was
      // reached.
      __db.endTransaction();
    }
  }

  // Passes a single entity to the update adapter inside its own transaction, using the same
  // success and rollback pattern as insertAll and deleteAll.
  @Override
  public void update(final ShopInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter's handle call is the only database work done inside this transaction. If it
      // throws, nothing is marked successful and endTransaction rolls the transaction back.
      __updateAdapterOfShopInfoEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
