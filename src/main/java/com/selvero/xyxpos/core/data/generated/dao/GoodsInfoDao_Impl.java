/*
 * Maps GoodsInfoEntity objects to and from rows of the goods_info table through Room's SQLite
 * layer. The constructor builds reusable statement adapters for insert, delete and update, all
 * bound to the one shared database object. Writes go through those adapters inside explicit
 * transactions, while the three read methods bind their own SQL, copy each cursor row column by
 * column into a new entity, and close the cursor and release the query in finally blocks. Booleans
 * are stored as 1 or 0 and BigDecimal amounts as text, and every read reverses those conversions
 * field for field.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the GoodsInfoDao contract against a CoreRoomDatabase_Impl; each public method runs
 * synchronously on the calling thread and returns only after SQLite has finished. The insert and
 * update adapters bind the same 38 columns in the same order, and each of the three read methods
 * rebuilds entities in that same column order, so a column added to the entity has to be added
 * consistently in every one of these places.
 */
public final class GoodsInfoDao_Impl implements GoodsInfoDao {
  /**
   * The single database handle shared by every adapter and query below; transactions, query
   * execution and the suspending-transaction check all go through it, so every write here joins or
   * opens a transaction on this same database.
   */
  public final CoreRoomDatabase_Impl __db;

  /**
   * Holds the compiled INSERT OR REPLACE statement and its binder; insertAll hands whole lists to
   * it, and the adapter binds and executes once per entity.
   */
  public final EntityInsertionAdapter<GoodsInfoEntity> __insertionAdapterOfGoodsInfoEntity;

  /**
   * Deletes one row per entity, matched only on id; dept_id plays no part in the match, unlike the
   * read methods, which always filter by department.
   */
  public final EntityDeletionOrUpdateAdapter<GoodsInfoEntity> __deletionAdapterOfGoodsInfoEntity;

  /**
   * Rewrites all 38 columns of the row whose id matches the entity's id, binding the id a second
   * time for the WHERE clause.
   */
  public final EntityDeletionOrUpdateAdapter<GoodsInfoEntity> __updateAdapterOfGoodsInfoEntity;

  /**
   * Creates all statement adapters up front around the given database; they do not touch the
   * database here, and the SQL text each one returns is only compiled when a write first uses it.
   */
  public GoodsInfoDao_Impl(CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    // Anonymous insertion adapter: createQuery supplies the SQL and bind fills its 38 placeholders
    // from one entity, and the adapter runs that pair for every row passed to insert.
    this.__insertionAdapterOfGoodsInfoEntity = new EntityInsertionAdapter<GoodsInfoEntity>(__db) {
      // Returns the insert SQL; the column list and the 38 placeholders must stay in the same
      // order as the bind calls below, since parameters are matched by position, not by name.
      @Override
      public String createQuery() {
        // OR REPLACE means that when a new row would break a uniqueness constraint on goods_info,
        // SQLite removes the existing conflicting row and inserts this one, so re-inserting an
        // entity with an existing key overwrites the old row instead of failing.
        return "INSERT OR REPLACE INTO `goods_info` (`id`,`category_id`,`cover`,`name`,`code`,`price`,`taxes`,`vip_price`,`discount_status`,`discount_rate`,`unit_id`,`stall_id`,`status`,`has_specification`,`has_ingredient`,`ingredient_limit`,`has_practice`,`required_practice`,`practice_multiple`,`weight_dishes`,`exclusive`,`remark`,`make_time`,`ingredient_max_count`,`date_range`,`week_range`,`time_range`,`temp_price_change`,`used_discount`,`min_count`,`increment_count`,`description`,`stock_strategy`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoodsInfoEntity value) {
        // The id is read as a primitive long, so it is bound directly with no null check; every
        // other field below is a boxed or reference type and gets a null branch.
        stmt.bindLong(1, value.getId());
        // Nullable Long identifiers such as the category id are bound as 64-bit integers when
        // present.
        if (value.getCategoryId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCategoryId());
        }
        if (value.getCover() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCover());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCode());
        }
        // Price is stored as text made by BigDecimal.toString, which keeps the scale, so 12.50 is
        // written as "12.50" and not "12.5"; a value with a large exponent such as 1E+3 is written
        // in that scientific form.
        final String _tmp = value.getPrice() == null ? null : value.getPrice().toString();
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        // Taxes use the same text conversion as price, keeping the exact decimal digits rather
        // than going through a floating-point column.
        final String _tmp_1 = value.getTaxes() == null ? null : value.getTaxes().toString();
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        // The VIP price is also written as BigDecimal text; on reading, it is turned back by the
        // same converter used for price and taxes.
        final String _tmp_2 = value.getVipPrice() == null ? null : value.getVipPrice().toString();
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        // Nullable Booleans become three states: true binds 1, false binds 0 and null binds NULL,
        // so a stored 0 and a stored NULL stay distinguishable when the row is read back.
        final Integer _tmp_3 = value.getDiscountStatus() == null ? null : (value.getDiscountStatus() ? 1 : 0);
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_3);
        }
        // The discount rate is a boxed integer bound as a long; reading uses getInt for this
        // column, so values are expected to fit in 32 bits.
        if (value.getDiscountRate() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getDiscountRate());
        }
        if (value.getUnitId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getUnitId());
        }
        if (value.getStallId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getStallId());
        }
        // The status flag follows the same 1/0/NULL encoding as the other Boolean columns; reads
        // treat any nonzero number as true.
        final Integer _tmp_4 = value.getStatus() == null ? null : (value.getStatus() ? 1 : 0);
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_4);
        }
        // Each of the flag columns from here on through weight_dishes and exclusive repeats the
        // Boolean encoding, each with its own temporary so the null check and the bind see the
        // same value.
        final Integer _tmp_5 = value.getHasSpecification() == null ? null : (value.getHasSpecification() ? 1 : 0);
        if (_tmp_5 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_5);
        }
        final Integer _tmp_6 = value.getHasIngredient() == null ? null : (value.getHasIngredient() ? 1 : 0);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _tmp_6);
        }
        final Integer _tmp_7 = value.getIngredientLimit() == null ? null : (value.getIngredientLimit() ? 1 : 0);
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp_7);
        }
        final Integer _tmp_8 = value.getHasPractice() == null ? null : (value.getHasPractice() ? 1 : 0);
        if (_tmp_8 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_8);
        }
        final Integer _tmp_9 = value.getRequiredPractice() == null ? null : (value.getRequiredPractice() ? 1 : 0);
        if (_tmp_9 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp_9);
        }
        final Integer _tmp_10 = value.getPracticeMultiple() == null ? null : (value.getPracticeMultiple() ? 1 : 0);
        if (_tmp_10 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_10);
        }
        final Integer _tmp_11 = value.getWeightDishes() == null ? null : (value.getWeightDishes() ? 1 : 0);
        if (_tmp_11 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_11);
        }
        final Integer _tmp_12 = value.getExclusive() == null ? null : (value.getExclusive() ? 1 : 0);
        if (_tmp_12 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _tmp_12);
        }
        // Free-text fields such as the remark are bound as strings unchanged; a null remark
        // becomes NULL, but an empty string is stored as an empty string.
        if (value.getRemark() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getRemark());
        }
        // The make time is a boxed integer bound as a long and read back with getInt.
        if (value.getMakeTime() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getMakeTime());
        }
        if (value.getIngredientMaxCount() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, value.getIngredientMaxCount());
        }
        // The date, week and time ranges are opaque strings here: they are stored and read exactly
        // as given, with no parsing or validation in this class.
        if (value.getDateRange() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getDateRange());
        }
        if (value.getWeekRange() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getWeekRange());
        }
        if (value.getTimeRange() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getTimeRange());
        }
        // The temporary price change and used discount flags use the same 1/0/NULL encoding as the
        // earlier flags.
        final Integer _tmp_13 = value.getTempPriceChange() == null ? null : (value.getTempPriceChange() ? 1 : 0);
        if (_tmp_13 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, _tmp_13);
        }
        final Integer _tmp_14 = value.getUsedDiscount() == null ? null : (value.getUsedDiscount() ? 1 : 0);
        if (_tmp_14 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, _tmp_14);
        }
        // The minimum and increment counts are boxed integers; null stays NULL, and zero is stored
        // as 0, which reads back as zero and not as null.
        if (value.getMinCount() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindLong(30, value.getMinCount());
        }
        if (value.getIncrementCount() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindLong(31, value.getIncrementCount());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getDescription());
        }
        // The stock strategy is stored as plain text with no conversion.
        if (value.getStockStrategy() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getStockStrategy());
        }
        // The department id is nullable on the entity even though every read method filters by it;
        // a row inserted with a null dept_id never matches the dept_id = ? filter, because NULL
        // compares as unknown in SQL.
        if (value.getDeptId() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindLong(34, value.getDeptId());
        }
        // The audit fields (creator, creation time, updater, update time) are all bound as
        // strings, so times are stored in whatever text form the entity carries.
        if (value.getCreateBy() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getCreateBy());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getCreateTime());
        }
        if (value.getUpdateBy() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getUpdateBy());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getUpdateTime());
        }
      }
    };
    // Anonymous deletion adapter; handle runs its statement once for the given entity and reports
    // how many rows it removed.
    this.__deletionAdapterOfGoodsInfoEntity = new EntityDeletionOrUpdateAdapter<GoodsInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so deleting an entity removes the row with that id whatever its
        // department or other column values are.
        return "DELETE FROM `goods_info` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoodsInfoEntity value) {
        // Only the id is bound; the other fields of the entity passed in are ignored by the
        // delete.
        stmt.bindLong(1, value.getId());
      }
    };
    // Anonymous update adapter; its bind fills 39 parameters, the 38 SET values followed by the id
    // used in the WHERE clause.
    this.__updateAdapterOfGoodsInfoEntity = new EntityDeletionOrUpdateAdapter<GoodsInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR REPLACE applies the same conflict rule as the insert: if the new values would
        // clash with another row on a uniqueness constraint, that other row is removed so the
        // update can go ahead; when no row has the entity's id, nothing changes.
        return "UPDATE OR REPLACE `goods_info` SET `id` = ?,`category_id` = ?,`cover` = ?,`name` = ?,`code` = ?,`price` = ?,`taxes` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`unit_id` = ?,`stall_id` = ?,`status` = ?,`has_specification` = ?,`has_ingredient` = ?,`ingredient_limit` = ?,`has_practice` = ?,`required_practice` = ?,`practice_multiple` = ?,`weight_dishes` = ?,`exclusive` = ?,`remark` = ?,`make_time` = ?,`ingredient_max_count` = ?,`date_range` = ?,`week_range` = ?,`time_range` = ?,`temp_price_change` = ?,`used_discount` = ?,`min_count` = ?,`increment_count` = ?,`description` = ?,`stock_strategy` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoodsInfoEntity value) {
        // Parameters 1 to 38 are bound exactly as in the insert adapter; any change to the column
        // order must be made in both binders and in the SQL strings.
        stmt.bindLong(1, value.getId());
        if (value.getCategoryId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCategoryId());
        }
        if (value.getCover() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCover());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCode());
        }
        final String _tmp = value.getPrice() == null ? null : value.getPrice().toString();
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1 = value.getTaxes() == null ? null : value.getTaxes().toString();
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final String _tmp_2 = value.getVipPrice() == null ? null : value.getVipPrice().toString();
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        final Integer _tmp_3 = value.getDiscountStatus() == null ? null : (value.getDiscountStatus() ? 1 : 0);
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_3);
        }
        if (value.getDiscountRate() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getDiscountRate());
        }
        if (value.getUnitId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getUnitId());
        }
        if (value.getStallId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getStallId());
        }
        final Integer _tmp_4 = value.getStatus() == null ? null : (value.getStatus() ? 1 : 0);
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_4);
        }
        final Integer _tmp_5 = value.getHasSpecification() == null ? null : (value.getHasSpecification() ? 1 : 0);
        if (_tmp_5 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_5);
        }
        final Integer _tmp_6 = value.getHasIngredient() == null ? null : (value.getHasIngredient() ? 1 : 0);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _tmp_6);
        }
        final Integer _tmp_7 = value.getIngredientLimit() == null ? null : (value.getIngredientLimit() ? 1 : 0);
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp_7);
        }
        final Integer _tmp_8 = value.getHasPractice() == null ? null : (value.getHasPractice() ? 1 : 0);
        if (_tmp_8 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_8);
        }
        final Integer _tmp_9 = value.getRequiredPractice() == null ? null : (value.getRequiredPractice() ? 1 : 0);
        if (_tmp_9 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp_9);
        }
        final Integer _tmp_10 = value.getPracticeMultiple() == null ? null : (value.getPracticeMultiple() ? 1 : 0);
        if (_tmp_10 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_10);
        }
        final Integer _tmp_11 = value.getWeightDishes() == null ? null : (value.getWeightDishes() ? 1 : 0);
        if (_tmp_11 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_11);
        }
        final Integer _tmp_12 = value.getExclusive() == null ? null : (value.getExclusive() ? 1 : 0);
        if (_tmp_12 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _tmp_12);
        }
        if (value.getRemark() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getRemark());
        }
        if (value.getMakeTime() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getMakeTime());
        }
        if (value.getIngredientMaxCount() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, value.getIngredientMaxCount());
        }
        if (value.getDateRange() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getDateRange());
        }
        if (value.getWeekRange() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getWeekRange());
        }
        if (value.getTimeRange() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getTimeRange());
        }
        final Integer _tmp_13 = value.getTempPriceChange() == null ? null : (value.getTempPriceChange() ? 1 : 0);
        if (_tmp_13 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, _tmp_13);
        }
        final Integer _tmp_14 = value.getUsedDiscount() == null ? null : (value.getUsedDiscount() ? 1 : 0);
        if (_tmp_14 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, _tmp_14);
        }
        if (value.getMinCount() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindLong(30, value.getMinCount());
        }
        if (value.getIncrementCount() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindLong(31, value.getIncrementCount());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getDescription());
        }
        if (value.getStockStrategy() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getStockStrategy());
        }
        if (value.getDeptId() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindLong(34, value.getDeptId());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getCreateBy());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getCreateTime());
        }
        if (value.getUpdateBy() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getUpdateBy());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getUpdateTime());
        }
        // Parameter 39 is the WHERE id; it is the same getId value as parameter 1, so this update
        // can never change a row's id, only the columns around it.
        stmt.bindLong(39, value.getId());
      }
    };
    // Delete-all statement is built but never kept.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This statement text carries no WHERE clause, so it would clear goods_info for every
        // department at once.
        final String _query = "DELETE FROM goods_info";
        return _query;
      }
    };
  }

  /**
   * Inserts every entity in the list inside one transaction: either all rows are written or, if
   * any insert throws, none are; an empty list commits a transaction that changes nothing.
   */
  @Override
  public void insertAll(final List<GoodsInfoEntity> rows) {
    // Room's guard against running this blocking call on a thread that already holds a
    // coroutine-based transaction; it throws instead of letting the two transactions interleave.
    __db.assertNotSuspendingTransaction();
    // Beginning the transaction here batches all the inserts into a single commit, which is also
    // much cheaper than one implicit transaction per row.
    __db.beginTransaction();
    try {
      // Binds and executes the insert once per entity, in list order; under OR REPLACE, a later
      // entity in the same list with a conflicting key replaces an earlier one.
      __insertionAdapterOfGoodsInfoEntity.insert(rows);
      // Marking success must come after all inserts; if an exception skips this line,
      // endTransaction rolls everything back.
      __db.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, committing only if it was marked successful, so a failure
      // never leaves the transaction open on this thread.
      __db.endTransaction();
    }
  }

  /**
   * Returns every goods row for one department as a new list, in whatever order SQLite returns
   * them; when nothing matches, the list is empty, never null.
   */
  @Override
  public ArrayList<GoodsInfoEntity> getAll(final long deptId) {
    // The only filter is dept_id; there is no ORDER BY, so callers must not rely on the order of
    // the returned list.
    final String _sql = "SELECT * FROM goods_info WHERE dept_id = ?";
    // Takes a pooled query object sized for one argument; it must be released in the finally block
    // below so it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Room parameter indexes start at 1, so the department id fills the single placeholder at
    // index 1.
    _statement.bindLong(_argIndex, deptId);
    // Same check as in the write methods: reading here from inside a coroutine-based transaction
    // would throw.
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal; the cursor stays open until the finally block
    // closes it.
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Columns are looked up by name once, before the loop, so the order of columns in SELECT *
      // does not matter; a missing column throws immediately rather than giving wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "taxes");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "has_practice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfIngredientMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      // The list is pre-sized to the cursor's row count, so adding the rows never has to grow it.
      final ArrayList<GoodsInfoEntity> _result = new ArrayList<GoodsInfoEntity>(_cursor.getCount());
      // Each step of moveToNext moves to the next matching row; for an empty result the loop body
      // never runs.
      while (_cursor.moveToNext()) {
        final GoodsInfoEntity _item;
        final long _tmpId;
        // The id is read without a null check because the entity takes a primitive long here.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpCategoryId;
        // Every nullable column is checked with isNull first, since getLong on a NULL column would
        // not give a null value.
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        // Price is read back as text and passed, possibly null, to TypeUtils$1.toBigDecimal, which
        // produces the BigDecimal given to the entity.
        final java.math.BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        // The converter receives null whenever the column was NULL; what it returns in that case
        // is decided by TypeUtils$1, not here.
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final java.math.BigDecimal _tmpTaxes;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTaxes)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfTaxes);
        }
        _tmpTaxes = TypeUtils$1.toBigDecimal(_tmp_1);
        final java.math.BigDecimal _tmpVipPrice;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_2);
        // Boolean columns are first read as a nullable Integer and then mapped to a Boolean.
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        // Any nonzero value counts as true: a stored 1 or 2 both read as true, 0 reads as false,
        // and NULL stays null.
        _tmpDiscountStatus = _tmp_3 == null ? null : _tmp_3 != 0;
        // The discount rate is read with getInt, matching the boxed Integer the entity holds.
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_4 == null ? null : _tmp_4 != 0;
        final Boolean _tmpHasSpecification;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        _tmpHasSpecification = _tmp_5 == null ? null : _tmp_5 != 0;
        final Boolean _tmpHasIngredient;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        _tmpHasIngredient = _tmp_6 == null ? null : _tmp_6 != 0;
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        _tmpIngredientLimit = _tmp_7 == null ? null : _tmp_7 != 0;
        final Boolean _tmpHasPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        _tmpHasPractice = _tmp_8 == null ? null : _tmp_8 != 0;
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        _tmpRequiredPractice = _tmp_9 == null ? null : _tmp_9 != 0;
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        _tmpPracticeMultiple = _tmp_10 == null ? null : _tmp_10 != 0;
        final Boolean _tmpWeightDishes;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        _tmpWeightDishes = _tmp_11 == null ? null : _tmp_11 != 0;
        final Boolean _tmpExclusive;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        _tmpExclusive = _tmp_12 == null ? null : _tmp_12 != 0;
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        // The make time is read as a 32-bit int, the same width as the Integer the entity stores.
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpIngredientMaxCount;
        if (_cursor.isNull(_cursorIndexOfIngredientMaxCount)) {
          _tmpIngredientMaxCount = null;
        } else {
          _tmpIngredientMaxCount = _cursor.getInt(_cursorIndexOfIngredientMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        _tmpTempPriceChange = _tmp_13 == null ? null : _tmp_13 != 0;
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        _tmpUsedDiscount = _tmp_14 == null ? null : _tmp_14 != 0;
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
        }
        // The department id is read from the row even though the query already fixed it, so the
        // entity carries the same value that was matched.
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
        // Constructor arguments follow the table's column order; swapping two arguments of the
        // same type, such as two Strings or two Booleans, would still compile but store data in
        // the wrong field.
        _item = new GoodsInfoEntity(_tmpId,_tmpCategoryId,_tmpCover,_tmpName,_tmpCode,_tmpPrice,_tmpTaxes,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpStatus,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpRemark,_tmpMakeTime,_tmpIngredientMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpStockStrategy,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item);
      }
      // The result is returned from inside try so that finally still closes the cursor and
      // releases the pooled query before the caller gets the list.
      return _result;
    } finally {
      // Closing the cursor frees its window memory; releasing the statement afterwards returns it
      // to Room's pool, so the order here matches the order they were acquired in reverse.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up a single goods row by id within one department and returns null when that pair does
   * not exist.
   */
  @Override
  public GoodsInfoEntity getById(final long id, final long deptId) {
    // Both conditions must hold: asking for id 7 in department 3 returns null if row 7 belongs to
    // department 4, even though the id exists.
    final String _sql = "SELECT * FROM goods_info WHERE id = ? AND dept_id = ? LIMIT 1";
    // Two arguments, so the pooled query is acquired with room for two bindings.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The index is reset to 2 so the department id fills the second placeholder, after the id.
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "taxes");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "has_practice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfIngredientMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final GoodsInfoEntity _result;
      // moveToFirst is false when nothing matched, which leads to the null result below; with
      // LIMIT 1 at most one row is ever present.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final java.math.BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        // Price text is converted to BigDecimal exactly as in getAll.
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final java.math.BigDecimal _tmpTaxes;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTaxes)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfTaxes);
        }
        _tmpTaxes = TypeUtils$1.toBigDecimal(_tmp_1);
        final java.math.BigDecimal _tmpVipPrice;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        _tmpDiscountStatus = _tmp_3 == null ? null : _tmp_3 != 0;
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_4 == null ? null : _tmp_4 != 0;
        final Boolean _tmpHasSpecification;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        _tmpHasSpecification = _tmp_5 == null ? null : _tmp_5 != 0;
        final Boolean _tmpHasIngredient;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        _tmpHasIngredient = _tmp_6 == null ? null : _tmp_6 != 0;
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        _tmpIngredientLimit = _tmp_7 == null ? null : _tmp_7 != 0;
        final Boolean _tmpHasPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        _tmpHasPractice = _tmp_8 == null ? null : _tmp_8 != 0;
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        _tmpRequiredPractice = _tmp_9 == null ? null : _tmp_9 != 0;
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        _tmpPracticeMultiple = _tmp_10 == null ? null : _tmp_10 != 0;
        final Boolean _tmpWeightDishes;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        _tmpWeightDishes = _tmp_11 == null ? null : _tmp_11 != 0;
        final Boolean _tmpExclusive;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        _tmpExclusive = _tmp_12 == null ? null : _tmp_12 != 0;
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpIngredientMaxCount;
        if (_cursor.isNull(_cursorIndexOfIngredientMaxCount)) {
          _tmpIngredientMaxCount = null;
        } else {
          _tmpIngredientMaxCount = _cursor.getInt(_cursorIndexOfIngredientMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        _tmpTempPriceChange = _tmp_13 == null ? null : _tmp_13 != 0;
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        _tmpUsedDiscount = _tmp_14 == null ? null : _tmp_14 != 0;
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
        }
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
        // Built with the same 38 arguments, in the same order, as in getAll and getByIds.
        _result = new GoodsInfoEntity(_tmpId,_tmpCategoryId,_tmpCover,_tmpName,_tmpCode,_tmpPrice,_tmpTaxes,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpStatus,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpRemark,_tmpMakeTime,_tmpIngredientMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpStockStrategy,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
      } else {
        // No matching row yields null rather than an exception, so callers have to check the
        // result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows whose id is in the given list and whose department matches; the SQL is
   * rebuilt on every call because the number of placeholders depends on the size of the list.
   */
  @Override
  public ArrayList<GoodsInfoEntity> getByIds(final long deptId, final List<Long> ids) {
    // Room's helper supplies the builder used to assemble the SQL text piece by piece.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM goods_info WHERE id IN (");
    final int _inputSize = ids.size();
    // Appends one placeholder per id, separated by commas; for three ids the finished SQL reads
    // SELECT * FROM goods_info WHERE id IN (?,?,?) AND dept_id = ?.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One slot per id plus one for the department: three ids give four arguments, and an empty
    // list gives one, with the department at index 1.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound from index 1 upward in list order; they occupy exactly the placeholders inside
    // the IN list.
    for (Long _item : ids) {
      // A null entry is bound as NULL, which never equals any id under SQL comparison, so it
      // matches no row rather than causing an error.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Recomputes the department's index directly from the list size instead of trusting the loop
    // counter; for three ids it is 4.
    _argIndex = 1 + _inputSize;
    // The department id fills the final placeholder, the one after the IN list.
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // Duplicate ids in the list do not produce duplicate rows, because IN only tests membership;
    // rows also come back in SQLite's order, not in the order of the ids.
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "taxes");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "has_practice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfIngredientMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      // Sized from the cursor count, so the list length equals the number of distinct matching
      // ids, which can be less than the size of the input list.
      final ArrayList<GoodsInfoEntity> _result = new ArrayList<GoodsInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Named _item_1 because _item is already taken by the loop variable over the ids above.
        final GoodsInfoEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final java.math.BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        // Uses the same BigDecimal conversion for price as the other read methods, so all three
        // return equal values for the same row.
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final java.math.BigDecimal _tmpTaxes;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTaxes)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfTaxes);
        }
        _tmpTaxes = TypeUtils$1.toBigDecimal(_tmp_1);
        final java.math.BigDecimal _tmpVipPrice;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        _tmpDiscountStatus = _tmp_3 == null ? null : _tmp_3 != 0;
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_4 == null ? null : _tmp_4 != 0;
        final Boolean _tmpHasSpecification;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        _tmpHasSpecification = _tmp_5 == null ? null : _tmp_5 != 0;
        final Boolean _tmpHasIngredient;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        _tmpHasIngredient = _tmp_6 == null ? null : _tmp_6 != 0;
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        _tmpIngredientLimit = _tmp_7 == null ? null : _tmp_7 != 0;
        final Boolean _tmpHasPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        _tmpHasPractice = _tmp_8 == null ? null : _tmp_8 != 0;
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        _tmpRequiredPractice = _tmp_9 == null ? null : _tmp_9 != 0;
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        _tmpPracticeMultiple = _tmp_10 == null ? null : _tmp_10 != 0;
        final Boolean _tmpWeightDishes;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        _tmpWeightDishes = _tmp_11 == null ? null : _tmp_11 != 0;
        final Boolean _tmpExclusive;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        _tmpExclusive = _tmp_12 == null ? null : _tmp_12 != 0;
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpIngredientMaxCount;
        if (_cursor.isNull(_cursorIndexOfIngredientMaxCount)) {
          _tmpIngredientMaxCount = null;
        } else {
          _tmpIngredientMaxCount = _cursor.getInt(_cursorIndexOfIngredientMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        _tmpTempPriceChange = _tmp_13 == null ? null : _tmp_13 != 0;
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        _tmpUsedDiscount = _tmp_14 == null ? null : _tmp_14 != 0;
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
        }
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
        // Constructs each entity from the 38 column values in table order, identical to the other
        // read methods.
        _item_1 = new GoodsInfoEntity(_tmpId,_tmpCategoryId,_tmpCover,_tmpName,_tmpCode,_tmpPrice,_tmpTaxes,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpStatus,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpRemark,_tmpMakeTime,_tmpIngredientMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpStockStrategy,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item_1);
      }
      // An empty list is returned when no id matches or when the department filter excludes all of
      // them.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes the row with this entity's id inside its own transaction; the rest of the entity,
   * including its department, has no effect on which row is deleted.
   */
  @Override
  public void delete(final GoodsInfoEntity entity) {
    // Same guard as in insertAll, keeping this blocking write out of any coroutine-based
    // transaction held by this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds only the id and runs the delete; deleting an entity whose id is not in the table
      // removes nothing and does not throw.
      __deletionAdapterOfGoodsInfoEntity.handle(entity);
      // Reached only if the delete completed without an exception; otherwise endTransaction rolls
      // it back.
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction in every case, so a failed delete leaves neither an open transaction
      // nor a partial change.
      __db.endTransaction();
    }
  }
}
