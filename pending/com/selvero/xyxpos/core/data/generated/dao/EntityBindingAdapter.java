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
 * One adapter instance serves one statement for one entity type, chosen by classId. createQuery
 * and bind switch on the same value, so the SQL at a given id and the binding code at that id must
 * always change together. Ids do not split by parity. 0 deletes from shop_info while 18 updates
 * it, and 19 and 20 are both deletes. Every value outside 0 to 28, including negatives, reaches
 * the default shop_stall update.
 */
public final class EntityBindingAdapter extends EntityDeletionOrUpdateAdapter {
  // Selects which entity's delete/update statement this adapter builds and binds.
  public final int classId;

  /**
   * _arrayIndex becomes classId and is final, so an instance always builds and binds the same
   * statement for its whole life.
   */
  public EntityBindingAdapter(@NonNull final RoomDatabase database, final int _arrayIndex) {
    super(database);
    this.classId = _arrayIndex;
  }

  /**
   * Picks the statement the same way as the RoomDatabase constructor. The database is passed to
   * the superclass.
   */
  public EntityBindingAdapter(final Object owner, final CoreRoomDatabase_Impl database,
      final int _arrayIndex) {
    super(database);
    this.classId = _arrayIndex;
  }

  @Override
  @NonNull
  public String createQuery() {
    // Each delete takes one placeholder, the id. Each update takes one per SET column plus a final
    // one for the WHERE id, so a column added to a SET list shifts the WHERE index by one.
    switch (classId) {
      case 0: {
        return "DELETE FROM `shop_info` WHERE `id` = ?";
      }
      case 1: {
        // With UPDATE OR ABORT, a constraint violation stops this statement and undoes only its
        // own changes. Earlier statements in the same transaction keep theirs. The statement has
        // 17 placeholders: 16 SET columns plus the WHERE id.
        return "UPDATE OR ABORT `order_info_detail` SET `id` = ?,`order_id` = ?,`source` = ?,`lot_num` = ?,`lot_time` = ?,`action` = ?,`remark` = ?,`approve_status` = ?,`audit_name` = ?,`audit_time` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`source_sn` = ? WHERE `id` = ?";
      }
      case 2: {
        return "DELETE FROM `order_package_item` WHERE `id` = ?";
      }
      case 3: {
        // 25 placeholders: 24 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `order_package_item` SET `id` = ?,`detail_id` = ?,`package_id` = ?,`code` = ?,`name` = ?,`status` = ?,`price` = ?,`category_id` = ?,`remark` = ?,`order_id` = ?,`category_name` = ?,`serve_meal` = ?,`cover` = ?,`meal_end_time` = ?,`quantity` = ?,`mealed_count` = ?,`refund_count` = ?,`dept_id` = ?,`items` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`kdsprocess` = ? WHERE `id` = ?";
      }
      case 4: {
        return "DELETE FROM `order_payment` WHERE `id` = ?";
      }
      case 5: {
        // 35 placeholders: 34 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `order_payment` SET `id` = ?,`order_id` = ?,`pay_no` = ?,`pay_status` = ?,`total_amount` = ?,`pay_type` = ?,`channel_type` = ?,`qr_code` = ?,`pay_time` = ?,`expire_time` = ?,`remark` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`pay_type_name` = ?,`pay_source` = ?,`vip_mem_id` = ?,`source` = ?,`fee_rate` = ?,`fee_amount` = ?,`routing_type` = ?,`target_id` = ?,`handover_id` = ?,`collection_staff_id` = ?,`collection_staff_name` = ?,`collection_source_sn` = ?,`refund_staff_id` = ?,`refund_staff_name` = ?,`refund_source_sn` = ?,`confirmed_change_amount` = ?,`confirmed_change_time` = ?,`refunded_amount` = ? WHERE `id` = ?";
      }
      case 6: {
        return "DELETE FROM `order_payment_transaction` WHERE `id` = ?";
      }
      case 7: {
        // 16 placeholders: 15 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `order_payment_transaction` SET `id` = ?,`payment_id` = ?,`transaction_id` = ?,`channel` = ?,`transaction_state` = ?,`pay_status` = ?,`code_url` = ?,`pay_app_name` = ?,`callback_msg` = ?,`actual_fee` = ?,`total_fee` = ?,`sub_mch_id` = ?,`create_time` = ?,`update_time` = ?,`dept_id` = ? WHERE `id` = ?";
      }
      case 8: {
        return "DELETE FROM `order_tax_record` WHERE `id` = ?";
      }
      case 9: {
        // 10 placeholders: 9 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `order_tax_record` SET `id` = ?,`status` = ?,`order_id` = ?,`tax_id` = ?,`tax_name` = ?,`tax_amount` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      case 10: {
        return "DELETE FROM `pay_channel` WHERE `id` = ?";
      }
      case 11: {
        // 8 placeholders: 7 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `pay_channel` SET `id` = ?,`name` = ?,`icon` = ?,`status` = ?,`code` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      case 12: {
        return "DELETE FROM `shop_additional_fee` WHERE `id` = ?";
      }
      case 13: {
        // The backquoted `费用` column is the last SET column, placeholder 17, so the WHERE id is
        // 18.
        return "UPDATE OR ABORT `shop_additional_fee` SET `id` = ?,`name` = ?,`paymentType` = ?,`paymentValue` = ?,`applicableType` = ?,`status` = ?,`feeLimit` = ?,`chargeType` = ?,`purchasesOver` = ?,`gst` = ?,`service` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`费用` = ? WHERE `id` = ?";
      }
      case 14: {
        return "DELETE FROM `shop_cash_denomination` WHERE `id` = ?";
      }
      case 15: {
        // 8 placeholders: 7 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `shop_cash_denomination` SET `id` = ?,`amount` = ?,`scenes` = ?,`sortOrder` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }
      case 16: {
        return "DELETE FROM `shop_erase_config` WHERE `id` = ?";
      }
      case 17: {
        // 10 placeholders: 9 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `shop_erase_config` SET `id` = ?,`enabled` = ?,`rule` = ?,`name` = ?,`precision` = ?,`autoEnabled` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }
      case 18: {
        // This is the shop_info update. Its delete is case 0, not the case next to it. The 36 SET
        // columns end with eight currencyType_ columns taken from an embedded object, and the
        // WHERE id is placeholder 37.
        return "UPDATE OR ABORT `shop_info` SET `id` = ?,`name` = ?,`currencyId` = ?,`currencyPoint` = ?,`currencyCalculation` = ?,`locationId` = ?,`address` = ?,`businessStatus` = ?,`businessTime` = ?,`controlPassword` = ?,`startDate` = ?,`endDate` = ?,`status` = ?,`delFlag` = ?,`logo` = ?,`number` = ?,`code` = ?,`taxNumPrefix` = ?,`timeZone` = ?,`productTax` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`managePassword` = ?,`sysUser` = ?,`currencyFormat` = ?,`currencyType_createBy` = ?,`currencyType_createTime` = ?,`currencyType_id` = ?,`currencyType_countryId` = ?,`currencyType_name` = ?,`currencyType_originCurrency` = ?,`currencyType_standardCurrency` = ?,`currencyType_chineseName` = ? WHERE `id` = ?";
      }
      case 19: {
        // shop_note has only a delete here. No case binds an update for ShopNoteEntity.
        return "DELETE FROM `shop_note` WHERE `id` = ?";
      }
      case 20: {
        // The delete for shop_pay_channel sits next to its update at 21, after the shop_note
        // delete.
        return "DELETE FROM `shop_pay_channel` WHERE `id` = ?";
      }
      case 21: {
        // 11 placeholders: 10 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `shop_pay_channel` SET `id` = ?,`channel_id` = ?,`name` = ?,`icon` = ?,`status` = ?,`type` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`is_accounting_payment` = ? WHERE `id` = ?";
      }
      case 22: {
        return "DELETE FROM `shop_payee_bill` WHERE `id` = ?";
      }
      case 23: {
        // 13 placeholders: 12 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `shop_payee_bill` SET `id` = ?,`logo` = ?,`showNumber` = ?,`billName` = ?,`companyName` = ?,`companyAddress` = ?,`taxNumber` = ?,`phone` = ?,`position` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }
      case 24: {
        return "DELETE FROM `shop_scan_config` WHERE `id` = ?";
      }
      case 25: {
        // 16 placeholders: 15 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `shop_scan_config` SET `id` = ?,`open` = ?,`source` = ?,`type` = ?,`mode` = ?,`orderType` = ?,`payModel` = ?,`autoReceiving` = ?,`autoSettle` = ?,`current` = ?,`payTimeout` = ?,`payTimeoutMin` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }
      case 26: {
        return "DELETE FROM `shop_service_fee` WHERE `id` = ?";
      }
      case 27: {
        // 11 placeholders: 10 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `shop_service_fee` SET `id` = ?,`status` = ?,`rate` = ?,`take` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`amount` = ? WHERE `id` = ?";
      }
      case 28: {
        return "DELETE FROM `shop_stall` WHERE `id` = ?";
      }
      // Every classId not listed above lands here, not just 29. An unknown id therefore yields the
      // shop_stall update instead of failing.
      default: {
        // 4 placeholders: 3 SET columns, then the WHERE id.
        return "UPDATE OR ABORT `shop_stall` SET `id` = ?,`name` = ?,`deptId` = ? WHERE `id` = ?";
      }
    }
  }

  @Override
  public void bind(@NonNull final SupportSQLiteStatement statement,
      @Nullable final Object entity) {
    // The entity must be non-null and of the class that matches classId. Every branch casts and
    // then reads fields, so a mismatched type throws ClassCastException and a null entity throws
    // NullPointerException. Placeholder indices start at 1 and follow the column order of the SQL
    // returned by createQuery for the same classId.
    switch (classId) {
      case 0: {
        // Primitive ids are bound directly, with no NULL path, so the delete always targets a
        // concrete id, 0 included.
        final ShopInfoEntity _entity = (ShopInfoEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 1: {
        final OrderInfoDetailEntity _entity = (OrderInfoDetailEntity) entity;
        // A null boxed id binds NULL. In SQL `id` = NULL is never true, so the WHERE clause then
        // matches no row and the statement changes nothing, without raising an error.
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        if (_entity.orderId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.orderId);
        }
        if (_entity.source == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.source);
        }
        if (_entity.lotNum == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _entity.lotNum);
        }
        if (_entity.lotTime == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.lotTime);
        }
        if (_entity.action == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.action);
        }
        if (_entity.remark == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.remark);
        }
        if (_entity.approveStatus == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.approveStatus);
        }
        if (_entity.auditName == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.auditName);
        }
        if (_entity.auditTime == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _entity.auditTime);
        }
        if (_entity.deptId == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _entity.updateTime);
        }
        if (_entity.sourceSn == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _entity.sourceSn);
        }
        // The last placeholder is the WHERE `id`. It is bound from the same field as placeholder
        // 1, so SET `id` = ? rewrites the value already stored and an update never moves a row to
        // another key.
        if (_entity.id == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _entity.id);
        }
        return;
      }
      case 2: {
        final OrderPackageItemEntity _entity = (OrderPackageItemEntity) entity;
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        return;
      }
      case 3: {
        final OrderPackageItemEntity _entity = (OrderPackageItemEntity) entity;
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        if (_entity.detailId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.detailId);
        }
        if (_entity.packageId == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _entity.packageId);
        }
        if (_entity.code == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.code);
        }
        if (_entity.name == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.name);
        }
        // A nullable Boolean is stored three ways: true binds 1, false binds 0, null binds NULL. A
        // missing flag therefore stays distinct from false.
        final Integer _tmp;
        if (_entity.status == null) {
          _tmp = null;
        } else {
          _tmp = _entity.status ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp);
        }
        // BigDecimal values go through the converter and are bound as a String with bindString,
        // not as a number. When the converter returns null, the column is set to NULL.
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.price);
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        if (_entity.categoryId == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _entity.categoryId);
        }
        if (_entity.remark == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.remark);
        }
        if (_entity.orderId == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _entity.orderId);
        }
        if (_entity.categoryName == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _entity.categoryName);
        }
        final Integer _tmp_2;
        if (_entity.serveMeal == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _entity.serveMeal ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _tmp_2);
        }
        if (_entity.cover == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.cover);
        }
        if (_entity.mealEndTime == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.mealEndTime);
        }
        if (_entity.quantity == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _entity.quantity);
        }
        if (_entity.mealedCount == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _entity.mealedCount);
        }
        if (_entity.refundCount == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _entity.refundCount);
        }
        if (_entity.deptId == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _entity.deptId);
        }
        if (_entity.items == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _entity.items);
        }
        if (_entity.createBy == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, _entity.updateTime);
        }
        if (_entity.kdsProcess == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, _entity.kdsProcess);
        }
        // Placeholder 25 is the WHERE id, after the 24 SET columns.
        if (_entity.id == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, _entity.id);
        }
        return;
      }
      case 4: {
        final OrderPaymentEntity _entity = (OrderPaymentEntity) entity;
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        return;
      }
      case 5: {
        final OrderPaymentEntity _entity = (OrderPaymentEntity) entity;
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        if (_entity.orderId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.orderId);
        }
        if (_entity.payNo == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.payNo);
        }
        if (_entity.payStatus == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.payStatus);
        }
        // The order_payment money fields all go through the BigDecimal converter: totalAmount,
        // feeRate, feeAmount, confirmedChangeAmount and refundedAmount.
        final String _tmp = TypeUtils$1.fromBigDecimal(_entity.totalAmount);
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        if (_entity.payType == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.payType);
        }
        if (_entity.channelType == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.channelType);
        }
        if (_entity.qrCode == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.qrCode);
        }
        if (_entity.payTime == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.payTime);
        }
        if (_entity.expireTime == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _entity.expireTime);
        }
        if (_entity.remark == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _entity.remark);
        }
        if (_entity.deptId == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _entity.updateTime);
        }
        if (_entity.payTypeName == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _entity.payTypeName);
        }
        if (_entity.paySource == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _entity.paySource);
        }
        if (_entity.vipMemId == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _entity.vipMemId);
        }
        if (_entity.source == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _entity.source);
        }
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.feeRate);
        if (_tmp_1 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_1);
        }
        final String _tmp_2 = TypeUtils$1.fromBigDecimal(_entity.feeAmount);
        if (_tmp_2 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_2);
        }
        if (_entity.routingType == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, _entity.routingType);
        }
        if (_entity.targetId == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, _entity.targetId);
        }
        if (_entity.handoverId == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, _entity.handoverId);
        }
        if (_entity.collectionStaffId == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, _entity.collectionStaffId);
        }
        if (_entity.collectionStaffName == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _entity.collectionStaffName);
        }
        if (_entity.collectionSourceSn == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, _entity.collectionSourceSn);
        }
        if (_entity.refundStaffId == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, _entity.refundStaffId);
        }
        if (_entity.refundStaffName == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, _entity.refundStaffName);
        }
        if (_entity.refundSourceSn == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, _entity.refundSourceSn);
        }
        final String _tmp_3 = TypeUtils$1.fromBigDecimal(_entity.confirmedChangeAmount);
        if (_tmp_3 == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, _tmp_3);
        }
        if (_entity.confirmedChangeTime == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, _entity.confirmedChangeTime);
        }
        final String _tmp_4 = TypeUtils$1.fromBigDecimal(_entity.refundedAmount);
        if (_tmp_4 == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmp_4);
        }
        // Placeholder 35 is the WHERE id, after the 34 SET columns. A null id here makes the
        // update match no row.
        if (_entity.id == null) {
          statement.bindNull(35);
        } else {
          statement.bindLong(35, _entity.id);
        }
        return;
      }
      case 6: {
        final OrderPaymentTransactionEntity _entity = (OrderPaymentTransactionEntity) entity;
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        return;
      }
      case 7: {
        final OrderPaymentTransactionEntity _entity = (OrderPaymentTransactionEntity) entity;
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        if (_entity.paymentId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.paymentId);
        }
        if (_entity.transactionId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.transactionId);
        }
        if (_entity.channel == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.channel);
        }
        if (_entity.transactionState == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.transactionState);
        }
        if (_entity.payStatus == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.payStatus);
        }
        if (_entity.codeUrl == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.codeUrl);
        }
        if (_entity.payAppName == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.payAppName);
        }
        if (_entity.callbackMsg == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.callbackMsg);
        }
        if (_entity.actualFee == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _entity.actualFee);
        }
        if (_entity.totalFee == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _entity.totalFee);
        }
        if (_entity.subMchId == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _entity.subMchId);
        }
        if (_entity.createTime == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.createTime);
        }
        if (_entity.updateTime == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.updateTime);
        }
        if (_entity.deptId == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _entity.deptId);
        }
        // Placeholder 16 is the WHERE id, after the 15 SET columns.
        if (_entity.id == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _entity.id);
        }
        return;
      }
      case 8: {
        final OrderTaxRecordEntity _entity = (OrderTaxRecordEntity) entity;
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        return;
      }
      case 9: {
        final OrderTaxRecordEntity _entity = (OrderTaxRecordEntity) entity;
        if (_entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _entity.id);
        }
        final Integer _tmp;
        if (_entity.status == null) {
          _tmp = null;
        } else {
          _tmp = _entity.status ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (_entity.orderId == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _entity.orderId);
        }
        if (_entity.taxId == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _entity.taxId);
        }
        if (_entity.taxName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.taxName);
        }
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.taxAmount);
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        if (_entity.deptId == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.createTime);
        }
        // Placeholder 10 is the WHERE id, after the 9 SET columns.
        if (_entity.id == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _entity.id);
        }
        return;
      }
      case 10: {
        final PayChannelEntity _entity = (PayChannelEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 11: {
        final PayChannelEntity _entity = (PayChannelEntity) entity;
        statement.bindLong(1, _entity.id);
        if (_entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _entity.name);
        }
        if (_entity.icon == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.icon);
        }
        final Integer _tmp;
        if (_entity.status == null) {
          _tmp = null;
        } else {
          _tmp = _entity.status ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        if (_entity.code == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.code);
        }
        if (_entity.createBy == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.createTime);
        }
        // The primitive id is bound again at 8 as the WHERE key, so this update always targets a
        // concrete row id.
        statement.bindLong(8, _entity.id);
        return;
      }
      case 12: {
        final ShopAdditionalFeeEntity _entity = (ShopAdditionalFeeEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 13: {
        final ShopAdditionalFeeEntity _entity = (ShopAdditionalFeeEntity) entity;
        statement.bindLong(1, _entity.id);
        if (_entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _entity.name);
        }
        if (_entity.paymentType == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.paymentType);
        }
        final String _tmp = TypeUtils$1.fromBigDecimal(_entity.paymentValue);
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp);
        }
        if (_entity.applicableType == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.applicableType);
        }
        final Integer _tmp_1;
        if (_entity.status == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _entity.status ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_1);
        }
        final String _tmp_2 = TypeUtils$1.fromBigDecimal(_entity.feeLimit);
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_2);
        }
        if (_entity.chargeType == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.chargeType);
        }
        final String _tmp_3 = TypeUtils$1.fromBigDecimal(_entity.purchasesOver);
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_3);
        }
        final Integer _tmp_4;
        if (_entity.gst == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _entity.gst ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_4);
        }
        final Integer _tmp_5;
        if (_entity.service == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _entity.service ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_5);
        }
        if (_entity.deptId == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _entity.updateTime);
        }
        // `费用` is bound at 17 to match its place as the last SET column. Moving it in the SQL
        // means moving this index too.
        final String _tmp_6 = TypeUtils$1.fromBigDecimal(_entity.费用);
        if (_tmp_6 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_6);
        }
        // The WHERE id is 18, one past the 17 SET columns.
        statement.bindLong(18, _entity.id);
        return;
      }
      case 14: {
        final ShopCashDenominationEntity _entity = (ShopCashDenominationEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 15: {
        final ShopCashDenominationEntity _entity = (ShopCashDenominationEntity) entity;
        statement.bindLong(1, _entity.id);
        final String _tmp = TypeUtils$1.fromBigDecimal(_entity.amount);
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        if (_entity.scenes == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.scenes);
        }
        if (_entity.sortOrder == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _entity.sortOrder);
        }
        if (_entity.deptId == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.createTime);
        }
        // The WHERE id is 8, one past the 7 SET columns.
        statement.bindLong(8, _entity.id);
        return;
      }
      case 16: {
        final ShopEraseConfigEntity _entity = (ShopEraseConfigEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 17: {
        final ShopEraseConfigEntity _entity = (ShopEraseConfigEntity) entity;
        statement.bindLong(1, _entity.id);
        final Integer _tmp;
        if (_entity.enabled == null) {
          _tmp = null;
        } else {
          _tmp = _entity.enabled ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (_entity.rule == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.rule);
        }
        if (_entity.name == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.name);
        }
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.precision);
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        final Integer _tmp_2;
        if (_entity.autoEnabled == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _entity.autoEnabled ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_2);
        }
        if (_entity.deptId == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.createTime);
        }
        // The WHERE id is 10, one past the 9 SET columns.
        statement.bindLong(10, _entity.id);
        return;
      }
      case 18: {
        // The cast happens before the call, so a wrong entity type fails before any placeholder is
        // bound.
        bindShopInfo(statement, (ShopInfoEntity) entity);
        return;
      }
      case 19: {
        final ShopNoteEntity _entity = (ShopNoteEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 20: {
        final ShopPayChannelEntity _entity = (ShopPayChannelEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 21: {
        final ShopPayChannelEntity _entity = (ShopPayChannelEntity) entity;
        statement.bindLong(1, _entity.id);
        if (_entity.channelId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _entity.channelId);
        }
        if (_entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _entity.name);
        }
        if (_entity.icon == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.icon);
        }
        final Integer _tmp;
        if (_entity.status == null) {
          _tmp = null;
        } else {
          _tmp = _entity.status ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        if (_entity.type == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.type);
        }
        if (_entity.deptId == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.createTime);
        }
        // accountingPayment is a primitive boolean, so is_accounting_payment is always written as
        // 1 or 0 and never NULL.
        statement.bindLong(10, _entity.accountingPayment ? 1L : 0L);
        // The WHERE id is 11, one past the 10 SET columns.
        statement.bindLong(11, _entity.id);
        return;
      }
      case 22: {
        final ShopPayeeBillEntity _entity = (ShopPayeeBillEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 23: {
        final ShopPayeeBillEntity _entity = (ShopPayeeBillEntity) entity;
        statement.bindLong(1, _entity.id);
        if (_entity.logo == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _entity.logo);
        }
        final Integer _tmp;
        if (_entity.showNumber == null) {
          _tmp = null;
        } else {
          _tmp = _entity.showNumber ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        if (_entity.billName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _entity.billName);
        }
        if (_entity.companyName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _entity.companyName);
        }
        if (_entity.companyAddress == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.companyAddress);
        }
        if (_entity.taxNumber == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.taxNumber);
        }
        if (_entity.phone == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.phone);
        }
        if (_entity.position == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.position);
        }
        if (_entity.deptId == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _entity.createTime);
        }
        // The WHERE id is 13, one past the 12 SET columns.
        statement.bindLong(13, _entity.id);
        return;
      }
      case 24: {
        final ShopScanConfigEntity _entity = (ShopScanConfigEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 25: {
        // As with shop_info, the cast here fails before any placeholder is bound when the entity
        // type does not match.
        bindShopScanConfig(statement, (ShopScanConfigEntity) entity);
        return;
      }
      case 26: {
        final ShopServiceFeeEntity _entity = (ShopServiceFeeEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      case 27: {
        final ShopServiceFeeEntity _entity = (ShopServiceFeeEntity) entity;
        statement.bindLong(1, _entity.id);
        final Integer _tmp;
        if (_entity.status == null) {
          _tmp = null;
        } else {
          _tmp = _entity.status ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        final String _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.rate);
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp_1);
        }
        final Integer _tmp_2;
        if (_entity.take == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _entity.take ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_2);
        }
        if (_entity.deptId == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _entity.deptId);
        }
        if (_entity.createBy == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _entity.createBy);
        }
        if (_entity.createTime == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _entity.updateTime);
        }
        final String _tmp_3 = TypeUtils$1.fromBigDecimal(_entity.amount);
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_3);
        }
        // The WHERE id is 11, one past the 10 SET columns.
        statement.bindLong(11, _entity.id);
        return;
      }
      case 28: {
        final ShopStallEntity _entity = (ShopStallEntity) entity;
        statement.bindLong(1, _entity.id);
        return;
      }
      // This branch runs for any classId outside 0 to 28, so an entity that is not a
      // ShopStallEntity throws ClassCastException here. The four placeholders are id, name,
      // deptId, then the WHERE id.
      default: {
        final ShopStallEntity _entity = (ShopStallEntity) entity;
        statement.bindLong(1, _entity.id);
        if (_entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _entity.name);
        }
        // deptId is bound with no null check, so the shop_stall update always writes a number to
        // `deptId`.
        statement.bindLong(3, _entity.deptId);
        statement.bindLong(4, _entity.id);
        return;
      }
    }
  }

  /**
   * Binds all 37 placeholders of the shop_info update: 36 SET columns, then the WHERE id at 37.
   */
  private void bindShopInfo(@NonNull final SupportSQLiteStatement statement,
      @NonNull final ShopInfoEntity entity) {
    statement.bindLong(1, entity.id);
    if (entity.name == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.name);
    }
    if (entity.currencyId == null) {
      statement.bindNull(3);
    } else {
      statement.bindLong(3, entity.currencyId);
    }
    if (entity.currencyPoint == null) {
      statement.bindNull(4);
    } else {
      statement.bindLong(4, entity.currencyPoint);
    }
    if (entity.currencyCalculation == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, entity.currencyCalculation);
    }
    if (entity.locationId == null) {
      statement.bindNull(6);
    } else {
      statement.bindLong(6, entity.locationId);
    }
    if (entity.address == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, entity.address);
    }
    final Integer _tmp;
    if (entity.businessStatus == null) {
      _tmp = null;
    } else {
      _tmp = entity.businessStatus ? 1 : 0;
    }
    if (_tmp == null) {
      statement.bindNull(8);
    } else {
      statement.bindLong(8, _tmp);
    }
    if (entity.businessTime == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, entity.businessTime);
    }
    if (entity.controlPassword == null) {
      statement.bindNull(10);
    } else {
      statement.bindString(10, entity.controlPassword);
    }
    if (entity.startDate == null) {
      statement.bindNull(11);
    } else {
      statement.bindString(11, entity.startDate);
    }
    if (entity.endDate == null) {
      statement.bindNull(12);
    } else {
      statement.bindString(12, entity.endDate);
    }
    final Integer _tmp_1;
    if (entity.status == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = entity.status ? 1 : 0;
    }
    if (_tmp_1 == null) {
      statement.bindNull(13);
    } else {
      statement.bindLong(13, _tmp_1);
    }
    if (entity.delFlag == null) {
      statement.bindNull(14);
    } else {
      statement.bindString(14, entity.delFlag);
    }
    if (entity.logo == null) {
      statement.bindNull(15);
    } else {
      statement.bindString(15, entity.logo);
    }
    if (entity.number == null) {
      statement.bindNull(16);
    } else {
      statement.bindString(16, entity.number);
    }
    if (entity.code == null) {
      statement.bindNull(17);
    } else {
      statement.bindString(17, entity.code);
    }
    if (entity.taxNumPrefix == null) {
      statement.bindNull(18);
    } else {
      statement.bindString(18, entity.taxNumPrefix);
    }
    if (entity.timeZone == null) {
      statement.bindNull(19);
    } else {
      statement.bindString(19, entity.timeZone);
    }
    final Integer _tmp_2;
    if (entity.productTax == null) {
      _tmp_2 = null;
    } else {
      _tmp_2 = entity.productTax ? 1 : 0;
    }
    if (_tmp_2 == null) {
      statement.bindNull(20);
    } else {
      statement.bindLong(20, _tmp_2);
    }
    if (entity.deptId == null) {
      statement.bindNull(21);
    } else {
      statement.bindLong(21, entity.deptId);
    }
    if (entity.createBy == null) {
      statement.bindNull(22);
    } else {
      statement.bindString(22, entity.createBy);
    }
    if (entity.createTime == null) {
      statement.bindNull(23);
    } else {
      statement.bindString(23, entity.createTime);
    }
    if (entity.updateBy == null) {
      statement.bindNull(24);
    } else {
      statement.bindString(24, entity.updateBy);
    }
    if (entity.updateTime == null) {
      statement.bindNull(25);
    } else {
      statement.bindString(25, entity.updateTime);
    }
    if (entity.managePassword == null) {
      statement.bindNull(26);
    } else {
      statement.bindString(26, entity.managePassword);
    }
    if (entity.sysUser == null) {
      statement.bindNull(27);
    } else {
      statement.bindString(27, entity.sysUser);
    }
    if (entity.currencyFormat == null) {
      statement.bindNull(28);
    } else {
      statement.bindString(28, entity.currencyFormat);
    }
    // The embedded currencyType fills the eight currencyType_ columns, placeholders 29 to 36. The
    // order matches the SQL: createBy, createTime, id, countryId, name, originCurrency,
    // standardCurrency, chineseName.
    final ShopCurrencyType _tmp_3 = entity.currencyType;
    if (_tmp_3 != null) {
      if (_tmp_3.createBy == null) {
        statement.bindNull(29);
      } else {
        statement.bindString(29, _tmp_3.createBy);
      }
      if (_tmp_3.createTime == null) {
        statement.bindNull(30);
      } else {
        statement.bindString(30, _tmp_3.createTime);
      }
      if (_tmp_3.id == null) {
        statement.bindNull(31);
      } else {
        statement.bindLong(31, _tmp_3.id);
      }
      if (_tmp_3.countryId == null) {
        statement.bindNull(32);
      } else {
        statement.bindLong(32, _tmp_3.countryId);
      }
      if (_tmp_3.name == null) {
        statement.bindNull(33);
      } else {
        statement.bindString(33, _tmp_3.name);
      }
      if (_tmp_3.originCurrency == null) {
        statement.bindNull(34);
      } else {
        statement.bindString(34, _tmp_3.originCurrency);
      }
      if (_tmp_3.standardCurrency == null) {
        statement.bindNull(35);
      } else {
        statement.bindString(35, _tmp_3.standardCurrency);
      }
      if (_tmp_3.chineseName == null) {
        statement.bindNull(36);
      } else {
        statement.bindString(36, _tmp_3.chineseName);
      }
    } else {
      // With no currencyType, every embedded column is cleared to NULL. An absent object and one
      // whose fields are all null therefore store the same row.
      statement.bindNull(29);
      statement.bindNull(30);
      statement.bindNull(31);
      statement.bindNull(32);
      statement.bindNull(33);
      statement.bindNull(34);
      statement.bindNull(35);
      statement.bindNull(36);
    }
    // Placeholder 37 is the WHERE key. It takes the same primitive id as placeholder 1, so this
    // update never targets a NULL id.
    statement.bindLong(37, entity.id);
  }

  /**
   * Binds the 16 placeholders of the shop_scan_config update: 15 SET columns, then the WHERE id at
   * 16.
   */
  private void bindShopScanConfig(@NonNull final SupportSQLiteStatement statement,
      @NonNull final ShopScanConfigEntity entity) {
    statement.bindLong(1, entity.id);
    final Integer _tmp;
    if (entity.open == null) {
      _tmp = null;
    } else {
      _tmp = entity.open ? 1 : 0;
    }
    if (_tmp == null) {
      statement.bindNull(2);
    } else {
      statement.bindLong(2, _tmp);
    }
    if (entity.source == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.source);
    }
    if (entity.type == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, entity.type);
    }
    if (entity.mode == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, entity.mode);
    }
    if (entity.orderType == null) {
      statement.bindNull(6);
    } else {
      statement.bindString(6, entity.orderType);
    }
    if (entity.payModel == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, entity.payModel);
    }
    final Integer _tmp_1;
    if (entity.autoReceiving == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = entity.autoReceiving ? 1 : 0;
    }
    if (_tmp_1 == null) {
      statement.bindNull(8);
    } else {
      statement.bindLong(8, _tmp_1);
    }
    final Integer _tmp_2;
    if (entity.autoSettle == null) {
      _tmp_2 = null;
    } else {
      _tmp_2 = entity.autoSettle ? 1 : 0;
    }
    if (_tmp_2 == null) {
      statement.bindNull(9);
    } else {
      statement.bindLong(9, _tmp_2);
    }
    final Integer _tmp_3;
    if (entity.current == null) {
      _tmp_3 = null;
    } else {
      _tmp_3 = entity.current ? 1 : 0;
    }
    if (_tmp_3 == null) {
      statement.bindNull(10);
    } else {
      statement.bindLong(10, _tmp_3);
    }
    final Integer _tmp_4;
    // payTimeout is a flag bound as 1, 0 or NULL. The number beside it, payTimeoutMin, is bound
    // separately at 12.
    if (entity.payTimeout == null) {
      _tmp_4 = null;
    } else {
      _tmp_4 = entity.payTimeout ? 1 : 0;
    }
    if (_tmp_4 == null) {
      statement.bindNull(11);
    } else {
      statement.bindLong(11, _tmp_4);
    }
    if (entity.payTimeoutMin == null) {
      statement.bindNull(12);
    } else {
      statement.bindLong(12, entity.payTimeoutMin);
    }
    if (entity.deptId == null) {
      statement.bindNull(13);
    } else {
      statement.bindLong(13, entity.deptId);
    }
    if (entity.createBy == null) {
      statement.bindNull(14);
    } else {
      statement.bindString(14, entity.createBy);
    }
    if (entity.createTime == null) {
      statement.bindNull(15);
    } else {
      statement.bindString(15, entity.createTime);
    }
    // The WHERE id is 16 and takes the same primitive id as placeholder 1.
    statement.bindLong(16, entity.id);
  }
}
