/*
 * Builds the SQL insert for one entity object and fills in its values, for any of thirty tables,
 * with the table chosen by the integer given at construction. The base insertion adapter first
 * asks createQuery for the statement text, which has one ? placeholder per listed column. For each
 * entity it is given, it then calls bind, which casts the entity to the class for that table and
 * writes each field at a 1-based index in the same order as the column list. Both methods branch
 * on the same unchanging value, so the SQL and the cast always refer to the same table. Most
 * tables replace a conflicting row; desk_record and hold_order keep the existing row instead.
 */
package com.selvero.xyxpos.core.data.db

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

import com.selvero.xyxpos.core.data.db.`TypeUtils$1`
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity
import com.selvero.xyxpos.core.data.goods.GoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity
import com.selvero.xyxpos.core.data.handover.HandoverRecordEntity
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.HoldOrderEntity
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity

/**
 * One class serves every table, and each instance is tied to a single table by value. A caller
 * therefore needs a separate instance for each table it inserts into. Because value is a val,
 * createQuery and bind can never disagree about the table during an instance's life. An entity of
 * another class passed to that instance fails at the cast in bind.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
class CoreEntityInsertAdapter(
  database: RoomDatabase,
  // Selects which entity table this adapter inserts into.
  val `value`: Int,
) : EntityInsertionAdapter<Any>(database) {

  // The first argument is not used.
  constructor(owner: Any?, database: CoreRoomDatabase_Impl, `value`: Int) : this(database, `value`)

  /**
   * Chooses the statement by value. Each number from 0 to 28 has its own table. Any other number,
   * including a negative one, falls to else and targets order_additional_record, which matches the
   * else branch of bind. The column order here is the order bind fills the placeholders. Adding,
   * removing or moving a column means making the same change in the bind branch with the same
   * number; otherwise values land in the wrong columns.
   */
  public override fun createQuery(): String = when (`value`) {
    // Three columns, filled at indexes 1 to 3. With OR REPLACE, a row that conflicts with an
    // existing primary key or unique value removes the old row before the new one is written.
    // Saving the same key again therefore overwrites its value and updated_at.
    0 -> "INSERT OR REPLACE INTO `core_key_value` (`key`,`value`,`updated_at`) VALUES (?,?,?)"
    // Eighteen columns, filled at indexes 1 to 18. OR REPLACE writes the whole new row rather than
    // merging it with the old one. A field that is null in the entity is stored as NULL even if
    // the replaced row had a value there.
    1 -> "INSERT OR REPLACE INTO `ad_material` (`id`,`planId`,`name`,`type`,`url`,`thumbnailUrl`,`duration`,`linkType`,`linkUrl`,`linkParam`,`sortOrder`,`status`,`deptId`,`positionCode`,`createBy`,`createTime`,`updateBy`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // Nineteen columns. Two of them, status and publish, hold Boolean fields that bind stores as
    // 1, 0 or NULL.
    2 -> "INSERT OR REPLACE INTO `ad_plan` (`id`,`positionCode`,`positionName`,`terminalType`,`targetSrc`,`planName`,`planCode`,`coverUrl`,`playType`,`playStartTime`,`playEndTime`,`status`,`deptId`,`publish`,`materialCount`,`createBy`,`createTime`,`updateBy`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // Five columns. The first four must be non-null in the entity because bind writes them without
    // a null check.
    3 -> "INSERT OR REPLACE INTO `ass_goods_ingredient` (`id`,`dept_id`,`goods_id`,`ingredient_id`,`max_count`) VALUES (?,?,?,?,?)"
    // This column list has no id column. Any conflict that triggers REPLACE therefore comes from
    // whatever key the table itself defines on these four columns.
    4 -> "INSERT OR REPLACE INTO `ass_goods_label` (`dept_id`,`goods_id`,`label_id`,`label_name`) VALUES (?,?,?,?)"
    // Six columns. Four of them are ids that bind always writes as numbers.
    5 -> "INSERT OR REPLACE INTO `ass_goods_practice` (`id`,`dept_id`,`goods_id`,`practice_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?)"
    // Fourteen columns. Three money columns (price, vip_price, cost_price) are stored as text
    // produced by fromBigDecimal, not as numbers.
    6 -> "INSERT OR REPLACE INTO `ass_goods_specification` (`id`,`dept_id`,`goods_id`,`cover`,`specification_id`,`price`,`vip_price`,`discount_status`,`discount_rate`,`cost_price`,`status`,`stock_strategy`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // Eight columns. Here package_id and goods_id may be NULL, unlike the goods link in the
    // ass_goods_ingredient table.
    7 -> "INSERT OR REPLACE INTO `ass_package_goods` (`id`,`dept_id`,`package_id`,`goods_id`,`quantity`,`price`,`goods_name`,`stall_id`) VALUES (?,?,?,?,?,?,?,?)"
    // Four columns. Only id is always present; name, remark and deptId may be NULL.
    8 -> "INSERT OR REPLACE INTO `desk_area` (`id`,`name`,`remark`,`deptId`) VALUES (?,?,?,?)"
    // Nine columns. status is a Boolean stored as 1, 0 or NULL, while useStatus is stored as text.
    9 -> "INSERT OR REPLACE INTO `desk_info` (`id`,`name`,`sort`,`status`,`useStatus`,`areaId`,`modelId`,`deptId`,`remark`) VALUES (?,?,?,?,?,?,?,?,?)"
    // Five columns. standard is an Int field widened to a long when bound.
    10 -> "INSERT OR REPLACE INTO `desk_model` (`id`,`name`,`standard`,`deptId`,`remark`) VALUES (?,?,?,?,?)"
    // This table and hold_order are the only ones using OR IGNORE. If the new row conflicts with
    // an existing key or unique value, nothing is written and the existing row stays as it was.
    // Room reports such an ignored insert as row id -1. Twenty columns, ending with is_deleted and
    // deleted_at.
    11 -> "INSERT OR IGNORE INTO `desk_record` (`id`,`deskId`,`dinerNumber`,`orderId`,`memberId`,`memberText`,`serviceStaffText`,`openDeskRemarkText`,`closeTime`,`status`,`deptId`,`orderFlowStatus`,`deskFlowStatus`,`orderType`,`createBy`,`createTime`,`updateBy`,`updateTime`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // Twenty-two columns. user_id and shop_id are always written; every other column may be NULL.
    12 -> "INSERT OR REPLACE INTO `employee_user` (`user_id`,`shop_id`,`username`,`lock_flag`,`password_expire_flag`,`phone`,`avatar`,`nickname`,`name`,`short_password`,`email`,`role_id`,`role_name`,`role_code`,`role_desc`,`ds_type`,`ds_scope`,`role_type`,`dept_id`,`support_terminal_codes`,`role_create_by`,`role_create_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // Seven columns. pid may be NULL.
    13 -> "INSERT OR REPLACE INTO `goods_category` (`id`,`pid`,`name`,`status`,`sort`,`level`,`dept_id`) VALUES (?,?,?,?,?,?,?)"
    // The widest statement here, with thirty-eight columns. Its bind branch has to place every one
    // at the matching index from 1 to 38, so changes to this list need the most care.
    14 -> "INSERT OR REPLACE INTO `goods_info` (`id`,`category_id`,`cover`,`name`,`code`,`price`,`taxes`,`vip_price`,`discount_status`,`discount_rate`,`unit_id`,`stall_id`,`status`,`has_specification`,`has_ingredient`,`ingredient_limit`,`has_practice`,`required_practice`,`practice_multiple`,`weight_dishes`,`exclusive`,`remark`,`make_time`,`ingredient_max_count`,`date_range`,`week_range`,`time_range`,`temp_price_change`,`used_discount`,`min_count`,`increment_count`,`description`,`stock_strategy`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // Five columns. Only id is always written.
    15 -> "INSERT OR REPLACE INTO `goods_ingredient_category` (`id`,`name`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?)"
    // Eighteen columns. category_id is always written as a number, and the two price columns are
    // stored as text.
    16 -> "INSERT OR REPLACE INTO `goods_ingredient` (`id`,`name`,`category_id`,`category_name`,`price`,`cost_price`,`remark`,`stall_id`,`temp_price_change`,`manual_discount`,`status`,`image`,`dept_id`,`stock_strategy`,`create_by`,`create_time`,`update_by`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // Fifteen columns and no id column. dept_id, target_id, spec_id, is_spec, warning_enabled and
    // warning_percent are always written.
    17 -> "INSERT OR REPLACE INTO `goods_inventory` (`dept_id`,`target_type`,`target_id`,`spec_id`,`is_spec`,`goods_name`,`spec_name`,`count`,`version`,`deduct_count`,`remain_today`,`inventory_mode`,`daily_limit`,`warning_enabled`,`warning_percent`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // Seven columns. locked_count is stored as text from fromBigDecimal, and owner_id is stored as
    // a nullable string.
    18 -> "INSERT OR REPLACE INTO `goods_inventory_lock` (`dept_id`,`owner_id`,`target_type`,`target_id`,`locked_count`,`create_time`,`update_time`) VALUES (?,?,?,?,?,?,?)"
    // Six columns. Only id is always written.
    19 -> "INSERT OR REPLACE INTO `goods_label` (`id`,`type`,`name`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?)"
    // Twelve columns. price is stored as text, and status as 1, 0 or NULL.
    20 -> "INSERT OR REPLACE INTO `goods_package` (`id`,`cover`,`code`,`name`,`status`,`price`,`category_id`,`description`,`stock_strategy`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
    // Six columns. sort is an Int field widened to a long when bound.
    21 -> "INSERT OR REPLACE INTO `goods_practice_category` (`id`,`name`,`sort`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?)"
    // Twelve columns. category_id is always written; price_type is text and price is text from
    // fromBigDecimal.
    22 -> "INSERT OR REPLACE INTO `goods_practice` (`id`,`name`,`category_id`,`category_name`,`price_type`,`price`,`status`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
    // Five columns. Only id is always written.
    23 -> "INSERT OR REPLACE INTO `goods_specification` (`id`,`name`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?)"
    // The smallest statement, with three columns.
    24 -> "INSERT OR REPLACE INTO `goods_unit` (`id`,`name`,`dept_id`) VALUES (?,?,?)"
    // Fifteen columns. Six money columns (indexes 6 to 11) are stored as text, and emp_id,
    // is_deleted and deleted_at are always written.
    25 -> "INSERT OR REPLACE INTO `handover_record` (`id`,`dept_id`,`emp_id`,`begin_time`,`end_time`,`original_cash_reserve`,`modified_cash_reserve`,`original_cash`,`modified_cash`,`cashier_payment`,`other_payment`,`create_time`,`remote_handover_id`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    // OR IGNORE: if an existing row conflicts, the insert is dropped and the stored row is kept
    // unchanged. Eleven columns, ending with is_deleted and deleted_at.
    26 -> "INSERT OR IGNORE INTO `hold_order` (`id`,`dept_id`,`order_type`,`table_name`,`waiter_name`,`total_amount`,`item_count`,`remark`,`create_time`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
    // Eleven columns. The order here is create_time then create_by, and update_time then
    // update_by. This differs from most tables, and bind follows this order.
    27 -> "INSERT OR REPLACE INTO `mem_recharge_setting` (`id`,`type`,`standards`,`value`,`status`,`remark`,`dept_id`,`create_time`,`create_by`,`update_time`,`update_by`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
    // Thirteen columns. member_id is always written, and handover_id may be NULL.
    28 -> "INSERT OR REPLACE INTO `member_recharge_record` (`id`,`dept_id`,`member_id`,`staff_id`,`staff_name`,`amount`,`pay_type_code`,`pay_type_name`,`payment_method_id`,`pay_channel_id`,`pay_no`,`create_time`,`handover_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
    else -> "INSERT OR REPLACE INTO `order_additional_record` (`id`,`status`,`order_id`,`additional_id`,`additional_name`,`additional_amount`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?,?,?)"
  }

  /**
   * Fills the placeholders of the statement that the base class compiled from createQuery, for one
   * entity. Indexes are 1-based and follow the column list. Each branch first casts to its entity
   * class. A nullable field is then read once into a local, checked, and written with bindNull or
   * the typed bind call. A non-null field goes straight to bindLong. Every placeholder gets a call
   * on every invocation, so none is left out for any entity.
   */
  public override fun bind(statement: SupportSQLiteStatement, entity: Any) {
    // The branch numbers match those in createQuery, and the else branch here must name the same
    // table as the else there.
    when (`value`) {
      // Key-value row. key and value may each be NULL, and updatedAt is bound as it stands.
      0 -> {
        val _entity: CoreKeyValueEntity = entity as CoreKeyValueEntity
        // Each nullable field is copied into a local before the check, so the value that is tested
        // is the same value that gets bound.
        val _tmpKey: String? = _entity.key
        // Only a null reference becomes SQL NULL here. An empty string is still bound with
        // bindString as text.
        if (_tmpKey == null) {
          statement.bindNull(1)
        } else {
          statement.bindString(1, _tmpKey)
        }
        val _tmpValue: String? = _entity.value
        if (_tmpValue == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpValue)
        }
        // This adapter sets no timestamp itself; the stored updated_at is whatever the caller put
        // in the entity.
        statement.bindLong(3, _entity.updatedAt)
      }
      // Ad material row. Only id is written without a null check; the other seventeen fields each
      // go through a null test.
      1 -> {
        val _entity: AdMaterialEntity = entity as AdMaterialEntity
        // bindLong takes the field directly, so id must be a non-null number on the entity.
        statement.bindLong(1, _entity.id)
        val _tmpPlanId: Long? = _entity.planId
        if (_tmpPlanId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpPlanId)
        }
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpName)
        }
        val _tmpType: String? = _entity.type
        if (_tmpType == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpType)
        }
        val _tmpUrl: String? = _entity.url
        if (_tmpUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpUrl)
        }
        val _tmpThumbnailUrl: String? = _entity.thumbnailUrl
        if (_tmpThumbnailUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpThumbnailUrl)
        }
        // SQLite bindings take a long, so Int fields are widened with toLong. A duration of 15 is
        // bound as 15L, and a null duration is bound as NULL.
        val _tmpDuration: Int? = _entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDuration.toLong())
        }
        val _tmpLinkType: String? = _entity.linkType
        if (_tmpLinkType == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpLinkType)
        }
        val _tmpLinkUrl: String? = _entity.linkUrl
        if (_tmpLinkUrl == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpLinkUrl)
        }
        val _tmpLinkParam: String? = _entity.linkParam
        if (_tmpLinkParam == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmpLinkParam)
        }
        val _tmpSortOrder: Int? = _entity.sortOrder
        if (_tmpSortOrder == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSortOrder.toLong())
        }
        // Boolean? fields become Int? first, so that three states survive the trip into the
        // database.
        val _tmpStatus: Boolean? = _entity.status
        // true maps to 1 and false to 0, while null stays null and reaches bindNull. A false
        // status therefore stores 0, not NULL, so "false" and "not set" remain distinguishable in
        // the column.
        val _tmp: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmp.toLong())
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpDeptId)
        }
        val _tmpPositionCode: String? = _entity.positionCode
        if (_tmpPositionCode == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, _tmpPositionCode)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(16)
        } else {
          statement.bindString(16, _tmpCreateTime)
        }
        val _tmpUpdateBy: String? = _entity.updateBy
        if (_tmpUpdateBy == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmpUpdateBy)
        }
        val _tmpUpdateTime: String? = _entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(18)
        } else {
          statement.bindString(18, _tmpUpdateTime)
        }
      }
      // Ad plan row with nineteen indexes. It has two Boolean? fields, status at 12 and publish at
      // 14, each converted through its own temporary.
      2 -> {
        val _entity: AdPlanEntity = entity as AdPlanEntity
        statement.bindLong(1, _entity.id)
        val _tmpPositionCode: String? = _entity.positionCode
        if (_tmpPositionCode == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpPositionCode)
        }
        val _tmpPositionName: String? = _entity.positionName
        if (_tmpPositionName == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpPositionName)
        }
        val _tmpTerminalType: String? = _entity.terminalType
        if (_tmpTerminalType == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpTerminalType)
        }
        val _tmpTargetSrc: String? = _entity.targetSrc
        if (_tmpTargetSrc == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpTargetSrc)
        }
        val _tmpPlanName: String? = _entity.planName
        if (_tmpPlanName == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpPlanName)
        }
        val _tmpPlanCode: String? = _entity.planCode
        if (_tmpPlanCode == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpPlanCode)
        }
        val _tmpCoverUrl: String? = _entity.coverUrl
        if (_tmpCoverUrl == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpCoverUrl)
        }
        val _tmpPlayType: String? = _entity.playType
        if (_tmpPlayType == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpPlayType)
        }
        val _tmpPlayStartTime: String? = _entity.playStartTime
        if (_tmpPlayStartTime == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmpPlayStartTime)
        }
        val _tmpPlayEndTime: String? = _entity.playEndTime
        if (_tmpPlayEndTime == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmpPlayEndTime)
        }
        // status follows the same 1, 0 or NULL rule as in ad_material, at index 12.
        val _tmpStatus: Boolean? = _entity.status
        val _tmp: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmp.toLong())
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpDeptId)
        }
        // publish uses the second temporary, _tmp_1. The suffix counts conversions, not indexes,
        // so the index argument is what decides the column.
        val _tmpPublish: Boolean? = _entity.publish
        val _tmp_1: Int? = _tmpPublish?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmp_1.toLong())
        }
        // materialCount is already a Long?, so it is bound without widening.
        val _tmpMaterialCount: Long? = _entity.materialCount
        if (_tmpMaterialCount == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpMaterialCount)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(16)
        } else {
          statement.bindString(16, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmpCreateTime)
        }
        val _tmpUpdateBy: String? = _entity.updateBy
        if (_tmpUpdateBy == null) {
          statement.bindNull(18)
        } else {
          statement.bindString(18, _tmpUpdateBy)
        }
        val _tmpUpdateTime: String? = _entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(19)
        } else {
          statement.bindString(19, _tmpUpdateTime)
        }
      }
      // Ingredient link row. Four ids are bound without a check, so none of them can be null on
      // this entity; only maxCount may be NULL.
      3 -> {
        val _entity: AssGoodsIngredientEntity = entity as AssGoodsIngredientEntity
        // The four non-null longs fill indexes 1 to 4 in the same order as id, dept_id, goods_id
        // and ingredient_id in the query.
        statement.bindLong(1, _entity.id)
        statement.bindLong(2, _entity.deptId)
        statement.bindLong(3, _entity.goodsId)
        statement.bindLong(4, _entity.ingredientId)
        // maxCount is an Int? that is widened. A value of 3 becomes 3L, and null is stored as
        // NULL.
        val _tmpMaxCount: Int? = _entity.maxCount
        if (_tmpMaxCount == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpMaxCount.toLong())
        }
      }
      // Label link row. With no id column, the first placeholder is deptId.
      4 -> {
        val _entity: AssGoodsLabelEntity = entity as AssGoodsLabelEntity
        // deptId, goodsId and labelId are always bound; only labelName at index 4 may be NULL.
        statement.bindLong(1, _entity.deptId)
        statement.bindLong(2, _entity.goodsId)
        statement.bindLong(3, _entity.labelId)
        val _tmpLabelName: String? = _entity.labelName
        if (_tmpLabelName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpLabelName)
        }
      }
      // Practice link row. The four ids at 1 to 4 are always written, and the creator fields at 5
      // and 6 may be NULL.
      5 -> {
        val _entity: AssGoodsPracticeEntity = entity as AssGoodsPracticeEntity
        statement.bindLong(1, _entity.id)
        statement.bindLong(2, _entity.deptId)
        statement.bindLong(3, _entity.goodsId)
        statement.bindLong(4, _entity.practiceId)
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpCreateTime)
        }
      }
      // Specification link row with fourteen indexes. It mixes non-null ids, text money values,
      // Boolean flags and strings.
      6 -> {
        val _entity: AssGoodsSpecificationEntity = entity as AssGoodsSpecificationEntity
        // id, deptId and goodsId take indexes 1 to 3 directly. The nullable cover at 4 is followed
        // by the non-null specificationId at 5.
        statement.bindLong(1, _entity.id)
        statement.bindLong(2, _entity.deptId)
        statement.bindLong(3, _entity.goodsId)
        val _tmpCover: String? = _entity.cover
        if (_tmpCover == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpCover)
        }
        // specificationId sits between nullable fields. Moving it changes which placeholder it
        // fills, so its index must follow the column list.
        statement.bindLong(5, _entity.specificationId)
        // Money values are read as BigDecimal and handed to TypeUtils$1.fromBigDecimal.
        val _tmpPrice: java.math.BigDecimal? = _entity.price
        // Whatever string fromBigDecimal returns is stored with bindString, so the column receives
        // text, not a numeric binding. A null return writes NULL.
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpPrice)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp)
        }
        val _tmpVipPrice: java.math.BigDecimal? = _entity.vipPrice
        val _tmp_1: String? = `TypeUtils$1`.fromBigDecimal(_tmpVipPrice)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmp_1)
        }
        // discountStatus takes the third temporary, _tmp_2, and is stored as 1, 0 or NULL at index
        // 8.
        val _tmpDiscountStatus: Boolean? = _entity.discountStatus
        val _tmp_2: Int? = _tmpDiscountStatus?.let { if (it) 1 else 0 }
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_2.toLong())
        }
        // discountRate is an Int? widened with toLong. A value of 85 is bound as 85L, and null is
        // bound as NULL.
        val _tmpDiscountRate: Int? = _entity.discountRate
        if (_tmpDiscountRate == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDiscountRate.toLong())
        }
        // costPrice goes through fromBigDecimal like price and vipPrice, and is written as text at
        // index 10.
        val _tmpCostPrice: java.math.BigDecimal? = _entity.costPrice
        val _tmp_3: String? = `TypeUtils$1`.fromBigDecimal(_tmpCostPrice)
        if (_tmp_3 == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmp_3)
        }
        val _tmpStatus: Boolean? = _entity.status
        val _tmp_4: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp_4 == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmp_4.toLong())
        }
        val _tmpStockStrategy: String? = _entity.stockStrategy
        if (_tmpStockStrategy == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpStockStrategy)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, _tmpCreateTime)
        }
      }
      // Package content row. Here both packageId and goodsId are nullable, so either can be stored
      // as NULL.
      7 -> {
        val _entity: AssPackageGoodsEntity = entity as AssPackageGoodsEntity
        statement.bindLong(1, _entity.id)
        statement.bindLong(2, _entity.deptId)
        // packageId is a Long?, so it is bound as a long when present, with no widening.
        val _tmpPackageId: Long? = _entity.packageId
        if (_tmpPackageId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpPackageId)
        }
        val _tmpGoodsId: Long? = _entity.goodsId
        if (_tmpGoodsId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpGoodsId)
        }
        val _tmpQuantity: Int? = _entity.quantity
        if (_tmpQuantity == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpQuantity.toLong())
        }
        // The package line's price is stored as text from fromBigDecimal at index 6.
        val _tmpPrice: java.math.BigDecimal? = _entity.price
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpPrice)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp)
        }
        val _tmpGoodsName: String? = _entity.goodsName
        if (_tmpGoodsName == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpGoodsName)
        }
        val _tmpStallId: Long? = _entity.stallId
        if (_tmpStallId == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpStallId)
        }
      }
      // Desk area row. Only id is written without a check.
      8 -> {
        val _entity: DeskAreaEntity = entity as DeskAreaEntity
        // id fills index 1. name, remark and deptId follow at 2 to 4, in that order.
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpRemark: String? = _entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpRemark)
        }
        // deptId is nullable here and is written as NULL when absent.
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDeptId)
        }
      }
      // Desk row with nine indexes. It contains one Boolean? (status) and one text state
      // (useStatus).
      9 -> {
        val _entity: DeskInfoEntity = entity as DeskInfoEntity
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        // sort is an Int? widened for binding. A sort of 2 is stored as 2L.
        val _tmpSort: Int? = _entity.sort
        if (_tmpSort == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpSort.toLong())
        }
        // status is stored as 1, 0 or NULL at index 4, and the text useStatus follows at 5.
        val _tmpStatus: Boolean? = _entity.status
        val _tmp: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp.toLong())
        }
        val _tmpUseStatus: String? = _entity.useStatus
        if (_tmpUseStatus == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpUseStatus)
        }
        val _tmpAreaId: Long? = _entity.areaId
        if (_tmpAreaId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpAreaId)
        }
        val _tmpModelId: Long? = _entity.modelId
        if (_tmpModelId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpModelId)
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDeptId)
        }
        val _tmpRemark: String? = _entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpRemark)
        }
      }
      // Desk model row. standard is the only Int field and is widened before binding.
      10 -> {
        val _entity: DeskModelEntity = entity as DeskModelEntity
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        // A standard of 4 is bound as 4L; null leaves the column NULL.
        val _tmpStandard: Int? = _entity.standard
        if (_tmpStandard == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpStandard.toLong())
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDeptId)
        }
        val _tmpRemark: String? = _entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpRemark)
        }
      }
      // Desk record row. It is the first branch where even id is nullable, so every one of the
      // first eighteen indexes goes through a null check.
      11 -> {
        val _entity: DeskRecordEntity = entity as DeskRecordEntity
        // A null id is bound as SQL NULL rather than skipped, so the statement always supplies a
        // value for column 1.
        val _tmpId: Long? = _entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        val _tmpDeskId: Long? = _entity.deskId
        if (_tmpDeskId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpDeskId)
        }
        val _tmpDinerNumber: Int? = _entity.dinerNumber
        if (_tmpDinerNumber == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpDinerNumber.toLong())
        }
        val _tmpOrderId: Long? = _entity.orderId
        if (_tmpOrderId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpOrderId)
        }
        val _tmpMemberId: Long? = _entity.memberId
        if (_tmpMemberId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpMemberId)
        }
        val _tmpMemberText: String? = _entity.memberText
        if (_tmpMemberText == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpMemberText)
        }
        val _tmpServiceStaffText: String? = _entity.serviceStaffText
        if (_tmpServiceStaffText == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpServiceStaffText)
        }
        val _tmpOpenDeskRemarkText: String? = _entity.openDeskRemarkText
        if (_tmpOpenDeskRemarkText == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpOpenDeskRemarkText)
        }
        val _tmpCloseTime: String? = _entity.closeTime
        if (_tmpCloseTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpCloseTime)
        }
        // status uses the same 1, 0 or NULL mapping at index 10.
        val _tmpStatus: Boolean? = _entity.status
        val _tmp: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmp.toLong())
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDeptId)
        }
        val _tmpOrderFlowStatus: String? = _entity.orderFlowStatus
        if (_tmpOrderFlowStatus == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpOrderFlowStatus)
        }
        val _tmpDeskFlowStatus: String? = _entity.deskFlowStatus
        if (_tmpDeskFlowStatus == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, _tmpDeskFlowStatus)
        }
        val _tmpOrderType: String? = _entity.orderType
        if (_tmpOrderType == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, _tmpOrderType)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(16)
        } else {
          statement.bindString(16, _tmpCreateTime)
        }
        val _tmpUpdateBy: String? = _entity.updateBy
        if (_tmpUpdateBy == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmpUpdateBy)
        }
        val _tmpUpdateTime: String? = _entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(18)
        } else {
          statement.bindString(18, _tmpUpdateTime)
        }
        // isDeleted is a plain Boolean, so it is written inline as 1L or 0L and can never be NULL,
        // unlike the Boolean? fields above.
        statement.bindLong(19, if (_entity.isDeleted) 1L else 0L)
        // deletedAt is bound as a non-null long, so the entity must always carry a number here.
        statement.bindLong(20, _entity.deletedAt)
      }
      // Employee row with twenty-two indexes. Only userId and shopId are bound without a null
      // check.
      12 -> {
        val _entity: EmployeeUserEntity = entity as EmployeeUserEntity
        // userId and shopId fill indexes 1 and 2 directly, matching user_id and shop_id in the
        // query.
        statement.bindLong(1, _entity.userId)
        statement.bindLong(2, _entity.shopId)
        val _tmpUsername: String? = _entity.username
        if (_tmpUsername == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpUsername)
        }
        val _tmpLockFlag: String? = _entity.lockFlag
        if (_tmpLockFlag == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpLockFlag)
        }
        val _tmpPasswordExpireFlag: String? = _entity.passwordExpireFlag
        if (_tmpPasswordExpireFlag == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpPasswordExpireFlag)
        }
        val _tmpPhone: String? = _entity.phone
        if (_tmpPhone == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpPhone)
        }
        val _tmpAvatar: String? = _entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpAvatar)
        }
        val _tmpNickname: String? = _entity.nickname
        if (_tmpNickname == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpNickname)
        }
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpName)
        }
        val _tmpShortPassword: String? = _entity.shortPassword
        if (_tmpShortPassword == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmpShortPassword)
        }
        val _tmpEmail: String? = _entity.email
        if (_tmpEmail == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmpEmail)
        }
        // roleId is a Long? bound at 12. Role fields continue from 12 to 18, then dept_id and the
        // last three strings follow.
        val _tmpRoleId: Long? = _entity.roleId
        if (_tmpRoleId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpRoleId)
        }
        val _tmpRoleName: String? = _entity.roleName
        if (_tmpRoleName == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, _tmpRoleName)
        }
        val _tmpRoleCode: String? = _entity.roleCode
        if (_tmpRoleCode == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, _tmpRoleCode)
        }
        val _tmpRoleDesc: String? = _entity.roleDesc
        if (_tmpRoleDesc == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, _tmpRoleDesc)
        }
        // dsType is the only Int field in this row. It is widened with toLong, so a value of 1 is
        // stored as 1L.
        val _tmpDsType: Int? = _entity.dsType
        if (_tmpDsType == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpDsType.toLong())
        }
        val _tmpDsScope: String? = _entity.dsScope
        if (_tmpDsScope == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmpDsScope)
        }
        val _tmpRoleType: String? = _entity.roleType
        if (_tmpRoleType == null) {
          statement.bindNull(18)
        } else {
          statement.bindString(18, _tmpRoleType)
        }
        // deptId at 19 may be NULL for an employee.
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpDeptId)
        }
        val _tmpSupportTerminalCodes: String? = _entity.supportTerminalCodes
        if (_tmpSupportTerminalCodes == null) {
          statement.bindNull(20)
        } else {
          statement.bindString(20, _tmpSupportTerminalCodes)
        }
        val _tmpRoleCreateBy: String? = _entity.roleCreateBy
        if (_tmpRoleCreateBy == null) {
          statement.bindNull(21)
        } else {
          statement.bindString(21, _tmpRoleCreateBy)
        }
        val _tmpRoleCreateTime: String? = _entity.roleCreateTime
        if (_tmpRoleCreateTime == null) {
          statement.bindNull(22)
        } else {
          statement.bindString(22, _tmpRoleCreateTime)
        }
      }
      // Goods category row. pid, name, status, sort, level and deptId may all be NULL.
      13 -> {
        val _entity: GoodsCategoryEntity = entity as GoodsCategoryEntity
        statement.bindLong(1, _entity.id)
        // pid is a Long? bound at index 2. A null pid is stored as NULL, not as 0.
        val _tmpPid: Long? = _entity.pid
        if (_tmpPid == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpPid)
        }
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpName)
        }
        // status is stored as 1, 0 or NULL at index 4.
        val _tmpStatus: Boolean? = _entity.status
        val _tmp: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp.toLong())
        }
        val _tmpSort: Int? = _entity.sort
        if (_tmpSort == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpSort.toLong())
        }
        // level and sort are Int? fields, each widened before binding. A level of 2 becomes 2L.
        val _tmpLevel: Int? = _entity.level
        if (_tmpLevel == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpLevel.toLong())
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDeptId)
        }
      }
      // Goods row, filling all thirty-eight indexes. Only id is bound without a null check, and
      // the temporaries _tmp to _tmp_14 are numbered by conversion, not by index.
      14 -> {
        val _entity: GoodsInfoEntity = entity as GoodsInfoEntity
        // id is the one non-null field and takes index 1.
        statement.bindLong(1, _entity.id)
        val _tmpCategoryId: Long? = _entity.categoryId
        if (_tmpCategoryId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpCategoryId)
        }
        val _tmpCover: String? = _entity.cover
        if (_tmpCover == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpCover)
        }
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpName)
        }
        val _tmpCode: String? = _entity.code
        if (_tmpCode == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpCode)
        }
        // Three money fields, price, taxes and vipPrice, fill indexes 6, 7 and 8 as text from
        // fromBigDecimal.
        val _tmpPrice: java.math.BigDecimal? = _entity.price
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpPrice)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp)
        }
        // taxes is converted in the same way as price; a null result is written as NULL at index
        // 7.
        val _tmpTaxes: java.math.BigDecimal? = _entity.taxes
        val _tmp_1: String? = `TypeUtils$1`.fromBigDecimal(_tmpTaxes)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmp_1)
        }
        val _tmpVipPrice: java.math.BigDecimal? = _entity.vipPrice
        val _tmp_2: String? = `TypeUtils$1`.fromBigDecimal(_tmpVipPrice)
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmp_2)
        }
        // discountStatus at 9 is the first of eleven Boolean? fields in this row, each mapped to
        // 1, 0 or NULL.
        val _tmpDiscountStatus: Boolean? = _entity.discountStatus
        val _tmp_3: Int? = _tmpDiscountStatus?.let { if (it) 1 else 0 }
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_3.toLong())
        }
        val _tmpDiscountRate: Int? = _entity.discountRate
        if (_tmpDiscountRate == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDiscountRate.toLong())
        }
        val _tmpUnitId: Long? = _entity.unitId
        if (_tmpUnitId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpUnitId)
        }
        val _tmpStallId: Long? = _entity.stallId
        if (_tmpStallId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpStallId)
        }
        // Indexes 13 to 21 are nine consecutive Boolean? flags, from status to exclusive. Each
        // uses its own temporary, so reordering them means checking the index argument rather than
        // the temporary's name.
        val _tmpStatus: Boolean? = _entity.status
        val _tmp_4: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp_4 == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp_4.toLong())
        }
        val _tmpHasSpecification: Boolean? = _entity.hasSpecification
        val _tmp_5: Int? = _tmpHasSpecification?.let { if (it) 1 else 0 }
        if (_tmp_5 == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmp_5.toLong())
        }
        val _tmpHasIngredient: Boolean? = _entity.hasIngredient
        val _tmp_6: Int? = _tmpHasIngredient?.let { if (it) 1 else 0 }
        if (_tmp_6 == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmp_6.toLong())
        }
        val _tmpIngredientLimit: Boolean? = _entity.ingredientLimit
        val _tmp_7: Int? = _tmpIngredientLimit?.let { if (it) 1 else 0 }
        if (_tmp_7 == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmp_7.toLong())
        }
        val _tmpHasPractice: Boolean? = _entity.hasPractice
        val _tmp_8: Int? = _tmpHasPractice?.let { if (it) 1 else 0 }
        if (_tmp_8 == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmp_8.toLong())
        }
        val _tmpRequiredPractice: Boolean? = _entity.requiredPractice
        val _tmp_9: Int? = _tmpRequiredPractice?.let { if (it) 1 else 0 }
        if (_tmp_9 == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmp_9.toLong())
        }
        val _tmpPracticeMultiple: Boolean? = _entity.practiceMultiple
        val _tmp_10: Int? = _tmpPracticeMultiple?.let { if (it) 1 else 0 }
        if (_tmp_10 == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmp_10.toLong())
        }
        val _tmpWeightDishes: Boolean? = _entity.weightDishes
        val _tmp_11: Int? = _tmpWeightDishes?.let { if (it) 1 else 0 }
        if (_tmp_11 == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmp_11.toLong())
        }
        val _tmpExclusive: Boolean? = _entity.exclusive
        val _tmp_12: Int? = _tmpExclusive?.let { if (it) 1 else 0 }
        if (_tmp_12 == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmp_12.toLong())
        }
        val _tmpRemark: String? = _entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(22)
        } else {
          statement.bindString(22, _tmpRemark)
        }
        // makeTime and ingredientMaxCount are Int? fields widened with toLong. A makeTime of 10 is
        // bound as 10L.
        val _tmpMakeTime: Int? = _entity.makeTime
        if (_tmpMakeTime == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpMakeTime.toLong())
        }
        val _tmpIngredientMaxCount: Int? = _entity.ingredientMaxCount
        if (_tmpIngredientMaxCount == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpIngredientMaxCount.toLong())
        }
        // dateRange, weekRange and timeRange are stored as strings at 25 to 27 exactly as the
        // entity holds them.
        val _tmpDateRange: String? = _entity.dateRange
        if (_tmpDateRange == null) {
          statement.bindNull(25)
        } else {
          statement.bindString(25, _tmpDateRange)
        }
        val _tmpWeekRange: String? = _entity.weekRange
        if (_tmpWeekRange == null) {
          statement.bindNull(26)
        } else {
          statement.bindString(26, _tmpWeekRange)
        }
        val _tmpTimeRange: String? = _entity.timeRange
        if (_tmpTimeRange == null) {
          statement.bindNull(27)
        } else {
          statement.bindString(27, _tmpTimeRange)
        }
        // tempPriceChange at 28 and usedDiscount at 29 are the last two Boolean? flags.
        val _tmpTempPriceChange: Boolean? = _entity.tempPriceChange
        val _tmp_13: Int? = _tmpTempPriceChange?.let { if (it) 1 else 0 }
        if (_tmp_13 == null) {
          statement.bindNull(28)
        } else {
          statement.bindLong(28, _tmp_13.toLong())
        }
        val _tmpUsedDiscount: Boolean? = _entity.usedDiscount
        val _tmp_14: Int? = _tmpUsedDiscount?.let { if (it) 1 else 0 }
        if (_tmp_14 == null) {
          statement.bindNull(29)
        } else {
          statement.bindLong(29, _tmp_14.toLong())
        }
        // minCount and incrementCount are Int? fields widened for indexes 30 and 31.
        val _tmpMinCount: Int? = _entity.minCount
        if (_tmpMinCount == null) {
          statement.bindNull(30)
        } else {
          statement.bindLong(30, _tmpMinCount.toLong())
        }
        val _tmpIncrementCount: Int? = _entity.incrementCount
        if (_tmpIncrementCount == null) {
          statement.bindNull(31)
        } else {
          statement.bindLong(31, _tmpIncrementCount.toLong())
        }
        val _tmpDescription: String? = _entity.description
        if (_tmpDescription == null) {
          statement.bindNull(32)
        } else {
          statement.bindString(32, _tmpDescription)
        }
        val _tmpStockStrategy: String? = _entity.stockStrategy
        if (_tmpStockStrategy == null) {
          statement.bindNull(33)
        } else {
          statement.bindString(33, _tmpStockStrategy)
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(34)
        } else {
          statement.bindLong(34, _tmpDeptId)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(35)
        } else {
          statement.bindString(35, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(36)
        } else {
          statement.bindString(36, _tmpCreateTime)
        }
        val _tmpUpdateBy: String? = _entity.updateBy
        if (_tmpUpdateBy == null) {
          statement.bindNull(37)
        } else {
          statement.bindString(37, _tmpUpdateBy)
        }
        val _tmpUpdateTime: String? = _entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(38)
        } else {
          statement.bindString(38, _tmpUpdateTime)
        }
      }
      // Ingredient category row. Only id is always written.
      15 -> {
        val _entity: GoodsIngredientCategoryEntity = entity as GoodsIngredientCategoryEntity
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        // deptId at index 3 may be NULL.
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpDeptId)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpCreateTime)
        }
      }
      // Ingredient row with eighteen indexes. id and categoryId are always written; every other
      // column may be NULL.
      16 -> {
        val _entity: GoodsIngredientEntity = entity as GoodsIngredientEntity
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        // categoryId is bound without a check, so it must be non-null here, while categoryName at
        // 4 may be NULL.
        statement.bindLong(3, _entity.categoryId)
        val _tmpCategoryName: String? = _entity.categoryName
        if (_tmpCategoryName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpCategoryName)
        }
        // price and costPrice are converted by fromBigDecimal and stored as text at indexes 5 and
        // 6.
        val _tmpPrice: java.math.BigDecimal? = _entity.price
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpPrice)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmp)
        }
        val _tmpCostPrice: java.math.BigDecimal? = _entity.costPrice
        val _tmp_1: String? = `TypeUtils$1`.fromBigDecimal(_tmpCostPrice)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp_1)
        }
        val _tmpRemark: String? = _entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpRemark)
        }
        val _tmpStallId: Long? = _entity.stallId
        if (_tmpStallId == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpStallId)
        }
        // tempPriceChange, manualDiscount and status take indexes 9 to 11, each as 1, 0 or NULL.
        val _tmpTempPriceChange: Boolean? = _entity.tempPriceChange
        val _tmp_2: Int? = _tmpTempPriceChange?.let { if (it) 1 else 0 }
        if (_tmp_2 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_2.toLong())
        }
        val _tmpManualDiscount: Boolean? = _entity.manualDiscount
        val _tmp_3: Int? = _tmpManualDiscount?.let { if (it) 1 else 0 }
        if (_tmp_3 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmp_3.toLong())
        }
        val _tmpStatus: Boolean? = _entity.status
        val _tmp_4: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp_4 == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmp_4.toLong())
        }
        val _tmpImage: String? = _entity.image
        if (_tmpImage == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpImage)
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpDeptId)
        }
        val _tmpStockStrategy: String? = _entity.stockStrategy
        if (_tmpStockStrategy == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, _tmpStockStrategy)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(16)
        } else {
          statement.bindString(16, _tmpCreateTime)
        }
        val _tmpUpdateBy: String? = _entity.updateBy
        if (_tmpUpdateBy == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmpUpdateBy)
        }
        val _tmpUpdateTime: String? = _entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(18)
        } else {
          statement.bindString(18, _tmpUpdateTime)
        }
      }
      // Inventory row with fifteen indexes and no id. Six fields are bound without a null check,
      // and four amounts go through fromBigDecimal.
      17 -> {
        val _entity: GoodsInventoryEntity = entity as GoodsInventoryEntity
        // deptId is the first placeholder because this column list starts with dept_id.
        statement.bindLong(1, _entity.deptId)
        val _tmpTargetType: String? = _entity.targetType
        if (_tmpTargetType == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpTargetType)
        }
        // targetId and specId are bound directly at 3 and 4, so both must be non-null.
        statement.bindLong(3, _entity.targetId)
        statement.bindLong(4, _entity.specId)
        // isSpec is a plain Boolean written inline. A spec-level row stores 1 and any other stores
        // 0, never NULL.
        statement.bindLong(5, if (_entity.isSpec) 1L else 0L)
        val _tmpGoodsName: String? = _entity.goodsName
        if (_tmpGoodsName == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpGoodsName)
        }
        val _tmpSpecName: String? = _entity.specName
        if (_tmpSpecName == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpSpecName)
        }
        // count is stored as text at index 8. deductCount, remainToday and dailyLimit later follow
        // the same path.
        val _tmpCount: java.math.BigDecimal? = _entity.count
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpCount)
        if (_tmp == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmp)
        }
        // version is an Int? widened with toLong. A version of 7 is bound as 7L, and null as NULL.
        val _tmpVersion: Int? = _entity.version
        if (_tmpVersion == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpVersion.toLong())
        }
        val _tmpDeductCount: java.math.BigDecimal? = _entity.deductCount
        val _tmp_1: String? = `TypeUtils$1`.fromBigDecimal(_tmpDeductCount)
        if (_tmp_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmp_1)
        }
        val _tmpRemainToday: java.math.BigDecimal? = _entity.remainToday
        val _tmp_2: String? = `TypeUtils$1`.fromBigDecimal(_tmpRemainToday)
        if (_tmp_2 == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmp_2)
        }
        val _tmpInventoryMode: String? = _entity.inventoryMode
        if (_tmpInventoryMode == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpInventoryMode)
        }
        // dailyLimit is the last amount, at 13. A null result from fromBigDecimal leaves it NULL.
        val _tmpDailyLimit: java.math.BigDecimal? = _entity.dailyLimit
        val _tmp_3: String? = `TypeUtils$1`.fromBigDecimal(_tmpDailyLimit)
        if (_tmp_3 == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, _tmp_3)
        }
        // warningEnabled is a plain Boolean, written as 1L or 0L with no NULL case.
        statement.bindLong(14, if (_entity.warningEnabled) 1L else 0L)
        // warningPercent is converted with toLong and always bound. A value of 20 is stored as
        // 20L.
        statement.bindLong(15, _entity.warningPercent.toLong())
      }
      // Inventory lock row. deptId and targetId are always written; ownerId, targetType and the
      // times may be NULL.
      18 -> {
        val _entity: GoodsInventoryLockEntity = entity as GoodsInventoryLockEntity
        statement.bindLong(1, _entity.deptId)
        // ownerId is bound as text at index 2, not as a number.
        val _tmpOwnerId: String? = _entity.ownerId
        if (_tmpOwnerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpOwnerId)
        }
        val _tmpTargetType: String? = _entity.targetType
        if (_tmpTargetType == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpTargetType)
        }
        // targetId is non-null and takes index 4, between the nullable targetType and lockedCount.
        statement.bindLong(4, _entity.targetId)
        // lockedCount is stored as text from fromBigDecimal at index 5.
        val _tmpLockedCount: java.math.BigDecimal? = _entity.lockedCount
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpLockedCount)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmp)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpCreateTime)
        }
        val _tmpUpdateTime: String? = _entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpUpdateTime)
        }
      }
      // Goods label row. Only id is always written.
      19 -> {
        val _entity: GoodsLabelEntity = entity as GoodsLabelEntity
        statement.bindLong(1, _entity.id)
        val _tmpType: String? = _entity.type
        if (_tmpType == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpType)
        }
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpName)
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDeptId)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpCreateTime)
        }
      }
      // Goods package row with twelve indexes. status is stored as 1, 0 or NULL and price as text.
      20 -> {
        val _entity: GoodsPackageEntity = entity as GoodsPackageEntity
        statement.bindLong(1, _entity.id)
        val _tmpCover: String? = _entity.cover
        if (_tmpCover == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpCover)
        }
        val _tmpCode: String? = _entity.code
        if (_tmpCode == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpCode)
        }
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpName)
        }
        val _tmpStatus: Boolean? = _entity.status
        val _tmp: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp.toLong())
        }
        // price uses _tmp_1 because status already took _tmp; the text is bound at index 6.
        val _tmpPrice: java.math.BigDecimal? = _entity.price
        val _tmp_1: String? = `TypeUtils$1`.fromBigDecimal(_tmpPrice)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp_1)
        }
        val _tmpCategoryId: Long? = _entity.categoryId
        if (_tmpCategoryId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpCategoryId)
        }
        val _tmpDescription: String? = _entity.description
        if (_tmpDescription == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpDescription)
        }
        val _tmpStockStrategy: String? = _entity.stockStrategy
        if (_tmpStockStrategy == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpStockStrategy)
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeptId)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpCreateTime)
        }
      }
      // Practice category row. sort is the only Int field and is widened before binding.
      21 -> {
        val _entity: GoodsPracticeCategoryEntity = entity as GoodsPracticeCategoryEntity
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        // A sort of 1 becomes 1L; null is stored as NULL.
        val _tmpSort: Int? = _entity.sort
        if (_tmpSort == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpSort.toLong())
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDeptId)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpCreateTime)
        }
      }
      // Practice row with twelve indexes. categoryId is always written.
      22 -> {
        val _entity: GoodsPracticeEntity = entity as GoodsPracticeEntity
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        // categoryId is bound without a check at index 3, while categoryName at 4 may be NULL.
        statement.bindLong(3, _entity.categoryId)
        val _tmpCategoryName: String? = _entity.categoryName
        if (_tmpCategoryName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpCategoryName)
        }
        // priceType is stored as text at 5, and price as text from fromBigDecimal at 6.
        val _tmpPriceType: String? = _entity.priceType
        if (_tmpPriceType == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpPriceType)
        }
        val _tmpPrice: java.math.BigDecimal? = _entity.price
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpPrice)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp)
        }
        val _tmpStatus: Boolean? = _entity.status
        val _tmp_1: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp_1.toLong())
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDeptId)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmpCreateTime)
        }
        val _tmpUpdateBy: String? = _entity.updateBy
        if (_tmpUpdateBy == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmpUpdateBy)
        }
        val _tmpUpdateTime: String? = _entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpUpdateTime)
        }
      }
      // Specification row. Only id is always written.
      23 -> {
        val _entity: GoodsSpecificationEntity = entity as GoodsSpecificationEntity
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpDeptId)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpCreateTime)
        }
      }
      // Unit row. It binds just three indexes: id, name and deptId.
      24 -> {
        val _entity: GoodsUnitEntity = entity as GoodsUnitEntity
        statement.bindLong(1, _entity.id)
        val _tmpName: String? = _entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpDeptId)
        }
      }
      // Handover row with fifteen indexes. id, empId, isDeleted and deletedAt are always written.
      25 -> {
        val _entity: HandoverRecordEntity = entity as HandoverRecordEntity
        statement.bindLong(1, _entity.id)
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpDeptId)
        }
        // empId is bound directly at index 3, after the nullable deptId.
        statement.bindLong(3, _entity.empId)
        val _tmpBeginTime: String? = _entity.beginTime
        if (_tmpBeginTime == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpBeginTime)
        }
        val _tmpEndTime: String? = _entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpEndTime)
        }
        // Six money fields follow at indexes 6 to 11, each turned into text by fromBigDecimal,
        // with _tmp to _tmp_5 holding the results in column order.
        val _tmpOriginalCashReserve: java.math.BigDecimal? = _entity.originalCashReserve
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpOriginalCashReserve)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp)
        }
        val _tmpModifiedCashReserve: java.math.BigDecimal? = _entity.modifiedCashReserve
        val _tmp_1: String? = `TypeUtils$1`.fromBigDecimal(_tmpModifiedCashReserve)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmp_1)
        }
        val _tmpOriginalCash: java.math.BigDecimal? = _entity.originalCash
        val _tmp_2: String? = `TypeUtils$1`.fromBigDecimal(_tmpOriginalCash)
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmp_2)
        }
        val _tmpModifiedCash: java.math.BigDecimal? = _entity.modifiedCash
        val _tmp_3: String? = `TypeUtils$1`.fromBigDecimal(_tmpModifiedCash)
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmp_3)
        }
        val _tmpCashierPayment: java.math.BigDecimal? = _entity.cashierPayment
        val _tmp_4: String? = `TypeUtils$1`.fromBigDecimal(_tmpCashierPayment)
        if (_tmp_4 == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmp_4)
        }
        val _tmpOtherPayment: java.math.BigDecimal? = _entity.otherPayment
        val _tmp_5: String? = `TypeUtils$1`.fromBigDecimal(_tmpOtherPayment)
        if (_tmp_5 == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmp_5)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpCreateTime)
        }
        // remoteHandoverId is a Long? that is stored as NULL when the entity has none.
        val _tmpRemoteHandoverId: Long? = _entity.remoteHandoverId
        if (_tmpRemoteHandoverId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpRemoteHandoverId)
        }
        // isDeleted and deletedAt close the row with no NULL case, as in desk_record.
        statement.bindLong(14, if (_entity.isDeleted) 1L else 0L)
        statement.bindLong(15, _entity.deletedAt)
      }
      // Held order row, used with OR IGNORE. If a row with the same key is already stored, this
      // insert leaves it untouched.
      26 -> {
        val _entity: HoldOrderEntity = entity as HoldOrderEntity
        statement.bindLong(1, _entity.id)
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpDeptId)
        }
        val _tmpOrderType: String? = _entity.orderType
        if (_tmpOrderType == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpOrderType)
        }
        val _tmpTableName: String? = _entity.tableName
        if (_tmpTableName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpTableName)
        }
        val _tmpWaiterName: String? = _entity.waiterName
        if (_tmpWaiterName == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpWaiterName)
        }
        // totalAmount is stored as text at index 6, and the Int? itemCount is widened at 7.
        val _tmpTotalAmount: java.math.BigDecimal? = _entity.totalAmount
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpTotalAmount)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp)
        }
        val _tmpItemCount: Int? = _entity.itemCount
        if (_tmpItemCount == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpItemCount.toLong())
        }
        val _tmpRemark: String? = _entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpRemark)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpCreateTime)
        }
        // isDeleted is written as 1L or 0L, and deletedAt as a non-null long.
        statement.bindLong(10, if (_entity.isDeleted) 1L else 0L)
        statement.bindLong(11, _entity.deletedAt)
      }
      // Recharge setting row with eleven indexes. Its trailing fields run createTime, createBy,
      // updateTime, updateBy, matching this table's own column order.
      27 -> {
        val _entity: MemRechargeSettingEntity = entity as MemRechargeSettingEntity
        statement.bindLong(1, _entity.id)
        val _tmpType: String? = _entity.type
        if (_tmpType == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpType)
        }
        // standards and value are BigDecimal fields stored as text at indexes 3 and 4.
        val _tmpStandards: java.math.BigDecimal? = _entity.standards
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpStandards)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmp)
        }
        val _tmpValue: java.math.BigDecimal? = _entity.value
        val _tmp_1: String? = `TypeUtils$1`.fromBigDecimal(_tmpValue)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmp_1)
        }
        val _tmpStatus: Boolean? = _entity.status
        val _tmp_2: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp_2 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_2.toLong())
        }
        val _tmpRemark: String? = _entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpRemark)
        }
        // deptId is non-null in this entity and is bound directly at index 7, unlike most tables
        // here where it is optional.
        statement.bindLong(7, _entity.deptId)
        // Time and author fields alternate here, so index 8 is create_time and index 9 is
        // create_by.
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpCreateTime)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpCreateBy)
        }
        val _tmpUpdateTime: String? = _entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmpUpdateTime)
        }
        val _tmpUpdateBy: String? = _entity.updateBy
        if (_tmpUpdateBy == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmpUpdateBy)
        }
      }
      // Recharge record row with thirteen indexes. id and memberId are always written.
      28 -> {
        val _entity: MemberRechargeRecordEntity = entity as MemberRechargeRecordEntity
        statement.bindLong(1, _entity.id)
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpDeptId)
        }
        // memberId is bound without a check at 3, while deptId at 2 and staffId at 4 may be NULL.
        statement.bindLong(3, _entity.memberId)
        val _tmpStaffId: Long? = _entity.staffId
        if (_tmpStaffId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpStaffId)
        }
        val _tmpStaffName: String? = _entity.staffName
        if (_tmpStaffName == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpStaffName)
        }
        // amount is stored as text from fromBigDecimal at index 6.
        val _tmpAmount: java.math.BigDecimal? = _entity.amount
        val _tmp: String? = `TypeUtils$1`.fromBigDecimal(_tmpAmount)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp)
        }
        val _tmpPayTypeCode: String? = _entity.payTypeCode
        if (_tmpPayTypeCode == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpPayTypeCode)
        }
        val _tmpPayTypeName: String? = _entity.payTypeName
        if (_tmpPayTypeName == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpPayTypeName)
        }
        val _tmpPaymentMethodId: Long? = _entity.paymentMethodId
        if (_tmpPaymentMethodId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpPaymentMethodId)
        }
        val _tmpPayChannelId: Long? = _entity.payChannelId
        if (_tmpPayChannelId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpPayChannelId)
        }
        val _tmpPayNo: String? = _entity.payNo
        if (_tmpPayNo == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmpPayNo)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpCreateTime)
        }
        // handoverId at 13 may be NULL when the record is not tied to a handover.
        val _tmpHandoverId: Long? = _entity.handoverId
        if (_tmpHandoverId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpHandoverId)
        }
      }
      else -> {
        // Reached for every value outside 0 to 28, matching the else in createQuery, so any such
        // value must be given an OrderAdditionalRecordEntity.
        val _entity: OrderAdditionalRecordEntity = entity as OrderAdditionalRecordEntity
        // id is nullable here, so a missing id is bound as NULL at index 1.
        val _tmpId: Long? = _entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        // status comes second in this table's column list and is stored as 1, 0 or NULL.
        val _tmpStatus: Boolean? = _entity.status
        val _tmp: Int? = _tmpStatus?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmp.toLong())
        }
        val _tmpOrderId: Long? = _entity.orderId
        if (_tmpOrderId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpOrderId)
        }
        val _tmpAdditionalId: Long? = _entity.additionalId
        if (_tmpAdditionalId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpAdditionalId)
        }
        val _tmpAdditionalName: String? = _entity.additionalName
        if (_tmpAdditionalName == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpAdditionalName)
        }
        // additionalAmount is stored as text from fromBigDecimal at index 6. deptId and the
        // creator fields fill 7 to 9.
        val _tmpAdditionalAmount: java.math.BigDecimal? = _entity.additionalAmount
        val _tmp_1: String? = `TypeUtils$1`.fromBigDecimal(_tmpAdditionalAmount)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmp_1)
        }
        val _tmpDeptId: Long? = _entity.deptId
        if (_tmpDeptId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDeptId)
        }
        val _tmpCreateBy: String? = _entity.createBy
        if (_tmpCreateBy == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpCreateBy)
        }
        val _tmpCreateTime: String? = _entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpCreateTime)
        }
      }
    }
  }
}
