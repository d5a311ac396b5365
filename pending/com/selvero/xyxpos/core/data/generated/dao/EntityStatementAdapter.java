package com.selvero.xyxpos.core.data.generated.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity;
import com.selvero.xyxpos.core.data.ad.AdPlanEntity;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity;
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity;
import com.selvero.xyxpos.core.data.desk.DeskModelEntity;
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity;
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity;
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity;
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity;
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity;
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity;
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity;
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity;
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity;
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity;
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity;

/**
 * Builds and binds the DELETE or UPDATE statement for one of several Room entities, chosen by
 * classId. Its handle methods run that statement once per entity.
 * createQuery and bind switch on the same classId, so every case number must name the same table
 * and entity type in both methods. If the two switches drift apart, the wrong entity is cast, or
 * values go to the wrong placeholders.
 */
@SuppressWarnings("unchecked")
public final class EntityStatementAdapter extends EntityDeletionOrUpdateAdapter {
  // Selects which entity's delete/update statement this adapter builds and binds.
  public final int classId;

  /**
   * classId is fixed for the life of the adapter. One instance always builds the same statement,
   * and its bind expects only that case's entity type.
   */
  public EntityStatementAdapter(@NonNull final RoomDatabase database, int classId) {
    super(database);
    this.classId = classId;  }

  /**
   * Builds the same adapter as the other constructor, tied to the given database.
   */
  public EntityStatementAdapter(Object owner, CoreRoomDatabase_Impl database, int classId) {
    super(database);
    this.classId = classId;
  }

  /**
   * Returns the SQL text for classId. Every UPDATE lists its SET columns in the same order bind
   * fills them, then its key placeholder or placeholders last. Reordering a column here without
   * reordering bind silently writes values into the wrong columns.
   */
  @Override
  @NonNull
  public final String createQuery() {
    // Case numbers do not strictly alternate between delete and update. Case 20 has only an
    // update, and any number above 28, or a negative one, falls to the default delete.
    switch (classId) {
      case 0:{
        return "DELETE FROM `ad_plan` WHERE `id` = ?";
      }
      case 1:{
        return "DELETE FROM `ad_material` WHERE `id` = ?";
      }
      case 2:{
        // 18 SET placeholders plus the WHERE key gives 19 in all. bind writes `id` at index 1 and
        // again at index 19.
        return "UPDATE OR ABORT `ad_material` SET `id` = ?,`planId` = ?,`name` = ?,`type` = ?,`url` = ?,`thumbnailUrl` = ?,`duration` = ?,`linkType` = ?,`linkUrl` = ?,`linkParam` = ?,`sortOrder` = ?,`status` = ?,`deptId` = ?,`positionCode` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ? WHERE `id` = ?";
      }
      case 3:{
        // SQLite's OR ABORT conflict clause undoes only this statement's changes when a constraint
        // fails, and raises an error. Earlier statements in an open transaction are kept.
        return "UPDATE OR ABORT `ad_plan` SET `id` = ?,`positionCode` = ?,`positionName` = ?,`terminalType` = ?,`targetSrc` = ?,`planName` = ?,`planCode` = ?,`coverUrl` = ?,`playType` = ?,`playStartTime` = ?,`playEndTime` = ?,`status` = ?,`deptId` = ?,`publish` = ?,`materialCount` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ? WHERE `id` = ?";
      }
      case 4:{
        return "DELETE FROM `ass_goods_ingredient` WHERE `id` = ?";
      }
      case 5:{
        return "UPDATE OR ABORT `ass_goods_ingredient` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`ingredient_id` = ?,`max_count` = ? WHERE `id` = ?";
      }
      case 6:{
        // This table's key is the pair goods_id and label_id, not a single id. Delete and update
        // both match on both columns.
        return "DELETE FROM `ass_goods_label` WHERE `goods_id` = ? AND `label_id` = ?";
      }
      case 7:{
        // The key columns are set and matched with the same entity values. An update therefore
        // cannot move a row to a new key. It only reaches a row whose pair already equals the
        // entity's pair.
        return "UPDATE OR ABORT `ass_goods_label` SET `dept_id` = ?,`goods_id` = ?,`label_id` = ?,`label_name` = ? WHERE `goods_id` = ? AND `label_id` = ?";
      }
      case 8:{
        return "DELETE FROM `ass_goods_practice` WHERE `id` = ?";
      }
      case 9:{
        return "UPDATE OR ABORT `ass_goods_practice` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`practice_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      case 10:{
        return "DELETE FROM `ass_goods_specification` WHERE `id` = ?";
      }
      case 11:{
        return "UPDATE OR ABORT `ass_goods_specification` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`cover` = ?,`specification_id` = ?,`price` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`cost_price` = ?,`status` = ?,`stock_strategy` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      case 12:{
        return "DELETE FROM `ass_package_goods` WHERE `id` = ?";
      }
      case 13:{
        return "UPDATE OR ABORT `ass_package_goods` SET `id` = ?,`dept_id` = ?,`package_id` = ?,`goods_id` = ?,`quantity` = ?,`price` = ?,`goods_name` = ?,`stall_id` = ? WHERE `id` = ?";
      }
      case 14:{
        return "DELETE FROM `desk_area` WHERE `id` = ?";
      }
      case 15:{
        return "UPDATE OR ABORT `desk_area` SET `id` = ?,`name` = ?,`remark` = ?,`deptId` = ? WHERE `id` = ?";
      }
      case 16:{
        return "DELETE FROM `desk_info` WHERE `id` = ?";
      }
      case 17:{
        return "UPDATE OR ABORT `desk_info` SET `id` = ?,`name` = ?,`sort` = ?,`status` = ?,`useStatus` = ?,`areaId` = ?,`modelId` = ?,`deptId` = ?,`remark` = ? WHERE `id` = ?";
      }
      case 18:{
        return "DELETE FROM `desk_model` WHERE `id` = ?";
      }
      case 19:{
        return "UPDATE OR ABORT `desk_model` SET `id` = ?,`name` = ?,`standard` = ?,`deptId` = ?,`remark` = ? WHERE `id` = ?";
      }
      case 20:{
        // 20 SET placeholders plus the key gives 21. This is the only update whose key may be
        // bound as NULL, so it can match no row.
        return "UPDATE OR ABORT `desk_record` SET `id` = ?,`deskId` = ?,`dinerNumber` = ?,`orderId` = ?,`memberId` = ?,`memberText` = ?,`serviceStaffText` = ?,`openDeskRemarkText` = ?,`closeTime` = ?,`status` = ?,`deptId` = ?,`orderFlowStatus` = ?,`deskFlowStatus` = ?,`orderType` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
      }
      case 21:{
        return "DELETE FROM `employee_user` WHERE `user_id` = ?";
      }
      case 22:{
        return "UPDATE OR ABORT `employee_user` SET `user_id` = ?,`shop_id` = ?,`username` = ?,`lock_flag` = ?,`password_expire_flag` = ?,`phone` = ?,`avatar` = ?,`nickname` = ?,`name` = ?,`short_password` = ?,`email` = ?,`role_id` = ?,`role_name` = ?,`role_code` = ?,`role_desc` = ?,`ds_type` = ?,`ds_scope` = ?,`role_type` = ?,`dept_id` = ?,`support_terminal_codes` = ?,`role_create_by` = ?,`role_create_time` = ? WHERE `user_id` = ?";
      }
      case 23:{
        return "DELETE FROM `goods_category` WHERE `id` = ?";
      }
      case 24:{
        return "UPDATE OR ABORT `goods_category` SET `id` = ?,`pid` = ?,`name` = ?,`status` = ?,`sort` = ?,`level` = ?,`dept_id` = ? WHERE `id` = ?";
      }
      case 25:{
        return "DELETE FROM `goods_info` WHERE `id` = ?";
      }
      case 26:{
        // The largest statement here has 38 SET placeholders, and its key is at index 39. Adding a
        // column means renumbering every later index in bind.
        return "UPDATE OR ABORT `goods_info` SET `id` = ?,`category_id` = ?,`cover` = ?,`name` = ?,`code` = ?,`price` = ?,`taxes` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`unit_id` = ?,`stall_id` = ?,`status` = ?,`has_specification` = ?,`has_ingredient` = ?,`ingredient_limit` = ?,`has_practice` = ?,`required_practice` = ?,`practice_multiple` = ?,`weight_dishes` = ?,`exclusive` = ?,`remark` = ?,`make_time` = ?,`ingredient_max_count` = ?,`date_range` = ?,`week_range` = ?,`time_range` = ?,`temp_price_change` = ?,`used_discount` = ?,`min_count` = ?,`increment_count` = ?,`description` = ?,`stock_strategy` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ? WHERE `id` = ?";
      }
      case 27:{
        return "DELETE FROM `goods_ingredient_category` WHERE `id` = ?";
      }
      case 28:{
        return "UPDATE OR ABORT `goods_ingredient_category` SET `id` = ?,`name` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      default:{
        // Also reached by any classId not listed above, so an unexpected id deletes from
        // goods_ingredient rather than failing.
        return "DELETE FROM `goods_ingredient` WHERE `id` = ?";
      }
    }
  }

  /**
   * Fills the statement from createQuery for the same classId. The compiled statement is reused
   * from one entity to the next, so each branch binds every placeholder every time. That includes
   * explicit NULLs, so no value from the previous entity carries over. value must be the entity
   * type of that case; any other type throws ClassCastException at the cast.
   */
  @Override
  public final void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final Object value) {
    // Every delete branch binds only the key. Every update branch binds all columns in createQuery
    // order, then the key again for the WHERE clause.
    switch (classId) {
      case 0:{
        // A delete needs only the key, so a partly filled entity deletes the same row as a
        // complete one.
        final AdPlanEntity _entity = (AdPlanEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 1:{
        final AdMaterialEntity _entity = (AdMaterialEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 2:{
        final AdMaterialEntity _entity = (AdMaterialEntity) value;
        stmt.bindLong(1, _entity.id);
        // Nullable boxed fields are checked first. A NULL must be bound with bindNull, because the
        // long and String binders take no null.
        if (_entity.planId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _entity.planId);
        }
        if (_entity.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.name);
        }
        if (_entity.type == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.type);
        }
        if (_entity.url == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.url);
        }
        if (_entity.thumbnailUrl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.thumbnailUrl);
        }
        if (_entity.duration == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _entity.duration);
        }
        if (_entity.linkType == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _entity.linkType);
        }
        if (_entity.linkUrl == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.linkUrl);
        }
        if (_entity.linkParam == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _entity.linkParam);
        }
        if (_entity.sortOrder == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _entity.sortOrder);
        }
        final Integer _tmp;
        // A nullable Boolean is stored as 1 for true, 0 for false, and SQL NULL when unset. The
        // three states stay distinct in the column.
        _tmp = _entity.status == null ? null : (_entity.status ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _entity.deptId);
        }
        if (_entity.positionCode == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _entity.positionCode);
        }
        if (_entity.createBy == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _entity.createBy);
        }
        if (_entity.createTime == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _entity.updateTime);
        }
        // The key goes in the final placeholder, after the 18 SET values, and matches the row by
        // the entity's own id.
        stmt.bindLong(19, _entity.id);
        break;
      }
      case 3:{
        final AdPlanEntity _entity = (AdPlanEntity) value;
        stmt.bindLong(1, _entity.id);
        if (_entity.positionCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.positionCode);
        }
        if (_entity.positionName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.positionName);
        }
        if (_entity.terminalType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.terminalType);
        }
        if (_entity.targetSrc == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.targetSrc);
        }
        if (_entity.planName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.planName);
        }
        if (_entity.planCode == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _entity.planCode);
        }
        if (_entity.coverUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _entity.coverUrl);
        }
        if (_entity.playType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.playType);
        }
        if (_entity.playStartTime == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _entity.playStartTime);
        }
        if (_entity.playEndTime == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _entity.playEndTime);
        }
        final Integer _tmp;
        _tmp = _entity.status == null ? null : (_entity.status ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _entity.deptId);
        }
        final Integer _tmp_1;
        // publish follows the same three-state rule as status: 1, 0 or NULL.
        _tmp_1 = _entity.publish == null ? null : (_entity.publish ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_1);
        }
        if (_entity.materialCount == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _entity.materialCount);
        }
        if (_entity.createBy == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _entity.createBy);
        }
        if (_entity.createTime == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _entity.updateTime);
        }
        // Index 20 is the key, after the 19 SET values.
        stmt.bindLong(20, _entity.id);
        break;
      }
      case 4:{
        final AssGoodsIngredientEntity _entity = (AssGoodsIngredientEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 5:{
        final AssGoodsIngredientEntity _entity = (AssGoodsIngredientEntity) value;
        stmt.bindLong(1, _entity.id);
        // deptId, goodsId and ingredientId are bound with no null check, unlike maxCount. The
        // entity must hold values for them.
        stmt.bindLong(2, _entity.deptId);
        stmt.bindLong(3, _entity.goodsId);
        stmt.bindLong(4, _entity.ingredientId);
        if (_entity.maxCount == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _entity.maxCount);
        }
        // The same id fills both the SET `id` and the WHERE `id`, so the key column is rewritten
        // with the value it already holds.
        stmt.bindLong(6, _entity.id);
        break;
      }
      case 6:{
        final AssGoodsLabelEntity _entity = (AssGoodsLabelEntity) value;
        // Order matches the WHERE clause: goods_id first, then label_id.
        stmt.bindLong(1, _entity.goodsId);
        stmt.bindLong(2, _entity.labelId);
        break;
      }
      case 7:{
        final AssGoodsLabelEntity _entity = (AssGoodsLabelEntity) value;
        // deptId is the first SET column here, because this table's columns start with dept_id and
        // there is no `id` column.
        stmt.bindLong(1, _entity.deptId);
        stmt.bindLong(2, _entity.goodsId);
        stmt.bindLong(3, _entity.labelId);
        if (_entity.labelName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.labelName);
        }
        // Indices 5 and 6 repeat the key pair for the WHERE clause, in the same goods_id, label_id
        // order as the delete.
        stmt.bindLong(5, _entity.goodsId);
        stmt.bindLong(6, _entity.labelId);
        break;
      }
      case 8:{
        final AssGoodsPracticeEntity _entity = (AssGoodsPracticeEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 9:{
        final AssGoodsPracticeEntity _entity = (AssGoodsPracticeEntity) value;
        stmt.bindLong(1, _entity.id);
        // As in the ingredient link table, the id and the three link ids are bound directly
        // without a null check.
        stmt.bindLong(2, _entity.deptId);
        stmt.bindLong(3, _entity.goodsId);
        stmt.bindLong(4, _entity.practiceId);
        if (_entity.createBy == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.createBy);
        }
        if (_entity.createTime == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.createTime);
        }
        stmt.bindLong(7, _entity.id);
        break;
      }
      case 10:{
        final AssGoodsSpecificationEntity _entity = (AssGoodsSpecificationEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 11:{
        final AssGoodsSpecificationEntity _entity = (AssGoodsSpecificationEntity) value;
        stmt.bindLong(1, _entity.id);
        stmt.bindLong(2, _entity.deptId);
        stmt.bindLong(3, _entity.goodsId);
        if (_entity.cover == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.cover);
        }
        stmt.bindLong(5, _entity.specificationId);
        final String _tmp;
        // Decimal prices are stored as the text that fromBigDecimal returns. When that result is
        // null, the column gets NULL instead.
        _tmp = TypeUtils$1.fromBigDecimal(_entity.price);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1;
        // vipPrice uses the same text conversion and null rule as price.
        _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.vipPrice);
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final Integer _tmp_2;
        _tmp_2 = _entity.discountStatus == null ? null : (_entity.discountStatus ? 1 : 0);
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        if (_entity.discountRate == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _entity.discountRate);
        }
        final String _tmp_3;
        // costPrice uses the same conversion. Three decimal fields in this branch fill indices 6,
        // 7 and 10.
        _tmp_3 = TypeUtils$1.fromBigDecimal(_entity.costPrice);
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final Integer _tmp_4;
        _tmp_4 = _entity.status == null ? null : (_entity.status ? 1 : 0);
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        if (_entity.stockStrategy == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _entity.stockStrategy);
        }
        if (_entity.createBy == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _entity.createBy);
        }
        if (_entity.createTime == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _entity.createTime);
        }
        stmt.bindLong(15, _entity.id);
        break;
      }
      case 12:{
        final AssPackageGoodsEntity _entity = (AssPackageGoodsEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 13:{
        final AssPackageGoodsEntity _entity = (AssPackageGoodsEntity) value;
        stmt.bindLong(1, _entity.id);
        // deptId is bound directly, while the other link ids here are nullable and checked.
        stmt.bindLong(2, _entity.deptId);
        if (_entity.packageId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.packageId);
        }
        if (_entity.goodsId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _entity.goodsId);
        }
        if (_entity.quantity == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _entity.quantity);
        }
        final String _tmp;
        // Same decimal-to-text conversion as the other price columns. NULL when the converter
        // returns null.
        _tmp = TypeUtils$1.fromBigDecimal(_entity.price);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (_entity.goodsName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _entity.goodsName);
        }
        if (_entity.stallId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _entity.stallId);
        }
        stmt.bindLong(9, _entity.id);
        break;
      }
      case 14:{
        final DeskAreaEntity _entity = (DeskAreaEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 15:{
        final DeskAreaEntity _entity = (DeskAreaEntity) value;
        stmt.bindLong(1, _entity.id);
        if (_entity.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.name);
        }
        if (_entity.remark == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.remark);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _entity.deptId);
        }
        // Key at index 5, after the four SET values.
        stmt.bindLong(5, _entity.id);
        break;
      }
      case 16:{
        final DeskInfoEntity _entity = (DeskInfoEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 17:{
        final DeskInfoEntity _entity = (DeskInfoEntity) value;
        stmt.bindLong(1, _entity.id);
        if (_entity.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.name);
        }
        if (_entity.sort == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.sort);
        }
        final Integer _tmp;
        _tmp = _entity.status == null ? null : (_entity.status ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (_entity.useStatus == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.useStatus);
        }
        if (_entity.areaId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _entity.areaId);
        }
        if (_entity.modelId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _entity.modelId);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _entity.deptId);
        }
        if (_entity.remark == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.remark);
        }
        // Key at index 10, after the nine SET values.
        stmt.bindLong(10, _entity.id);
        break;
      }
      case 18:{
        final DeskModelEntity _entity = (DeskModelEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 19:{
        final DeskModelEntity _entity = (DeskModelEntity) value;
        stmt.bindLong(1, _entity.id);
        if (_entity.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.name);
        }
        if (_entity.standard == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.standard);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _entity.deptId);
        }
        if (_entity.remark == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.remark);
        }
        stmt.bindLong(6, _entity.id);
        break;
      }
      case 20:{
        final DeskRecordEntity _entity = (DeskRecordEntity) value;
        // This table's id may be null. It is bound as NULL rather than read as a long.
        if (_entity.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _entity.id);
        }
        if (_entity.deskId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _entity.deskId);
        }
        if (_entity.dinerNumber == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.dinerNumber);
        }
        if (_entity.orderId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _entity.orderId);
        }
        if (_entity.memberId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _entity.memberId);
        }
        if (_entity.memberText == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.memberText);
        }
        if (_entity.serviceStaffText == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _entity.serviceStaffText);
        }
        if (_entity.openDeskRemarkText == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _entity.openDeskRemarkText);
        }
        if (_entity.closeTime == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.closeTime);
        }
        // status is a nullable Boolean mapped to 1, 0 or NULL, at index 10 here.
        final Integer _tmp;
        _tmp = _entity.status == null ? null : (_entity.status ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _entity.deptId);
        }
        if (_entity.orderFlowStatus == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _entity.orderFlowStatus);
        }
        if (_entity.deskFlowStatus == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _entity.deskFlowStatus);
        }
        if (_entity.orderType == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _entity.orderType);
        }
        if (_entity.createBy == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _entity.createBy);
        }
        if (_entity.createTime == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _entity.updateTime);
        }
        final int _tmp_1;
        // isDeleted has no null state here. It is always bound as exactly 1 or 0, never NULL.
        _tmp_1 = _entity.isDeleted ? 1 : 0;
        stmt.bindLong(19, _tmp_1);
        // deletedAt is bound directly with no null check, unlike the timestamp text columns above
        // it.
        stmt.bindLong(20, _entity.deletedAt);
        // With a null id the WHERE clause becomes `id` = NULL. SQL comparison with NULL is never
        // true, so the update changes no rows and raises no error.
        if (_entity.id == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _entity.id);
        }
        break;
      }
      case 21:{
        final EmployeeUserEntity _entity = (EmployeeUserEntity) value;
        // This table is keyed by user_id rather than id.
        stmt.bindLong(1, _entity.userId);
        break;
      }
      case 22:{
        final EmployeeUserEntity _entity = (EmployeeUserEntity) value;
        // userId and shopId are bound directly. Everything else in this branch is nullable and
        // checked.
        stmt.bindLong(1, _entity.userId);
        stmt.bindLong(2, _entity.shopId);
        if (_entity.username == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.username);
        }
        if (_entity.lockFlag == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.lockFlag);
        }
        if (_entity.passwordExpireFlag == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.passwordExpireFlag);
        }
        if (_entity.phone == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.phone);
        }
        if (_entity.avatar == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _entity.avatar);
        }
        if (_entity.nickname == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _entity.nickname);
        }
        if (_entity.name == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.name);
        }
        if (_entity.shortPassword == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _entity.shortPassword);
        }
        if (_entity.email == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _entity.email);
        }
        if (_entity.roleId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _entity.roleId);
        }
        if (_entity.roleName == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _entity.roleName);
        }
        if (_entity.roleCode == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _entity.roleCode);
        }
        if (_entity.roleDesc == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _entity.roleDesc);
        }
        if (_entity.dsType == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _entity.dsType);
        }
        if (_entity.dsScope == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _entity.dsScope);
        }
        if (_entity.roleType == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _entity.roleType);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _entity.deptId);
        }
        if (_entity.supportTerminalCodes == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _entity.supportTerminalCodes);
        }
        if (_entity.roleCreateBy == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _entity.roleCreateBy);
        }
        if (_entity.roleCreateTime == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _entity.roleCreateTime);
        }
        // Key at index 23, after the 22 SET values.
        stmt.bindLong(23, _entity.userId);
        break;
      }
      case 23:{
        final GoodsCategoryEntity _entity = (GoodsCategoryEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 24:{
        final GoodsCategoryEntity _entity = (GoodsCategoryEntity) value;
        stmt.bindLong(1, _entity.id);
        if (_entity.pid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _entity.pid);
        }
        if (_entity.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.name);
        }
        final Integer _tmp;
        _tmp = _entity.status == null ? null : (_entity.status ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (_entity.sort == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _entity.sort);
        }
        if (_entity.level == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _entity.level);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _entity.deptId);
        }
        // Key at index 8, after the seven SET values, the same pattern as the other single-id
        // tables.
        stmt.bindLong(8, _entity.id);
        break;
      }
      case 25:{
        final GoodsInfoEntity _entity = (GoodsInfoEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 26:{
        final GoodsInfoEntity _entity = (GoodsInfoEntity) value;
        stmt.bindLong(1, _entity.id);
        if (_entity.categoryId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _entity.categoryId);
        }
        if (_entity.cover == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.cover);
        }
        if (_entity.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.name);
        }
        if (_entity.code == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.code);
        }
        final String _tmp;
        // price, taxes and vipPrice are each converted to text in turn and land at indices 6, 7
        // and 8.
        _tmp = TypeUtils$1.fromBigDecimal(_entity.price);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.taxes);
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = TypeUtils$1.fromBigDecimal(_entity.vipPrice);
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        final Integer _tmp_3;
        _tmp_3 = _entity.discountStatus == null ? null : (_entity.discountStatus ? 1 : 0);
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_3);
        }
        if (_entity.discountRate == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _entity.discountRate);
        }
        if (_entity.unitId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _entity.unitId);
        }
        if (_entity.stallId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _entity.stallId);
        }
        final Integer _tmp_4;
        _tmp_4 = _entity.status == null ? null : (_entity.status ? 1 : 0);
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_4);
        }
        final Integer _tmp_5;
        // Indices 13 to 21 are all nullable Booleans in a row, each stored as 1, 0 or NULL. A swap
        // in order here would go unnoticed, since every value is only 0 or 1.
        _tmp_5 = _entity.hasSpecification == null ? null : (_entity.hasSpecification ? 1 : 0);
        if (_tmp_5 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_5);
        }
        final Integer _tmp_6;
        _tmp_6 = _entity.hasIngredient == null ? null : (_entity.hasIngredient ? 1 : 0);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _tmp_6);
        }
        final Integer _tmp_7;
        _tmp_7 = _entity.ingredientLimit == null ? null : (_entity.ingredientLimit ? 1 : 0);
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp_7);
        }
        final Integer _tmp_8;
        _tmp_8 = _entity.hasPractice == null ? null : (_entity.hasPractice ? 1 : 0);
        if (_tmp_8 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_8);
        }
        final Integer _tmp_9;
        _tmp_9 = _entity.requiredPractice == null ? null : (_entity.requiredPractice ? 1 : 0);
        if (_tmp_9 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp_9);
        }
        final Integer _tmp_10;
        _tmp_10 = _entity.practiceMultiple == null ? null : (_entity.practiceMultiple ? 1 : 0);
        if (_tmp_10 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_10);
        }
        final Integer _tmp_11;
        _tmp_11 = _entity.weightDishes == null ? null : (_entity.weightDishes ? 1 : 0);
        if (_tmp_11 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_11);
        }
        final Integer _tmp_12;
        _tmp_12 = _entity.exclusive == null ? null : (_entity.exclusive ? 1 : 0);
        if (_tmp_12 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _tmp_12);
        }
        if (_entity.remark == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _entity.remark);
        }
        if (_entity.makeTime == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, _entity.makeTime);
        }
        if (_entity.ingredientMaxCount == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, _entity.ingredientMaxCount);
        }
        if (_entity.dateRange == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, _entity.dateRange);
        }
        if (_entity.weekRange == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, _entity.weekRange);
        }
        if (_entity.timeRange == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, _entity.timeRange);
        }
        final Integer _tmp_13;
        // tempPriceChange and usedDiscount, at 28 and 29, follow the same three-state Boolean
        // mapping.
        _tmp_13 = _entity.tempPriceChange == null ? null : (_entity.tempPriceChange ? 1 : 0);
        if (_tmp_13 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, _tmp_13);
        }
        final Integer _tmp_14;
        _tmp_14 = _entity.usedDiscount == null ? null : (_entity.usedDiscount ? 1 : 0);
        if (_tmp_14 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, _tmp_14);
        }
        if (_entity.minCount == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindLong(30, _entity.minCount);
        }
        if (_entity.incrementCount == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindLong(31, _entity.incrementCount);
        }
        if (_entity.description == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, _entity.description);
        }
        if (_entity.stockStrategy == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, _entity.stockStrategy);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindLong(34, _entity.deptId);
        }
        if (_entity.createBy == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, _entity.createBy);
        }
        if (_entity.createTime == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, _entity.createTime);
        }
        if (_entity.updateBy == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, _entity.updateBy);
        }
        if (_entity.updateTime == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, _entity.updateTime);
        }
        // Key at index 39, the last placeholder, after all 38 SET values.
        stmt.bindLong(39, _entity.id);
        break;
      }
      case 27:{
        final GoodsIngredientCategoryEntity _entity = (GoodsIngredientCategoryEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
      case 28:{
        final GoodsIngredientCategoryEntity _entity = (GoodsIngredientCategoryEntity) value;
        stmt.bindLong(1, _entity.id);
        if (_entity.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.name);
        }
        if (_entity.deptId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.deptId);
        }
        if (_entity.createBy == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.createBy);
        }
        if (_entity.createTime == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.createTime);
        }
        // Key at index 6, after the five SET values.
        stmt.bindLong(6, _entity.id);
        break;
      }
      default:{
        // Shares the fallback of createQuery's default. Any unlisted classId expects a
        // GoodsIngredientEntity and binds only its id.
        final GoodsIngredientEntity _entity = (GoodsIngredientEntity) value;
        stmt.bindLong(1, _entity.id);
        break;
      }
    }
  }
}
