/*
 * Supplies Room with the SQL and parameter binding for single-row deletes and updates on the order
 * and shop tables, with one adapter class serving every table through a numeric selector. The
 * selector, fixed at construction, picks a branch in createQuery and the same-numbered branch in
 * bind, so each SQL column list and its bind order must stay in step. Deletes bind only the
 * primary key. Updates bind every mapped column, then the key again for the WHERE clause. Nullable
 * Booleans become 1, 0 or NULL, BigDecimal values pass through TypeUtils$1.fromBigDecimal as text,
 * and the two widest updates use private helpers.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity;
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity;
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity;
import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity;
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity;
import com.selvero.xyxpos.core.data.shop.PayChannelEntity;
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity;
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity;
import com.selvero.xyxpos.core.data.shop.ShopCurrencyType;
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity;
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity;
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity;
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity;
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity;
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity;
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity;
import com.selvero.xyxpos.core.data.shop.ShopStallEntity;

/**
 * Room's EntityDeletionOrUpdateAdapter acquires a statement compiled from createQuery and calls
 * bind for each entity passed to handle or handleMultiple. It then executes the statement as an
 * update or delete and returns the number of rows changed. Because one instance answers for a
 * single classId, each pairing of a table with an operation needs its own instance.
 */
public final class EntityBindingAdapter extends EntityDeletionOrUpdateAdapter {
  // Selects which entity's delete/update statement this adapter builds and binds.
  public final int classId;

  /**
   * Stores the selector without checking its range. createQuery and bind both treat any value
   * outside 0 to 28 as the shop_stall update in their default branches, so an unmatched value
   * yields that statement instead of an error.
   */
  public EntityBindingAdapter(@NonNull final RoomDatabase database, final int _arrayIndex) {
    super(database);
    this.classId = _arrayIndex;
  }

  /**
   * Has the same effect as the other constructor: the database goes to the base class and the
   * selector is stored.
   */
  public EntityBindingAdapter(final Object owner, final CoreRoomDatabase_Impl database,
      final int _arrayIndex) {
    super(database);
    this.classId = _arrayIndex;
  }

  /**
   * Returns a constant SQL string for each classId, with positional ? placeholders numbered from 1
   * in the order they appear. A delete has one placeholder, for `id`. An update lists every column
   * in SET, including `id` itself, and ends with WHERE `id` = ?, so an update over N columns has
   * N+1 placeholders. Positions, not names, link this text to bind. Editing a column list here
   * requires the same edit, at the same position, in the matching branch of bind or its helper.
   */
  @Override
  @NonNull
  public String createQuery() {
    // The base class may compile this text once and reuse the statement, so the string must depend
    // only on classId and never on a particular entity.
    switch (classId) {
      case 0: {
        // This deletes by key only, and bind case 0 supplies parameter 1 from
        // ShopInfoEntity.getId(). The update for the same table is branch 18, not 1.
        return "DELETE FROM `shop_info` WHERE `id` = ?";
      }
      case 1: {
        // OR ABORT makes SQLite's default conflict handling explicit: a constraint violation stops
        // this statement, undoes its own changes and raises an error, while earlier statements in
        // an open transaction remain. An update whose WHERE matches no row changes nothing and
        // raises no error, so the caller sees a count of 0.
        return "UPDATE OR ABORT `order_info_detail` SET `id` = ?,`order_id` = ?,`source` = ?,`lot_num` = ?,`lot_time` = ?,`action` = ?,`remark` = ?,`approve_status` = ?,`audit_name` = ?,`audit_time` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`source_sn` = ? WHERE `id` = ?";
      }
      case 2: {
        return "DELETE FROM `order_package_item` WHERE `id` = ?";
      }
      case 3: {
        // Twenty-four SET columns plus the WHERE key give 25 placeholders, and bind case 3 ends
        // with bindLong(25, id). `status` and `serve_meal` receive Boolean-derived integers, and
        // `price` receives a converted string.
        return "UPDATE OR ABORT `order_package_item` SET `id` = ?,`detail_id` = ?,`package_id` = ?,`code` = ?,`name` = ?,`status` = ?,`price` = ?,`category_id` = ?,`remark` = ?,`order_id` = ?,`category_name` = ?,`serve_meal` = ?,`cover` = ?,`meal_end_time` = ?,`quantity` = ?,`mealed_count` = ?,`refund_count` = ?,`dept_id` = ?,`items` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`kdsprocess` = ? WHERE `id` = ?";
      }
      case 4: {
        return "DELETE FROM `order_payment` WHERE `id` = ?";
      }
      case 5: {
        // This is the widest order update: 34 SET columns, so the WHERE key is parameter 35. Five
        // money columns (`total_amount`, `fee_rate`, `fee_amount`, `confirmed_change_amount`,
        // `refunded_amount`) are filled through the BigDecimal converter in bind case 5.
        return "UPDATE OR ABORT `order_payment` SET `id` = ?,`order_id` = ?,`pay_no` = ?,`pay_status` = ?,`total_amount` = ?,`pay_type` = ?,`channel_type` = ?,`qr_code` = ?,`pay_time` = ?,`expire_time` = ?,`remark` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`pay_type_name` = ?,`pay_source` = ?,`vip_mem_id` = ?,`source` = ?,`fee_rate` = ?,`fee_amount` = ?,`routing_type` = ?,`target_id` = ?,`handover_id` = ?,`collection_staff_id` = ?,`collection_staff_name` = ?,`collection_source_sn` = ?,`refund_staff_id` = ?,`refund_staff_name` = ?,`refund_source_sn` = ?,`confirmed_change_amount` = ?,`confirmed_change_time` = ?,`refunded_amount` = ? WHERE `id` = ?";
      }
      case 6: {
        return "DELETE FROM `order_payment_transaction` WHERE `id` = ?";
      }
      case 7: {
        // `actual_fee` and `total_fee` are bound with bindLong in case 7, unlike the BigDecimal
        // amount columns of order_payment. With 15 SET columns, the key sits at 16.
        return "UPDATE OR ABORT `order_payment_transaction` SET `id` = ?,`payment_id` = ?,`transaction_id` = ?,`channel` = ?,`transaction_state` = ?,`pay_status` = ?,`code_url` = ?,`pay_app_name` = ?,`callback_msg` = ?,`actual_fee` = ?,`total_fee` = ?,`sub_mch_id` = ?,`create_time` = ?,`update_time` = ?,`dept_id` = ? WHERE `id` = ?";
      }
      case 8: {
        return "DELETE FROM `order_tax_record` WHERE `id` = ?";
      }
      case 9: {
        // Nine SET columns put the key at 10. `status` is a Boolean stored as 1, 0 or NULL, and
        // `tax_amount` is a converted BigDecimal.
        return "UPDATE OR ABORT `order_tax_record` SET `id` = ?,`status` = ?,`order_id` = ?,`tax_id` = ?,`tax_name` = ?,`tax_amount` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      case 10: {
        return "DELETE FROM `pay_channel` WHERE `id` = ?";
      }
      case 11: {
        // The key sits at 8. The id is bound at 1 and again at 8 with no NULL branch, unlike the
        // order tables, whose ids may be bound as NULL.
        return "UPDATE OR ABORT `pay_channel` SET `id` = ?,`name` = ?,`icon` = ?,`status` = ?,`code` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      case 12: {
        return "DELETE FROM `shop_additional_fee` WHERE `id` = ?";
      }
      case 13: {
        // Seventeen SET columns put the key at 18. The last SET column is named `费用` and is filled
        // from get费用() through the BigDecimal converter. Its name must match the table's column
        // exactly for SQLite to prepare the statement.
        return "UPDATE OR ABORT `shop_additional_fee` SET `id` = ?,`name` = ?,`paymentType` = ?,`paymentValue` = ?,`applicableType` = ?,`status` = ?,`feeLimit` = ?,`chargeType` = ?,`purchasesOver` = ?,`gst` = ?,`service` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`费用` = ? WHERE `id` = ?";
      }
      case 14: {
        return "DELETE FROM `shop_cash_denomination` WHERE `id` = ?";
      }
      case 15: {
        // Seven SET columns put the key at 8. `amount` is a converted BigDecimal and `sortOrder`
        // is an integer.
        return "UPDATE OR ABORT `shop_cash_denomination` SET `id` = ?,`amount` = ?,`scenes` = ?,`sortOrder` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }
      case 16: {
        return "DELETE FROM `shop_erase_config` WHERE `id` = ?";
      }
      case 17: {
        // Nine SET columns put the key at 10. `precision` goes through the BigDecimal converter,
        // while `enabled` and `autoEnabled` are Boolean flags.
        return "UPDATE OR ABORT `shop_erase_config` SET `id` = ?,`enabled` = ?,`rule` = ?,`name` = ?,`precision` = ?,`autoEnabled` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }
      case 18: {
        // The shop_info update lives at 18, while its delete is branch 0. The last eight SET
        // columns carry the `currencyType_` prefix: they hold the fields of the entity's nested
        // ShopCurrencyType, flattened into this row. bindShopInfo binds them at 29 to 36, with the
        // key at 37.
        return "UPDATE OR ABORT `shop_info` SET `id` = ?,`name` = ?,`currencyId` = ?,`currencyPoint` = ?,`currencyCalculation` = ?,`locationId` = ?,`address` = ?,`businessStatus` = ?,`businessTime` = ?,`controlPassword` = ?,`startDate` = ?,`endDate` = ?,`status` = ?,`delFlag` = ?,`logo` = ?,`number` = ?,`code` = ?,`taxNumPrefix` = ?,`timeZone` = ?,`productTax` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`managePassword` = ?,`sysUser` = ?,`currencyFormat` = ?,`currencyType_createBy` = ?,`currencyType_createTime` = ?,`currencyType_id` = ?,`currencyType_countryId` = ?,`currencyType_name` = ?,`currencyType_originCurrency` = ?,`currencyType_standardCurrency` = ?,`currencyType_chineseName` = ? WHERE `id` = ?";
      }
      case 19: {
        // This adapter defines only a delete for shop_note, and bind case 19 binds its id
        // unconditionally.
        return "DELETE FROM `shop_note` WHERE `id` = ?";
      }
      case 20: {
        // This deletes from shop_pay_channel. Its update is branch 21, whose last SET column,
        // `is_accounting_payment`, is bound without a NULL branch.
        return "DELETE FROM `shop_pay_channel` WHERE `id` = ?";
      }
      case 21: {
        return "UPDATE OR ABORT `shop_pay_channel` SET `id` = ?,`channel_id` = ?,`name` = ?,`icon` = ?,`status` = ?,`type` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`is_accounting_payment` = ? WHERE `id` = ?";
      }
      case 22: {
        return "DELETE FROM `shop_payee_bill` WHERE `id` = ?";
      }
      case 23: {
        // Twelve SET columns put the key at 13, and only `showNumber` is Boolean-derived.
        return "UPDATE OR ABORT `shop_payee_bill` SET `id` = ?,`logo` = ?,`showNumber` = ?,`billName` = ?,`companyName` = ?,`companyAddress` = ?,`taxNumber` = ?,`phone` = ?,`position` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }
      case 24: {
        return "DELETE FROM `shop_scan_config` WHERE `id` = ?";
      }
      case 25: {
        // Fifteen SET columns put the key at 16, bound by bindShopScanConfig. `open`,
        // `autoReceiving`, `autoSettle`, `current` and `payTimeout` are Boolean-derived, while
        // `payTimeoutMin` is a plain integer.
        return "UPDATE OR ABORT `shop_scan_config` SET `id` = ?,`open` = ?,`source` = ?,`type` = ?,`mode` = ?,`orderType` = ?,`payModel` = ?,`autoReceiving` = ?,`autoSettle` = ?,`current` = ?,`payTimeout` = ?,`payTimeoutMin` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }
      case 26: {
        return "DELETE FROM `shop_service_fee` WHERE `id` = ?";
      }
      case 27: {
        // Ten SET columns put the key at 11. `rate` and `amount` go through the converter, and
        // `status` and `take` are Boolean-derived.
        return "UPDATE OR ABORT `shop_service_fee` SET `id` = ?,`status` = ?,`rate` = ?,`take` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`amount` = ? WHERE `id` = ?";
      }
      case 28: {
        return "DELETE FROM `shop_stall` WHERE `id` = ?";
      }
      // Reached by classId 29 and by any other value not listed, including negatives. bind's
      // default branch casts to ShopStallEntity to match, binding three SET columns and the key at
      // 4.
      default: {
        return "UPDATE OR ABORT `shop_stall` SET `id` = ?,`name` = ?,`deptId` = ? WHERE `id` = ?";
      }
    }
  }

  /**
   * Fills the placeholders of the statement that createQuery builds for the same classId. Each
   * branch casts the entity to one type, so passing another type throws ClassCastException.
   * Because the entity is dereferenced without a check, a null entity throws NullPointerException
   * at the first getter call.
   */
  @Override
  public void bind(@NonNull final SupportSQLiteStatement statement,
      @Nullable final Object entity) {
    // Every placeholder is set on every call, with bindNull where a value is absent rather than
    // left untouched. Bindings stay on a statement until they are overwritten or cleared, so
    // skipping one on a reused statement would write the earlier entity's value.
    switch (classId) {
      case 0: {
        final ShopInfoEntity _entity = (ShopInfoEntity) entity;
        // ShopInfoEntity's id goes straight into bindLong with no NULL branch. In the update path,
        // bindShopInfo does the same at positions 1 and 37.
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 1: {
        // Case 1 binds positions 1 to 16 in the exact order of the SET list, then the key again at
        // 17 for WHERE. Every field here has a NULL branch, so a null getter result binds NULL
        // instead of being unboxed.
        final OrderInfoDetailEntity _entity = (OrderInfoDetailEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        if (_entity.getOrderId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.getOrderId());
        }
        if (_entity.getSource() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.getSource());
        }
        if (_entity.getLotNum() == null) {
          statement.bindNull(4);
        } else {
          // lotNum is an integral value bound with bindLong at 4, while lotTime beside it at 5 is
          // text.
          statement.bindLong(4, _entity.getLotNum());
        }
        if (_entity.getLotTime() == null) {
          statement.bindNull(5);
        } else {
          // The time getters of this entity return values bound with bindString, so they are
          // stored as text exactly as supplied; no parsing or formatting happens here.
          statement.bindString(5, _entity.getLotTime());
        }
        if (_entity.getAction() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.getAction());
        }
        if (_entity.getRemark() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.getRemark());
        }
        if (_entity.getApproveStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getApproveStatus());
        }
        if (_entity.getAuditName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getAuditName());
        }
        if (_entity.getAuditTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _entity.getAuditTime());
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _entity.getUpdateTime());
        }
        if (_entity.getSourceSn() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _entity.getSourceSn());
        }
        // The key is read a second time for the WHERE parameter. SET `id` = ? and WHERE `id` = ?
        // receive the same value, so the key is rewritten with itself. With a null id, both become
        // NULL, and because WHERE `id` = NULL is never true in SQL, the update changes 0 rows.
        if (_entity.getId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _entity.getId());
        }
        return;
      }
      case 2: {
        // The order_package_item delete binds just the key at 1. A null id binds NULL, which by
        // the same SQL rule deletes nothing.
        final OrderPackageItemEntity _entity = (OrderPackageItemEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        return;
      }
      case 3: {
        final OrderPackageItemEntity _entity = (OrderPackageItemEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        // detailId and packageId are nullable integral values at 2 and 3, each bound or set to
        // NULL on its own.
        if (_entity.getDetailId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.getDetailId());
        }
        if (_entity.getPackageId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _entity.getPackageId());
        }
        if (_entity.getCode() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.getCode());
        }
        if (_entity.getName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.getName());
        }
        // A nullable Boolean becomes a nullable Integer: true becomes 1, false becomes 0, and null
        // stays null, so the column can hold three states. For example, status = false binds
        // bindLong(6, 0), while an unset status binds NULL at 6.
        final Integer _tmp;
        if (_entity.getStatus() == null) {
          _tmp = null;
        } else {
          _tmp = _entity.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp);
        }
        // TypeUtils$1.fromBigDecimal turns the price into a String bound as text at 7, and
        // whenever it returns null the column is bound NULL. Every BigDecimal field in this class
        // uses the same converter, so the stored text format is decided in one place.
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.getPrice());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        if (_entity.getCategoryId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _entity.getCategoryId());
        }
        if (_entity.getRemark() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getRemark());
        }
        if (_entity.getOrderId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _entity.getOrderId());
        }
        if (_entity.getCategoryName() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _entity.getCategoryName());
        }
        final Integer _tmp_2;
        if (_entity.getServeMeal() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _entity.getServeMeal() ? 1 : 0;
        }
        // serve_meal at 12 follows the same 1, 0 or NULL mapping as status at 6.
        if (_tmp_2 == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _tmp_2);
        }
        if (_entity.getCover() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.getCover());
        }
        if (_entity.getMealEndTime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.getMealEndTime());
        }
        if (_entity.getQuantity() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _entity.getQuantity());
        }
        if (_entity.getMealedCount() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _entity.getMealedCount());
        }
        if (_entity.getRefundCount() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _entity.getRefundCount());
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _entity.getDeptId());
        }
        // items is bound as a single string at 19, and nothing inside it is examined here.
        if (_entity.getItems() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _entity.getItems());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, _entity.getUpdateTime());
        }
        // getKdsProcess fills the `kdsprocess` column at 24. The getter and column differ in
        // letter case, which does not matter because position, not name, ties them.
        if (_entity.getKdsProcess() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, _entity.getKdsProcess());
        }
        // The key appears again at 25, matching the final ? of the branch-3 SQL.
        if (_entity.getId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, _entity.getId());
        }
        return;
      }
      case 4: {
        // The order_payment delete binds only position 1, the nullable id.
        final OrderPaymentEntity _entity = (OrderPaymentEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        return;
      }
      case 5: {
        // Thirty-four SET values are bound in order, then the key at 35. Amount fields go through
        // TypeUtils$1.fromBigDecimal, and id fields such as getOrderId, getTargetId and
        // getHandoverId are bound with bindLong or NULL.
        final OrderPaymentEntity _entity = (OrderPaymentEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        if (_entity.getOrderId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.getOrderId());
        }
        if (_entity.getPayNo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.getPayNo());
        }
        if (_entity.getPayStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.getPayStatus());
        }
        // totalAmount is converted to text at 5, and a null converter result binds NULL.
        final String _tmp = TypeUtils$1.fromBigDecimal(_entity.getTotalAmount());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        if (_entity.getPayType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.getPayType());
        }
        if (_entity.getChannelType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.getChannelType());
        }
        if (_entity.getQrCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getQrCode());
        }
        if (_entity.getPayTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getPayTime());
        }
        if (_entity.getExpireTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _entity.getExpireTime());
        }
        if (_entity.getRemark() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _entity.getRemark());
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _entity.getUpdateTime());
        }
        if (_entity.getPayTypeName() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _entity.getPayTypeName());
        }
        if (_entity.getPaySource() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _entity.getPaySource());
        }
        if (_entity.getVipMemId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _entity.getVipMemId());
        }
        if (_entity.getSource() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _entity.getSource());
        }
        // fee_rate at 21 and fee_amount at 22 each take their own converter call, so a null in one
        // leaves the other unaffected.
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.getFeeRate());
        if (_tmp_1 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_1);
        }
        final String _tmp_2 = TypeUtils$1.fromBigDecimal(_entity.getFeeAmount());
        if (_tmp_2 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_2);
        }
        if (_entity.getRoutingType() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, _entity.getRoutingType());
        }
        if (_entity.getTargetId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, _entity.getTargetId());
        }
        if (_entity.getHandoverId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, _entity.getHandoverId());
        }
        if (_entity.getCollectionStaffId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, _entity.getCollectionStaffId());
        }
        if (_entity.getCollectionStaffName() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _entity.getCollectionStaffName());
        }
        if (_entity.getCollectionSourceSn() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, _entity.getCollectionSourceSn());
        }
        if (_entity.getRefundStaffId() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, _entity.getRefundStaffId());
        }
        if (_entity.getRefundStaffName() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, _entity.getRefundStaffName());
        }
        if (_entity.getRefundSourceSn() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, _entity.getRefundSourceSn());
        }
        // confirmedChangeAmount at 32 and confirmedChangeTime at 33 are independent, and either
        // may be NULL on its own.
        final String _tmp_3 = TypeUtils$1.fromBigDecimal(_entity.getConfirmedChangeAmount());
        if (_tmp_3 == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, _tmp_3);
        }
        if (_entity.getConfirmedChangeTime() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, _entity.getConfirmedChangeTime());
        }
        // refundedAmount fills 34, the last SET column, leaving 35 for the WHERE key.
        final String _tmp_4 = TypeUtils$1.fromBigDecimal(_entity.getRefundedAmount());
        if (_tmp_4 == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmp_4);
        }
        if (_entity.getId() == null) {
          statement.bindNull(35);
        } else {
          statement.bindLong(35, _entity.getId());
        }
        return;
      }
      case 6: {
        // The order_payment_transaction delete binds the key only, and that key may be NULL.
        final OrderPaymentTransactionEntity _entity = (OrderPaymentTransactionEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        return;
      }
      case 7: {
        final OrderPaymentTransactionEntity _entity = (OrderPaymentTransactionEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        if (_entity.getPaymentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.getPaymentId());
        }
        if (_entity.getTransactionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.getTransactionId());
        }
        if (_entity.getChannel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.getChannel());
        }
        if (_entity.getTransactionState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.getTransactionState());
        }
        if (_entity.getPayStatus() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.getPayStatus());
        }
        if (_entity.getCodeUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.getCodeUrl());
        }
        if (_entity.getPayAppName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getPayAppName());
        }
        if (_entity.getCallbackMsg() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getCallbackMsg());
        }
        // actualFee and totalFee are integral values bound with bindLong, not converted decimals,
        // so these two columns store no fractional part.
        if (_entity.getActualFee() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _entity.getActualFee());
        }
        if (_entity.getTotalFee() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _entity.getTotalFee());
        }
        if (_entity.getSubMchId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _entity.getSubMchId());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.getCreateTime());
        }
        if (_entity.getUpdateTime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.getUpdateTime());
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _entity.getDeptId());
        }
        // The key is bound again at 16 for WHERE.
        if (_entity.getId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _entity.getId());
        }
        return;
      }
      case 8: {
        // The order_tax_record delete binds the nullable key at 1 only.
        final OrderTaxRecordEntity _entity = (OrderTaxRecordEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        return;
      }
      case 9: {
        final OrderTaxRecordEntity _entity = (OrderTaxRecordEntity) entity;
        if (_entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.getId());
        }
        // status goes to position 2 through the Boolean-to-Integer mapping: true becomes 1, false
        // becomes 0, and null becomes NULL.
        final Integer _tmp;
        if (_entity.getStatus() == null) {
          _tmp = null;
        } else {
          _tmp = _entity.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (_entity.getOrderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _entity.getOrderId());
        }
        if (_entity.getTaxId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _entity.getTaxId());
        }
        if (_entity.getTaxName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.getTaxName());
        }
        // taxAmount is bound as converted text at 6.
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.getTaxAmount());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getCreateTime());
        }
        // The key at 10 closes the statement.
        if (_entity.getId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _entity.getId());
        }
        return;
      }
      case 10: {
        // PayChannelEntity's id is bound without a NULL branch. For this table and every shop
        // table below, the key is given a numeric value with bindLong directly.
        final PayChannelEntity _entity = (PayChannelEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 11: {
        // The same id is bound first at 1 and again at 8. Between them, status at 4 is the only
        // Boolean-derived value.
        final PayChannelEntity _entity = (PayChannelEntity) entity;
        statement.bindLong(1, _entity.getId());
        if (_entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _entity.getName());
        }
        if (_entity.getIcon() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.getIcon());
        }
        final Integer _tmp;
        if (_entity.getStatus() == null) {
          _tmp = null;
        } else {
          _tmp = _entity.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        if (_entity.getCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.getCode());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.getCreateTime());
        }
        statement.bindLong(8, _entity.getId());
        return;
      }
      case 12: {
        final ShopAdditionalFeeEntity _entity = (ShopAdditionalFeeEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 13: {
        // There are eighteen placeholders: the id, sixteen further columns ending with `费用` at 17,
        // then the key at 18. Four BigDecimal fields (paymentValue, feeLimit, purchasesOver and
        // the `费用` value) use the converter, while status, gst and service use the 1, 0 or NULL
        // mapping.
        final ShopAdditionalFeeEntity _entity = (ShopAdditionalFeeEntity) entity;
        statement.bindLong(1, _entity.getId());
        if (_entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _entity.getName());
        }
        if (_entity.getPaymentType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.getPaymentType());
        }
        final String _tmp = TypeUtils$1.fromBigDecimal(_entity.getPaymentValue());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp);
        }
        if (_entity.getApplicableType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.getApplicableType());
        }
        final Integer _tmp_1;
        if (_entity.getStatus() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _entity.getStatus() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_1);
        }
        final String _tmp_2 = TypeUtils$1.fromBigDecimal(_entity.getFeeLimit());
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_2);
        }
        if (_entity.getChargeType() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getChargeType());
        }
        final String _tmp_3 = TypeUtils$1.fromBigDecimal(_entity.getPurchasesOver());
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_3);
        }
        // gst at 10 and service at 11 each keep three states. For example, gst = true with service
        // = null binds 1 at 10 and NULL at 11.
        final Integer _tmp_4;
        if (_entity.getGst() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _entity.getGst() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_4);
        }
        final Integer _tmp_5;
        if (_entity.getService() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _entity.getService() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_5);
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _entity.getUpdateTime());
        }
        // get费用() supplies the value for the `费用` column, converted like the other BigDecimal
        // fields and bound at 17.
        final String _tmp_6 = TypeUtils$1.fromBigDecimal(_entity.get费用());
        if (_tmp_6 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_6);
        }
        // The key at 18 is the final placeholder.
        statement.bindLong(18, _entity.getId());
        return;
      }
      case 14: {
        final ShopCashDenominationEntity _entity = (ShopCashDenominationEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 15: {
        // In the cash denomination update, amount is converted at 2, sortOrder is a nullable
        // integer at 4, and the key repeats at 8.
        final ShopCashDenominationEntity _entity = (ShopCashDenominationEntity) entity;
        statement.bindLong(1, _entity.getId());
        final String _tmp = TypeUtils$1.fromBigDecimal(_entity.getAmount());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        if (_entity.getScenes() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.getScenes());
        }
        if (_entity.getSortOrder() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _entity.getSortOrder());
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.getCreateTime());
        }
        statement.bindLong(8, _entity.getId());
        return;
      }
      case 16: {
        final ShopEraseConfigEntity _entity = (ShopEraseConfigEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 17: {
        // In the erase config update, enabled at 2 and autoEnabled at 6 use the 1, 0 or NULL
        // mapping, precision at 5 goes through the BigDecimal converter, and the key sits at 10.
        final ShopEraseConfigEntity _entity = (ShopEraseConfigEntity) entity;
        statement.bindLong(1, _entity.getId());
        final Integer _tmp;
        if (_entity.getEnabled() == null) {
          _tmp = null;
        } else {
          _tmp = _entity.getEnabled() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (_entity.getRule() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.getRule());
        }
        if (_entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.getName());
        }
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.getPrecision());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        final Integer _tmp_2;
        if (_entity.getAutoEnabled() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _entity.getAutoEnabled() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_2);
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getCreateTime());
        }
        statement.bindLong(10, _entity.getId());
        return;
      }
      case 18: {
        // Delegates the 37-parameter shop_info update. The cast happens here, so a wrong entity
        // type throws before any parameter is set.
        bindShopInfo(statement, (ShopInfoEntity) entity);
        return;
      }
      case 19: {
        final ShopNoteEntity _entity = (ShopNoteEntity) entity;
        // shop_note has only this delete, and its id is bound unconditionally at 1.
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 20: {
        // The shop_pay_channel delete binds the key only.
        final ShopPayChannelEntity _entity = (ShopPayChannelEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 21: {
        // The shop pay channel update has eleven placeholders, with the key at both 1 and 11.
        // channelId at 2 and deptId at 7 are nullable.
        final ShopPayChannelEntity _entity = (ShopPayChannelEntity) entity;
        statement.bindLong(1, _entity.getId());
        if (_entity.getChannelId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.getChannelId());
        }
        if (_entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.getName());
        }
        if (_entity.getIcon() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.getIcon());
        }
        final Integer _tmp;
        if (_entity.getStatus() == null) {
          _tmp = null;
        } else {
          _tmp = _entity.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        if (_entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.getType());
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getCreateTime());
        }
        // accountingPayment is read as a plain boolean with no NULL branch and written as 1L or
        // 0L, so `is_accounting_payment` never receives NULL from this adapter.
        statement.bindLong(10, _entity.getAccountingPayment() ? 1L : 0L);
        statement.bindLong(11, _entity.getId());
        return;
      }
      case 22: {
        final ShopPayeeBillEntity _entity = (ShopPayeeBillEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 23: {
        // In the payee bill update, showNumber at 3 is the only Boolean-derived value, the
        // remaining text fields are bound as strings as supplied, and the key sits at 13.
        final ShopPayeeBillEntity _entity = (ShopPayeeBillEntity) entity;
        statement.bindLong(1, _entity.getId());
        if (_entity.getLogo() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _entity.getLogo());
        }
        final Integer _tmp;
        if (_entity.getShowNumber() == null) {
          _tmp = null;
        } else {
          _tmp = _entity.getShowNumber() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        if (_entity.getBillName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.getBillName());
        }
        if (_entity.getCompanyName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.getCompanyName());
        }
        if (_entity.getCompanyAddress() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.getCompanyAddress());
        }
        if (_entity.getTaxNumber() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.getTaxNumber());
        }
        if (_entity.getPhone() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getPhone());
        }
        if (_entity.getPosition() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getPosition());
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _entity.getCreateTime());
        }
        statement.bindLong(13, _entity.getId());
        return;
      }
      case 24: {
        final ShopScanConfigEntity _entity = (ShopScanConfigEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 25: {
        // Delegates the scan-config update. As with case 18, the cast happens before any binding.
        bindShopScanConfig(statement, (ShopScanConfigEntity) entity);
        return;
      }
      case 26: {
        final ShopServiceFeeEntity _entity = (ShopServiceFeeEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      case 27: {
        // In the service fee update, status (2) and take (4) map to 1, 0 or NULL, rate (3) and
        // amount (10) are converted BigDecimal text, and the key repeats at 11.
        final ShopServiceFeeEntity _entity = (ShopServiceFeeEntity) entity;
        statement.bindLong(1, _entity.getId());
        final Integer _tmp;
        if (_entity.getStatus() == null) {
          _tmp = null;
        } else {
          _tmp = _entity.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.getRate());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp_1);
        }
        final Integer _tmp_2;
        if (_entity.getTake() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _entity.getTake() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_2);
        }
        if (_entity.getDeptId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.getUpdateTime());
        }
        final String _tmp_3 = TypeUtils$1.fromBigDecimal(_entity.getAmount());
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_3);
        }
        statement.bindLong(11, _entity.getId());
        return;
      }
      case 28: {
        // The shop_stall delete binds the key only.
        final ShopStallEntity _entity = (ShopStallEntity) entity;
        statement.bindLong(1, _entity.getId());
        return;
      }
      default: {
        // Any classId without its own case lands here and is treated as a ShopStallEntity update,
        // mirroring createQuery's default branch.
        final ShopStallEntity _entity = (ShopStallEntity) entity;
        statement.bindLong(1, _entity.getId());
        if (_entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _entity.getName());
        }
        // deptId is bound without a NULL branch here, unlike the deptId fields of the other
        // entities, so whenever this call succeeds it stores a number.
        statement.bindLong(3, _entity.getDeptId());
        // The key at 4 ends the three-column update.
        statement.bindLong(4, _entity.getId());
        return;
      }
    }
  }

  /**
   * Binds all 37 placeholders of the branch-18 shop_info update: the id at 1, twenty-seven scalar
   * columns at 2 to 28, the eight flattened ShopCurrencyType fields at 29 to 36, and the key at
   * 37. Positions must follow the SET list in createQuery exactly.
   */
  private void bindShopInfo(@NonNull final SupportSQLiteStatement statement,
      @NonNull final ShopInfoEntity entity) {
    // The id is bound unconditionally, as in delete branch 0.
    statement.bindLong(1, entity.getId());
    if (entity.getName() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.getName());
    }
    if (entity.getCurrencyId() == null) {
      statement.bindNull(3);
    } else {
      statement.bindLong(3, entity.getCurrencyId());
    }
    if (entity.getCurrencyPoint() == null) {
      statement.bindNull(4);
    } else {
      statement.bindLong(4, entity.getCurrencyPoint());
    }
    if (entity.getCurrencyCalculation() == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, entity.getCurrencyCalculation());
    }
    if (entity.getLocationId() == null) {
      statement.bindNull(6);
    } else {
      statement.bindLong(6, entity.getLocationId());
    }
    if (entity.getAddress() == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, entity.getAddress());
    }
    // businessStatus at 8 uses the 1, 0 or NULL mapping, as do status at 13 and productTax at 20.
    final Integer _tmp;
    if (entity.getBusinessStatus() == null) {
      _tmp = null;
    } else {
      _tmp = entity.getBusinessStatus() ? 1 : 0;
    }
    if (_tmp == null) {
      statement.bindNull(8);
    } else {
      statement.bindLong(8, _tmp);
    }
    if (entity.getBusinessTime() == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, entity.getBusinessTime());
    }
    if (entity.getControlPassword() == null) {
      statement.bindNull(10);
    } else {
      statement.bindString(10, entity.getControlPassword());
    }
    if (entity.getStartDate() == null) {
      statement.bindNull(11);
    } else {
      statement.bindString(11, entity.getStartDate());
    }
    if (entity.getEndDate() == null) {
      statement.bindNull(12);
    } else {
      statement.bindString(12, entity.getEndDate());
    }
    final Integer _tmp_1;
    if (entity.getStatus() == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = entity.getStatus() ? 1 : 0;
    }
    if (_tmp_1 == null) {
      statement.bindNull(13);
    } else {
      statement.bindLong(13, _tmp_1);
    }
    // delFlag is a String, not a Boolean, so it is bound as text without the 1 or 0 mapping used
    // for status.
    if (entity.getDelFlag() == null) {
      statement.bindNull(14);
    } else {
      statement.bindString(14, entity.getDelFlag());
    }
    if (entity.getLogo() == null) {
      statement.bindNull(15);
    } else {
      statement.bindString(15, entity.getLogo());
    }
    if (entity.getNumber() == null) {
      statement.bindNull(16);
    } else {
      statement.bindString(16, entity.getNumber());
    }
    if (entity.getCode() == null) {
      statement.bindNull(17);
    } else {
      statement.bindString(17, entity.getCode());
    }
    if (entity.getTaxNumPrefix() == null) {
      statement.bindNull(18);
    } else {
      statement.bindString(18, entity.getTaxNumPrefix());
    }
    if (entity.getTimeZone() == null) {
      statement.bindNull(19);
    } else {
      statement.bindString(19, entity.getTimeZone());
    }
    final Integer _tmp_2;
    if (entity.getProductTax() == null) {
      _tmp_2 = null;
    } else {
      _tmp_2 = entity.getProductTax() ? 1 : 0;
    }
    if (_tmp_2 == null) {
      statement.bindNull(20);
    } else {
      statement.bindLong(20, _tmp_2);
    }
    if (entity.getDeptId() == null) {
      statement.bindNull(21);
    } else {
      statement.bindLong(21, entity.getDeptId());
    }
    if (entity.getCreateBy() == null) {
      statement.bindNull(22);
    } else {
      statement.bindString(22, entity.getCreateBy());
    }
    if (entity.getCreateTime() == null) {
      statement.bindNull(23);
    } else {
      statement.bindString(23, entity.getCreateTime());
    }
    if (entity.getUpdateBy() == null) {
      statement.bindNull(24);
    } else {
      statement.bindString(24, entity.getUpdateBy());
    }
    if (entity.getUpdateTime() == null) {
      statement.bindNull(25);
    } else {
      statement.bindString(25, entity.getUpdateTime());
    }
    if (entity.getManagePassword() == null) {
      statement.bindNull(26);
    } else {
      statement.bindString(26, entity.getManagePassword());
    }
    if (entity.getSysUser() == null) {
      statement.bindNull(27);
    } else {
      statement.bindString(27, entity.getSysUser());
    }
    if (entity.getCurrencyFormat() == null) {
      statement.bindNull(28);
    } else {
      statement.bindString(28, entity.getCurrencyFormat());
    }
    // The nested currency type is flattened into columns 29 to 36. When the object is present,
    // each of its fields is bound on its own, so any single field may still be NULL. When the
    // whole object is null, all eight are bound NULL.
    final ShopCurrencyType _tmp_3 = entity.getCurrencyType();
    if (_tmp_3 != null) {
      if (_tmp_3.getCreateBy() == null) {
        statement.bindNull(29);
      } else {
        statement.bindString(29, _tmp_3.getCreateBy());
      }
      if (_tmp_3.getCreateTime() == null) {
        statement.bindNull(30);
      } else {
        statement.bindString(30, _tmp_3.getCreateTime());
      }
      if (_tmp_3.getId() == null) {
        statement.bindNull(31);
      } else {
        statement.bindLong(31, _tmp_3.getId());
      }
      if (_tmp_3.getCountryId() == null) {
        statement.bindNull(32);
      } else {
        statement.bindLong(32, _tmp_3.getCountryId());
      }
      if (_tmp_3.getName() == null) {
        statement.bindNull(33);
      } else {
        statement.bindString(33, _tmp_3.getName());
      }
      if (_tmp_3.getOriginCurrency() == null) {
        statement.bindNull(34);
      } else {
        statement.bindString(34, _tmp_3.getOriginCurrency());
      }
      if (_tmp_3.getStandardCurrency() == null) {
        statement.bindNull(35);
      } else {
        statement.bindString(35, _tmp_3.getStandardCurrency());
      }
      if (_tmp_3.getChineseName() == null) {
        statement.bindNull(36);
      } else {
        statement.bindString(36, _tmp_3.getChineseName());
      }
    } else {
      // All eight currency columns are set to NULL explicitly. An update with no currency type
      // therefore clears any currency values already stored in the row and leaves no placeholder
      // unbound.
      statement.bindNull(29);
      statement.bindNull(30);
      statement.bindNull(31);
      statement.bindNull(32);
      statement.bindNull(33);
      statement.bindNull(34);
      statement.bindNull(35);
      statement.bindNull(36);
    }
    // The key closes the statement at 37.
    statement.bindLong(37, entity.getId());
  }

  /**
   * Binds the 16 placeholders of the branch-25 shop_scan_config update: the id at 1, fourteen
   * further columns at 2 to 15, and the key at 16, in the order of the SET list.
   */
  private void bindShopScanConfig(@NonNull final SupportSQLiteStatement statement,
      @NonNull final ShopScanConfigEntity entity) {
    statement.bindLong(1, entity.getId());
    final Integer _tmp;
    // open, autoReceiving, autoSettle, current and payTimeout all use the Boolean-to-Integer
    // mapping, at positions 2, 8, 9, 10 and 11.
    if (entity.getOpen() == null) {
      _tmp = null;
    } else {
      _tmp = entity.getOpen() ? 1 : 0;
    }
    if (_tmp == null) {
      statement.bindNull(2);
    } else {
      statement.bindLong(2, _tmp);
    }
    if (entity.getSource() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getSource());
    }
    if (entity.getType() == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, entity.getType());
    }
    if (entity.getMode() == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, entity.getMode());
    }
    if (entity.getOrderType() == null) {
      statement.bindNull(6);
    } else {
      statement.bindString(6, entity.getOrderType());
    }
    if (entity.getPayModel() == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, entity.getPayModel());
    }
    final Integer _tmp_1;
    if (entity.getAutoReceiving() == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = entity.getAutoReceiving() ? 1 : 0;
    }
    if (_tmp_1 == null) {
      statement.bindNull(8);
    } else {
      statement.bindLong(8, _tmp_1);
    }
    final Integer _tmp_2;
    if (entity.getAutoSettle() == null) {
      _tmp_2 = null;
    } else {
      _tmp_2 = entity.getAutoSettle() ? 1 : 0;
    }
    if (_tmp_2 == null) {
      statement.bindNull(9);
    } else {
      statement.bindLong(9, _tmp_2);
    }
    final Integer _tmp_3;
    if (entity.getCurrent() == null) {
      _tmp_3 = null;
    } else {
      _tmp_3 = entity.getCurrent() ? 1 : 0;
    }
    if (_tmp_3 == null) {
      statement.bindNull(10);
    } else {
      statement.bindLong(10, _tmp_3);
    }
    // payTimeout at 11 is a Boolean flag, while payTimeoutMin at 12 is a separate nullable
    // integer. For example, payTimeout = true with payTimeoutMin = 15 binds 1 at 11 and 15 at 12.
    final Integer _tmp_4;
    if (entity.getPayTimeout() == null) {
      _tmp_4 = null;
    } else {
      _tmp_4 = entity.getPayTimeout() ? 1 : 0;
    }
    if (_tmp_4 == null) {
      statement.bindNull(11);
    } else {
      statement.bindLong(11, _tmp_4);
    }
    if (entity.getPayTimeoutMin() == null) {
      statement.bindNull(12);
    } else {
      statement.bindLong(12, entity.getPayTimeoutMin());
    }
    if (entity.getDeptId() == null) {
      statement.bindNull(13);
    } else {
      statement.bindLong(13, entity.getDeptId());
    }
    if (entity.getCreateBy() == null) {
      statement.bindNull(14);
    } else {
      statement.bindString(14, entity.getCreateBy());
    }
    if (entity.getCreateTime() == null) {
      statement.bindNull(15);
    } else {
      statement.bindString(15, entity.getCreateTime());
    }
    // The key at 16 ends the statement.
    statement.bindLong(16, entity.getId());
  }
}
