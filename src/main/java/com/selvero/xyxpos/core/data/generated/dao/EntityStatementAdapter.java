/*
 * Builds the delete-by-key or update-by-key SQL for one Room table, chosen by a fixed classId, and
 * fills that statement's placeholders from an entity object. Room's EntityDeletionOrUpdateAdapter
 * prepares the SQL returned by createQuery and may reuse the prepared statement across calls. For
 * each entity it calls bind and then executes. Inside bind, nullable wrapper fields become SQL
 * NULL, Boolean flags become 1 or 0, and BigDecimal amounts go through TypeUtils$1 and are stored
 * as text. Apart from classId, which never changes after construction, no state is kept between
 * calls.
 */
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
   * Stores the selector that both switches read. The super call attaches the shared statement to
   * this database. No range check is made here. A value outside 0 to 28, such as 29 or -1, reaches
   * the default branch of both switches and produces a goods_ingredient delete.
   */
  public EntityStatementAdapter(@NonNull final RoomDatabase database, int classId) {
    super(database);
    this.classId = classId;  }

  /**
   * Same effect as the two-argument constructor: the given generated database becomes the
   * statement's owner, and classId picks the table and the statement kind.
   */
  public EntityStatementAdapter(Object owner, CoreRoomDatabase_Impl database, int classId) {
    super(database);
    this.classId = classId;
  }

  /**
   * Returns the SQL text for the current classId. Cases 0 and 1 are deletes and cases 2 and 3 are
   * updates. From 4 to 19, even numbers delete and odd numbers update. Case 20 is an update with
   * no matching delete, so from 21 to 28 the pattern flips: odd numbers delete and even numbers
   * update. Check the string before relying on a case number's parity.
   */
  @Override
  @NonNull
  public final String createQuery() {
    // Every UPDATE names the key column twice: once first in SET and once in WHERE. The number of
    // placeholders is therefore the SET column count plus the number of key columns, and bind must
    // fill exactly that many, in the same order.
    switch (classId) {
      case 0:{
        // One placeholder, filled in bind case 0 from the AdPlanEntity id.
        return "DELETE FROM `ad_plan` WHERE `id` = ?";
      }
      case 1:{
        // One placeholder, filled in bind case 1 from the AdMaterialEntity id.
        return "DELETE FROM `ad_material` WHERE `id` = ?";
      }
      case 2:{
        // With OR ABORT, a constraint violation stops this statement and undoes only its own
        // changes. Earlier statements in an enclosing transaction are kept, and the caller sees an
        // exception. 18 SET columns plus the WHERE id give 19 placeholders, matching bind indices
        // 1 to 19.
        return "UPDATE OR ABORT `ad_material` SET `id` = ?,`planId` = ?,`name` = ?,`type` = ?,`url` = ?,`thumbnailUrl` = ?,`duration` = ?,`linkType` = ?,`linkUrl` = ?,`linkParam` = ?,`sortOrder` = ?,`status` = ?,`deptId` = ?,`positionCode` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ? WHERE `id` = ?";
      }
      case 3:{
        // 19 SET columns plus the WHERE id give 20 placeholders. The status and publish columns
        // receive 1, 0 or NULL from Boolean fields in bind case 3.
        return "UPDATE OR ABORT `ad_plan` SET `id` = ?,`positionCode` = ?,`positionName` = ?,`terminalType` = ?,`targetSrc` = ?,`planName` = ?,`planCode` = ?,`coverUrl` = ?,`playType` = ?,`playStartTime` = ?,`playEndTime` = ?,`status` = ?,`deptId` = ?,`publish` = ?,`materialCount` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ? WHERE `id` = ?";
      }
      case 4:{
        // Paired with bind case 4, which casts to AssGoodsIngredientEntity and fills only the id.
        return "DELETE FROM `ass_goods_ingredient` WHERE `id` = ?";
      }
      case 5:{
        // 5 SET columns plus the WHERE id give 6 placeholders.
        return "UPDATE OR ABORT `ass_goods_ingredient` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`ingredient_id` = ?,`max_count` = ? WHERE `id` = ?";
      }
      case 6:{
        // The key has two columns, and a row is removed only when both match. Placeholder 1 is
        // goods_id and placeholder 2 is label_id, so bind case 6 must keep that order.
        return "DELETE FROM `ass_goods_label` WHERE `goods_id` = ? AND `label_id` = ?";
      }
      case 7:{
        // This table has no id column. SET has 4 columns and WHERE has the 2 key columns, giving 6
        // placeholders. Note that SET starts with dept_id, not with a key column.
        return "UPDATE OR ABORT `ass_goods_label` SET `dept_id` = ?,`goods_id` = ?,`label_id` = ?,`label_name` = ? WHERE `goods_id` = ? AND `label_id` = ?";
      }
      case 8:{
        // Paired with bind case 8, which fills the AssGoodsPracticeEntity id.
        return "DELETE FROM `ass_goods_practice` WHERE `id` = ?";
      }
      case 9:{
        // 6 SET columns plus the WHERE id give 7 placeholders.
        return "UPDATE OR ABORT `ass_goods_practice` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`practice_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      case 10:{
        // Paired with bind case 10, which fills the AssGoodsSpecificationEntity id.
        return "DELETE FROM `ass_goods_specification` WHERE `id` = ?";
      }
      case 11:{
        // 14 SET columns plus the WHERE id give 15 placeholders. The price, vip_price and
        // cost_price columns receive strings produced by TypeUtils$1.
        return "UPDATE OR ABORT `ass_goods_specification` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`cover` = ?,`specification_id` = ?,`price` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`cost_price` = ?,`status` = ?,`stock_strategy` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      case 12:{
        // Paired with bind case 12, which fills the AssPackageGoodsEntity id.
        return "DELETE FROM `ass_package_goods` WHERE `id` = ?";
      }
      case 13:{
        // 8 SET columns plus the WHERE id give 9 placeholders.
        return "UPDATE OR ABORT `ass_package_goods` SET `id` = ?,`dept_id` = ?,`package_id` = ?,`goods_id` = ?,`quantity` = ?,`price` = ?,`goods_name` = ?,`stall_id` = ? WHERE `id` = ?";
      }
      case 14:{
        // Paired with bind case 14, which fills the DeskAreaEntity id.
        return "DELETE FROM `desk_area` WHERE `id` = ?";
      }
      case 15:{
        // 4 SET columns plus the WHERE id give 5 placeholders.
        return "UPDATE OR ABORT `desk_area` SET `id` = ?,`name` = ?,`remark` = ?,`deptId` = ? WHERE `id` = ?";
      }
      case 16:{
        // Paired with bind case 16, which fills the DeskInfoEntity id.
        return "DELETE FROM `desk_info` WHERE `id` = ?";
      }
      case 17:{
        // 9 SET columns plus the WHERE id give 10 placeholders. status and useStatus are separate
        // columns: the first receives a 0/1 flag and the second receives text.
        return "UPDATE OR ABORT `desk_info` SET `id` = ?,`name` = ?,`sort` = ?,`status` = ?,`useStatus` = ?,`areaId` = ?,`modelId` = ?,`deptId` = ?,`remark` = ? WHERE `id` = ?";
      }
      case 18:{
        // Paired with bind case 18, which fills the DeskModelEntity id.
        return "DELETE FROM `desk_model` WHERE `id` = ?";
      }
      case 19:{
        // 5 SET columns plus the WHERE id give 6 placeholders.
        return "UPDATE OR ABORT `desk_model` SET `id` = ?,`name` = ?,`standard` = ?,`deptId` = ?,`remark` = ? WHERE `id` = ?";
      }
      case 20:{
        // The only desk_record statement in this switch is an update, which sets is_deleted and
        // deleted_at along with the other columns. 20 SET columns plus the WHERE id give 21
        // placeholders.
        return "UPDATE OR ABORT `desk_record` SET `id` = ?,`deskId` = ?,`dinerNumber` = ?,`orderId` = ?,`memberId` = ?,`memberText` = ?,`serviceStaffText` = ?,`openDeskRemarkText` = ?,`closeTime` = ?,`status` = ?,`deptId` = ?,`orderFlowStatus` = ?,`deskFlowStatus` = ?,`orderType` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
      }
      case 21:{
        // This table's key column is user_id, so bind case 21 reads getUserId rather than an id
        // getter.
        return "DELETE FROM `employee_user` WHERE `user_id` = ?";
      }
      case 22:{
        // 22 SET columns plus the WHERE user_id give 23 placeholders.
        return "UPDATE OR ABORT `employee_user` SET `user_id` = ?,`shop_id` = ?,`username` = ?,`lock_flag` = ?,`password_expire_flag` = ?,`phone` = ?,`avatar` = ?,`nickname` = ?,`name` = ?,`short_password` = ?,`email` = ?,`role_id` = ?,`role_name` = ?,`role_code` = ?,`role_desc` = ?,`ds_type` = ?,`ds_scope` = ?,`role_type` = ?,`dept_id` = ?,`support_terminal_codes` = ?,`role_create_by` = ?,`role_create_time` = ? WHERE `user_id` = ?";
      }
      case 23:{
        // Paired with bind case 23, which fills the GoodsCategoryEntity id.
        return "DELETE FROM `goods_category` WHERE `id` = ?";
      }
      case 24:{
        // 7 SET columns plus the WHERE id give 8 placeholders.
        return "UPDATE OR ABORT `goods_category` SET `id` = ?,`pid` = ?,`name` = ?,`status` = ?,`sort` = ?,`level` = ?,`dept_id` = ? WHERE `id` = ?";
      }
      case 25:{
        // Paired with bind case 25, which fills the GoodsInfoEntity id.
        return "DELETE FROM `goods_info` WHERE `id` = ?";
      }
      case 26:{
        // The widest statement: 38 SET columns plus the WHERE id give 39 placeholders. Bind case
        // 26 walks them in exactly this column order.
        return "UPDATE OR ABORT `goods_info` SET `id` = ?,`category_id` = ?,`cover` = ?,`name` = ?,`code` = ?,`price` = ?,`taxes` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`unit_id` = ?,`stall_id` = ?,`status` = ?,`has_specification` = ?,`has_ingredient` = ?,`ingredient_limit` = ?,`has_practice` = ?,`required_practice` = ?,`practice_multiple` = ?,`weight_dishes` = ?,`exclusive` = ?,`remark` = ?,`make_time` = ?,`ingredient_max_count` = ?,`date_range` = ?,`week_range` = ?,`time_range` = ?,`temp_price_change` = ?,`used_discount` = ?,`min_count` = ?,`increment_count` = ?,`description` = ?,`stock_strategy` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ? WHERE `id` = ?";
      }
      case 27:{
        // Paired with bind case 27, which fills the GoodsIngredientCategoryEntity id.
        return "DELETE FROM `goods_ingredient_category` WHERE `id` = ?";
      }
      case 28:{
        // 5 SET columns plus the WHERE id give 6 placeholders.
        return "UPDATE OR ABORT `goods_ingredient_category` SET `id` = ?,`name` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }
      default:{
        // Reached for every classId other than 0 through 28. The bind default branch matches it by
        // casting to GoodsIngredientEntity and filling the single id placeholder.
        return "DELETE FROM `goods_ingredient` WHERE `id` = ?";
      }
    }
  }

  /**
   * Casts value to the entity type for the current classId and fills placeholders starting at
   * index 1. An object of the wrong type throws ClassCastException before any index is bound for
   * that case. Every placeholder is bound on every path, with NULL bound explicitly, so a reused
   * statement keeps no value from a previous entity.
   */
  @Override
  public final void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final Object value) {
    // Each case sits in its own braces so that the locals _entity and _tmp can be declared again
    // in every branch without name clashes.
    switch (classId) {
      case 0:{
        // Delete cases bind only the key column or columns named in the WHERE clause.
        final AdPlanEntity _entity = (AdPlanEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 1:{
        final AdMaterialEntity _entity = (AdMaterialEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 2:{
        // Indices 1 to 18 follow the SET column list of case 2's SQL, and index 19 is the WHERE
        // id.
        final AdMaterialEntity _entity = (AdMaterialEntity) value;
        stmt.bindLong(1, _entity.getId());
        // The null test guards the bindLong call: passing a null wrapper to a primitive long
        // parameter would throw NullPointerException on unboxing. A null planId therefore binds
        // NULL instead.
        if (_entity.getPlanId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _entity.getPlanId());
        }
        if (_entity.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.getName());
        }
        if (_entity.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.getType());
        }
        if (_entity.getUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.getUrl());
        }
        if (_entity.getThumbnailUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.getThumbnailUrl());
        }
        if (_entity.getDuration() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _entity.getDuration());
        }
        if (_entity.getLinkType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _entity.getLinkType());
        }
        if (_entity.getLinkUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.getLinkUrl());
        }
        if (_entity.getLinkParam() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _entity.getLinkParam());
        }
        if (_entity.getSortOrder() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _entity.getSortOrder());
        }
        final Integer _tmp;
        // Turns a Boolean into a nullable 0/1 without unboxing a null. For example, status false
        // gives _tmp 0 and binds 0 at index 12, and status null binds NULL.
        _tmp = _entity.getStatus() == null ? null : (_entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp);
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _entity.getDeptId());
        }
        if (_entity.getPositionCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _entity.getPositionCode());
        }
        if (_entity.getCreateBy() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _entity.getUpdateTime());
        }
        // Binds the same id as index 1. The row located is the one whose key equals the entity's,
        // and the SET clause writes that key back unchanged.
        stmt.bindLong(19, _entity.getId());
        break;
      }
      case 3:{
        // Indices 1 to 19 follow the SET column list of case 3's SQL, and index 20 is the WHERE
        // id.
        final AdPlanEntity _entity = (AdPlanEntity) value;
        stmt.bindLong(1, _entity.getId());
        if (_entity.getPositionCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.getPositionCode());
        }
        if (_entity.getPositionName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.getPositionName());
        }
        if (_entity.getTerminalType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.getTerminalType());
        }
        if (_entity.getTargetSrc() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.getTargetSrc());
        }
        if (_entity.getPlanName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.getPlanName());
        }
        if (_entity.getPlanCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _entity.getPlanCode());
        }
        if (_entity.getCoverUrl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _entity.getCoverUrl());
        }
        if (_entity.getPlayType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.getPlayType());
        }
        if (_entity.getPlayStartTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _entity.getPlayStartTime());
        }
        if (_entity.getPlayEndTime() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _entity.getPlayEndTime());
        }
        final Integer _tmp;
        // status becomes 1, 0 or NULL at index 12, using the same mapping as in case 2.
        _tmp = _entity.getStatus() == null ? null : (_entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp);
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _entity.getDeptId());
        }
        final Integer _tmp_1;
        // publish gets the same Boolean mapping at index 14, held in a separately named temporary
        // because _tmp is already taken in this block.
        _tmp_1 = _entity.getPublish() == null ? null : (_entity.getPublish() ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_1);
        }
        if (_entity.getMaterialCount() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _entity.getMaterialCount());
        }
        if (_entity.getCreateBy() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _entity.getUpdateTime());
        }
        // Index 20 fills the WHERE id.
        stmt.bindLong(20, _entity.getId());
        break;
      }
      case 4:{
        final AssGoodsIngredientEntity _entity = (AssGoodsIngredientEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 5:{
        // deptId, goodsId and ingredientId are bound straight through with no null branch. Only
        // maxCount can bind NULL in this case.
        final AssGoodsIngredientEntity _entity = (AssGoodsIngredientEntity) value;
        stmt.bindLong(1, _entity.getId());
        stmt.bindLong(2, _entity.getDeptId());
        stmt.bindLong(3, _entity.getGoodsId());
        stmt.bindLong(4, _entity.getIngredientId());
        if (_entity.getMaxCount() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _entity.getMaxCount());
        }
        // Index 6 repeats the id for the WHERE clause.
        stmt.bindLong(6, _entity.getId());
        break;
      }
      case 6:{
        final AssGoodsLabelEntity _entity = (AssGoodsLabelEntity) value;
        // The order must match the SQL's WHERE clause, goods_id and then label_id. Swapping the
        // two would delete a different pair or no row at all.
        stmt.bindLong(1, _entity.getGoodsId());
        stmt.bindLong(2, _entity.getLabelId());
        break;
      }
      case 7:{
        final AssGoodsLabelEntity _entity = (AssGoodsLabelEntity) value;
        // SET begins with dept_id, so here the key columns sit at indices 2 and 3, not 1 and 2 as
        // in case 6.
        stmt.bindLong(1, _entity.getDeptId());
        stmt.bindLong(2, _entity.getGoodsId());
        stmt.bindLong(3, _entity.getLabelId());
        if (_entity.getLabelName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.getLabelName());
        }
        // Indices 5 and 6 bind goodsId and labelId again for the WHERE clause. Because both come
        // from the same entity, the update can only match the row whose composite key the entity
        // already holds.
        stmt.bindLong(5, _entity.getGoodsId());
        stmt.bindLong(6, _entity.getLabelId());
        break;
      }
      case 8:{
        final AssGoodsPracticeEntity _entity = (AssGoodsPracticeEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 9:{
        // Only createBy and createTime can bind NULL. The three id-like columns are bound
        // directly.
        final AssGoodsPracticeEntity _entity = (AssGoodsPracticeEntity) value;
        stmt.bindLong(1, _entity.getId());
        stmt.bindLong(2, _entity.getDeptId());
        stmt.bindLong(3, _entity.getGoodsId());
        stmt.bindLong(4, _entity.getPracticeId());
        if (_entity.getCreateBy() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.getCreateTime());
        }
        // Index 7 fills the WHERE id.
        stmt.bindLong(7, _entity.getId());
        break;
      }
      case 10:{
        final AssGoodsSpecificationEntity _entity = (AssGoodsSpecificationEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 11:{
        // Indices follow the 14 SET columns of case 11's SQL, and the id is repeated at 15.
        final AssGoodsSpecificationEntity _entity = (AssGoodsSpecificationEntity) value;
        stmt.bindLong(1, _entity.getId());
        stmt.bindLong(2, _entity.getDeptId());
        stmt.bindLong(3, _entity.getGoodsId());
        if (_entity.getCover() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.getCover());
        }
        // specificationId takes index 5, between cover and price, exactly as the SQL lists the
        // columns.
        stmt.bindLong(5, _entity.getSpecificationId());
        final String _tmp;
        // TypeUtils$1.fromBigDecimal converts the price to a String. A null result binds NULL, and
        // otherwise the amount is stored as SQL text rather than as a number. vipPrice at 7 and
        // costPrice at 10 go the same way.
        _tmp = TypeUtils$1.fromBigDecimal(_entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.getVipPrice());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final Integer _tmp_2;
        // discountStatus is a Boolean flag at index 8. The discountRate at index 9 is bound as an
        // integer.
        _tmp_2 = _entity.getDiscountStatus() == null ? null : (_entity.getDiscountStatus() ? 1 : 0);
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        if (_entity.getDiscountRate() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _entity.getDiscountRate());
        }
        final String _tmp_3;
        _tmp_3 = TypeUtils$1.fromBigDecimal(_entity.getCostPrice());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final Integer _tmp_4;
        _tmp_4 = _entity.getStatus() == null ? null : (_entity.getStatus() ? 1 : 0);
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        // stockStrategy is bound as text at index 12, after the status flag at 11.
        if (_entity.getStockStrategy() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _entity.getStockStrategy());
        }
        if (_entity.getCreateBy() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _entity.getCreateTime());
        }
        // Index 15 fills the WHERE id.
        stmt.bindLong(15, _entity.getId());
        break;
      }
      case 12:{
        final AssPackageGoodsEntity _entity = (AssPackageGoodsEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 13:{
        // id and deptId are bound without a null check. From packageId onward, each column has its
        // own null branch.
        final AssPackageGoodsEntity _entity = (AssPackageGoodsEntity) value;
        stmt.bindLong(1, _entity.getId());
        stmt.bindLong(2, _entity.getDeptId());
        if (_entity.getPackageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.getPackageId());
        }
        if (_entity.getGoodsId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _entity.getGoodsId());
        }
        if (_entity.getQuantity() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _entity.getQuantity());
        }
        final String _tmp;
        // The package price follows the same BigDecimal-to-text path as the other price columns.
        _tmp = TypeUtils$1.fromBigDecimal(_entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (_entity.getGoodsName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _entity.getGoodsName());
        }
        if (_entity.getStallId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _entity.getStallId());
        }
        // Index 9 fills the WHERE id.
        stmt.bindLong(9, _entity.getId());
        break;
      }
      case 14:{
        final DeskAreaEntity _entity = (DeskAreaEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 15:{
        final DeskAreaEntity _entity = (DeskAreaEntity) value;
        // name, remark and deptId may each bind NULL. Index 5 repeats the id.
        stmt.bindLong(1, _entity.getId());
        if (_entity.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.getName());
        }
        if (_entity.getRemark() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.getRemark());
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _entity.getDeptId());
        }
        stmt.bindLong(5, _entity.getId());
        break;
      }
      case 16:{
        final DeskInfoEntity _entity = (DeskInfoEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 17:{
        final DeskInfoEntity _entity = (DeskInfoEntity) value;
        // Indices 1 to 9 follow the SET column list of case 17's SQL, with the id repeated at 10.
        stmt.bindLong(1, _entity.getId());
        if (_entity.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.getName());
        }
        if (_entity.getSort() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.getSort());
        }
        final Integer _tmp;
        // status is a Boolean stored as 1, 0 or NULL. useStatus, bound next at index 5, is a
        // separate text column.
        _tmp = _entity.getStatus() == null ? null : (_entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (_entity.getUseStatus() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.getUseStatus());
        }
        if (_entity.getAreaId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _entity.getAreaId());
        }
        if (_entity.getModelId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _entity.getModelId());
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _entity.getDeptId());
        }
        if (_entity.getRemark() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.getRemark());
        }
        stmt.bindLong(10, _entity.getId());
        break;
      }
      case 18:{
        final DeskModelEntity _entity = (DeskModelEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 19:{
        final DeskModelEntity _entity = (DeskModelEntity) value;
        // standard is bound as an integer at index 3, between name and deptId.
        stmt.bindLong(1, _entity.getId());
        if (_entity.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.getName());
        }
        if (_entity.getStandard() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.getStandard());
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _entity.getDeptId());
        }
        if (_entity.getRemark() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.getRemark());
        }
        // Index 6 fills the WHERE id.
        stmt.bindLong(6, _entity.getId());
        break;
      }
      case 20:{
        final DeskRecordEntity _entity = (DeskRecordEntity) value;
        // Unlike the other tables, desk_record's id is nullable, so indices 1 and 21 both bind
        // NULL when it is absent. In SQL, `id` = NULL is never true, so in that case the update
        // matches no row.
        if (_entity.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _entity.getId());
        }
        if (_entity.getDeskId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _entity.getDeskId());
        }
        if (_entity.getDinerNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.getDinerNumber());
        }
        if (_entity.getOrderId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _entity.getOrderId());
        }
        if (_entity.getMemberId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _entity.getMemberId());
        }
        if (_entity.getMemberText() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.getMemberText());
        }
        if (_entity.getServiceStaffText() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _entity.getServiceStaffText());
        }
        if (_entity.getOpenDeskRemarkText() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _entity.getOpenDeskRemarkText());
        }
        if (_entity.getCloseTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.getCloseTime());
        }
        // status at index 10 uses the usual Boolean-to-0/1 mapping with a NULL branch.
        final Integer _tmp;
        _tmp = _entity.getStatus() == null ? null : (_entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp);
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _entity.getDeptId());
        }
        if (_entity.getOrderFlowStatus() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _entity.getOrderFlowStatus());
        }
        if (_entity.getDeskFlowStatus() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _entity.getDeskFlowStatus());
        }
        if (_entity.getOrderType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _entity.getOrderType());
        }
        if (_entity.getCreateBy() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _entity.getUpdateTime());
        }
        final int _tmp_1;
        // isDeleted has no null branch because it feeds a primitive int, so index 19 always
        // receives 1 or 0.
        _tmp_1 = _entity.isDeleted() ? 1 : 0;
        stmt.bindLong(19, _tmp_1);
        // deletedAt is bound as a long at index 20 with no null branch, so this column never
        // receives NULL from this path.
        stmt.bindLong(20, _entity.getDeletedAt());
        // Index 21 fills the WHERE id, mirroring the null handling at index 1.
        if (_entity.getId() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _entity.getId());
        }
        break;
      }
      case 21:{
        final EmployeeUserEntity _entity = (EmployeeUserEntity) value;
        // employee_user is keyed by user_id, so the single placeholder takes getUserId.
        stmt.bindLong(1, _entity.getUserId());
        break;
      }
      case 22:{
        final EmployeeUserEntity _entity = (EmployeeUserEntity) value;
        // userId and shopId are bound directly. Every field after them, from username to
        // roleCreateTime, has its own null branch.
        stmt.bindLong(1, _entity.getUserId());
        stmt.bindLong(2, _entity.getShopId());
        if (_entity.getUsername() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.getUsername());
        }
        if (_entity.getLockFlag() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.getLockFlag());
        }
        if (_entity.getPasswordExpireFlag() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.getPasswordExpireFlag());
        }
        if (_entity.getPhone() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _entity.getPhone());
        }
        if (_entity.getAvatar() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _entity.getAvatar());
        }
        if (_entity.getNickname() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _entity.getNickname());
        }
        if (_entity.getName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _entity.getName());
        }
        if (_entity.getShortPassword() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _entity.getShortPassword());
        }
        if (_entity.getEmail() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _entity.getEmail());
        }
        if (_entity.getRoleId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _entity.getRoleId());
        }
        if (_entity.getRoleName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _entity.getRoleName());
        }
        if (_entity.getRoleCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _entity.getRoleCode());
        }
        if (_entity.getRoleDesc() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _entity.getRoleDesc());
        }
        // dsType is bound as an integer at index 16, while dsScope at 17 and roleType at 18 are
        // bound as text.
        if (_entity.getDsType() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _entity.getDsType());
        }
        if (_entity.getDsScope() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _entity.getDsScope());
        }
        if (_entity.getRoleType() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _entity.getRoleType());
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _entity.getDeptId());
        }
        if (_entity.getSupportTerminalCodes() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _entity.getSupportTerminalCodes());
        }
        if (_entity.getRoleCreateBy() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _entity.getRoleCreateBy());
        }
        if (_entity.getRoleCreateTime() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _entity.getRoleCreateTime());
        }
        // Index 23 fills the WHERE user_id with the same value bound at index 1.
        stmt.bindLong(23, _entity.getUserId());
        break;
      }
      case 23:{
        final GoodsCategoryEntity _entity = (GoodsCategoryEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 24:{
        final GoodsCategoryEntity _entity = (GoodsCategoryEntity) value;
        // pid, name, status, sort, level and deptId may each bind NULL. Only the id at indices 1
        // and 8 is always a number.
        stmt.bindLong(1, _entity.getId());
        if (_entity.getPid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _entity.getPid());
        }
        if (_entity.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.getName());
        }
        final Integer _tmp;
        _tmp = _entity.getStatus() == null ? null : (_entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (_entity.getSort() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _entity.getSort());
        }
        if (_entity.getLevel() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _entity.getLevel());
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _entity.getDeptId());
        }
        // Index 8 fills the WHERE id.
        stmt.bindLong(8, _entity.getId());
        break;
      }
      case 25:{
        final GoodsInfoEntity _entity = (GoodsInfoEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 26:{
        final GoodsInfoEntity _entity = (GoodsInfoEntity) value;
        // Indices 1 to 38 follow the SET column list of case 26's SQL, and index 39 repeats the
        // id. The temporaries _tmp through _tmp_14 are numbered in the order they are used.
        stmt.bindLong(1, _entity.getId());
        if (_entity.getCategoryId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _entity.getCategoryId());
        }
        if (_entity.getCover() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _entity.getCover());
        }
        if (_entity.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.getName());
        }
        if (_entity.getCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.getCode());
        }
        final String _tmp;
        // Three BigDecimal columns sit next to each other: price at 6, taxes at 7 and vipPrice at
        // 8. Each is converted by TypeUtils$1 to text, or bound as NULL.
        _tmp = TypeUtils$1.fromBigDecimal(_entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = TypeUtils$1.fromBigDecimal(_entity.getTaxes());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = TypeUtils$1.fromBigDecimal(_entity.getVipPrice());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        final Integer _tmp_3;
        // discountStatus at index 9 is a Boolean flag. The discountRate that follows at 10 is
        // bound as an integer.
        _tmp_3 = _entity.getDiscountStatus() == null ? null : (_entity.getDiscountStatus() ? 1 : 0);
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_3);
        }
        if (_entity.getDiscountRate() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _entity.getDiscountRate());
        }
        if (_entity.getUnitId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _entity.getUnitId());
        }
        if (_entity.getStallId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _entity.getStallId());
        }
        final Integer _tmp_4;
        // From index 13 to index 21, nine consecutive Boolean flags run from status to exclusive.
        // Each binds 1, 0 or NULL. For example, hasPractice true binds 1 at index 17.
        _tmp_4 = _entity.getStatus() == null ? null : (_entity.getStatus() ? 1 : 0);
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_4);
        }
        final Integer _tmp_5;
        _tmp_5 = _entity.getHasSpecification() == null ? null : (_entity.getHasSpecification() ? 1 : 0);
        if (_tmp_5 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_5);
        }
        final Integer _tmp_6;
        _tmp_6 = _entity.getHasIngredient() == null ? null : (_entity.getHasIngredient() ? 1 : 0);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _tmp_6);
        }
        final Integer _tmp_7;
        // ingredientLimit is a Boolean flag here. The numeric limit is ingredientMaxCount, bound
        // at index 24.
        _tmp_7 = _entity.getIngredientLimit() == null ? null : (_entity.getIngredientLimit() ? 1 : 0);
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp_7);
        }
        final Integer _tmp_8;
        _tmp_8 = _entity.getHasPractice() == null ? null : (_entity.getHasPractice() ? 1 : 0);
        if (_tmp_8 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_8);
        }
        final Integer _tmp_9;
        _tmp_9 = _entity.getRequiredPractice() == null ? null : (_entity.getRequiredPractice() ? 1 : 0);
        if (_tmp_9 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp_9);
        }
        final Integer _tmp_10;
        _tmp_10 = _entity.getPracticeMultiple() == null ? null : (_entity.getPracticeMultiple() ? 1 : 0);
        if (_tmp_10 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_10);
        }
        final Integer _tmp_11;
        _tmp_11 = _entity.getWeightDishes() == null ? null : (_entity.getWeightDishes() ? 1 : 0);
        if (_tmp_11 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_11);
        }
        final Integer _tmp_12;
        _tmp_12 = _entity.getExclusive() == null ? null : (_entity.getExclusive() ? 1 : 0);
        if (_tmp_12 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _tmp_12);
        }
        if (_entity.getRemark() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _entity.getRemark());
        }
        // makeTime is bound as an integer at index 23, and ingredientMaxCount at 24 as well.
        if (_entity.getMakeTime() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, _entity.getMakeTime());
        }
        if (_entity.getIngredientMaxCount() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, _entity.getIngredientMaxCount());
        }
        // dateRange, weekRange and timeRange are bound as strings at indices 25 to 27, exactly as
        // the entity holds them.
        if (_entity.getDateRange() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, _entity.getDateRange());
        }
        if (_entity.getWeekRange() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, _entity.getWeekRange());
        }
        if (_entity.getTimeRange() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, _entity.getTimeRange());
        }
        final Integer _tmp_13;
        // tempPriceChange at index 28 and usedDiscount at index 29 are the last two Boolean flags
        // in this case.
        _tmp_13 = _entity.getTempPriceChange() == null ? null : (_entity.getTempPriceChange() ? 1 : 0);
        if (_tmp_13 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, _tmp_13);
        }
        final Integer _tmp_14;
        _tmp_14 = _entity.getUsedDiscount() == null ? null : (_entity.getUsedDiscount() ? 1 : 0);
        if (_tmp_14 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, _tmp_14);
        }
        // minCount at 30 and incrementCount at 31 are bound as integers, each with its own NULL
        // branch.
        if (_entity.getMinCount() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindLong(30, _entity.getMinCount());
        }
        if (_entity.getIncrementCount() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindLong(31, _entity.getIncrementCount());
        }
        if (_entity.getDescription() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, _entity.getDescription());
        }
        if (_entity.getStockStrategy() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, _entity.getStockStrategy());
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindLong(34, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, _entity.getCreateTime());
        }
        if (_entity.getUpdateBy() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, _entity.getUpdateBy());
        }
        if (_entity.getUpdateTime() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, _entity.getUpdateTime());
        }
        // Index 39 fills the WHERE id and closes the longest placeholder list in this method.
        stmt.bindLong(39, _entity.getId());
        break;
      }
      case 27:{
        final GoodsIngredientCategoryEntity _entity = (GoodsIngredientCategoryEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
      case 28:{
        final GoodsIngredientCategoryEntity _entity = (GoodsIngredientCategoryEntity) value;
        // name, deptId, createBy and createTime may bind NULL. The id fills indices 1 and 6.
        stmt.bindLong(1, _entity.getId());
        if (_entity.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _entity.getName());
        }
        if (_entity.getDeptId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _entity.getDeptId());
        }
        if (_entity.getCreateBy() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _entity.getCreateBy());
        }
        if (_entity.getCreateTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _entity.getCreateTime());
        }
        stmt.bindLong(6, _entity.getId());
        break;
      }
      default:{
        // Reached for every classId outside 0 to 28, which matches the default goods_ingredient
        // delete in createQuery. An object that is not a GoodsIngredientEntity fails the cast
        // here.
        final GoodsIngredientEntity _entity = (GoodsIngredientEntity) value;
        stmt.bindLong(1, _entity.getId());
        break;
      }
    }
  }
}
