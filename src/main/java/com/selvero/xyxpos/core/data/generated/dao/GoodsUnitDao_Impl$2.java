/*
 * Turns entities from many point-of-sale tables into single-row Room DELETE and UPDATE OR ABORT
 * statements. One adapter class covers every table. The adapterId fixed at construction selects
 * the SQL text in createQuery. In bind, the same id selects the entity type the object is cast to
 * and how its fields fill the placeholders, so the two switches must change together. Room builds
 * the statement from createQuery and calls bind for each entity before executing it. Nullable
 * fields become SQL NULL, booleans become 1 or 0, and BigDecimal amounts become the text returned
 * by TypeUtils$1.fromBigDecimal.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity;
import com.selvero.xyxpos.core.data.goods.GoodsLabelEntity;
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity;
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity;
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity;
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity;
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity;
import com.selvero.xyxpos.core.data.handover.HandoverRecordEntity;
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity;
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity;
import com.selvero.xyxpos.core.data.order.HoldOrderEntity;
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity;
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity;
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity;
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity;
import com.selvero.xyxpos.core.data.order.OrderInfoEntity;

/**
 * Extends Room's EntityDeletionOrUpdateAdapter, but one numeric id picks both the table and
 * whether the statement deletes or updates, instead of one subclass per table. That gives thirty
 * different statements from one class: ids 0 to 28 plus the default.
 */
public final class GoodsUnitDao_Impl$2 extends EntityDeletionOrUpdateAdapter {
    // Selects which entity's delete/update statement this adapter binds.
    public final int adapterId;

    /**
     * Hands the database to the Room base class, which prepares the statement against it, and
     * records the id. The id decides what bind casts its argument to, so passing an entity of a
     * different type than the id expects fails with ClassCastException on the first bind.
     */
    public GoodsUnitDao_Impl$2(Object obj, CoreRoomDatabase_Impl database, int adapterId) {
        super(database);
        this.adapterId = adapterId;
    }

    /**
     * Has the same effect as the other constructor, for callers holding a plain RoomDatabase: it
     * forwards the database to super and records the id.
     */
    public GoodsUnitDao_Impl$2(RoomDatabase roomDatabase, int adapterId) {
        super(roomDatabase);
        this.adapterId = adapterId;
    }

    /**
     * Copies one entity's fields into the statement prepared from createQuery.
     * SupportSQLiteStatement placeholders count from 1 in the order each ? appears in the SQL.
     * Each update branch therefore binds its SET values first and its WHERE key values last. Every
     * branch ends in return, so no case falls through into the next, and each cast relies on Room
     * passing only entities of the type that matches adapterId.
     */
    @Override
    public final void bind(SupportSQLiteStatement statement, Object object) {
        // Dispatches on the same final id that createQuery reads, so the binding layout chosen
        // here always belongs to the SQL text returned for that id.
        switch (this.adapterId) {
            // Delete from goods_unit by primary key. The single placeholder takes the id, read
            // without a null check.
            case 0:
                statement.bindLong(1, ((GoodsUnitEntity) object).getId());
                return;
            // Update of goods_ingredient: 18 SET columns plus WHERE `id` = ? make 19 placeholders.
            // The id fills slot 1 and again slot 19, so the key column is rewritten with the same
            // value it is matched on and the row keeps its id.
            case 1: {
                GoodsIngredientEntity goodsIngredientEntity = (GoodsIngredientEntity) object;
                statement.bindLong(1, goodsIngredientEntity.getId());
                String name = goodsIngredientEntity.getName();
                // A null name writes NULL into the column. The same test-then-bindNull pattern
                // guards every nullable reference field in this method. Fields bound without such
                // a test, like categoryId below, go straight to bindLong.
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
                // categoryId has no null branch, unlike the optional stallId and deptId further
                // down in this case.
                statement.bindLong(3, goodsIngredientEntity.getCategoryId());
                String categoryName = goodsIngredientEntity.getCategoryName();
                if (categoryName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, categoryName);
                }
                // Money is bound as text. fromBigDecimal converts the price, and a null result
                // leaves the column NULL. costPrice follows the same path into slot 6.
                String priceText = TypeUtils$1.fromBigDecimal(goodsIngredientEntity.getPrice());
                if (priceText == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, priceText);
                }
                String costPriceText = TypeUtils$1.fromBigDecimal(goodsIngredientEntity.getCostPrice());
                if (costPriceText == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, costPriceText);
                }
                String remark = goodsIngredientEntity.getRemark();
                if (remark == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, remark);
                }
                // Optional Long ids are unboxed with longValue only after the null test, so a
                // missing stall id binds NULL instead of throwing NullPointerException.
                Long stallId = goodsIngredientEntity.getStallId();
                if (stallId == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, stallId.longValue());
                }
                // Each nullable Boolean has three outcomes: true binds 1, false binds 0 and null
                // binds NULL. tempPriceChange, manualDiscount and status all follow this rule, so
                // these columns can hold three distinct states.
                Boolean tempPriceChange = goodsIngredientEntity.getTempPriceChange();
                if (tempPriceChange == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, tempPriceChange.booleanValue() ? 1 : 0);
                }
                Boolean manualDiscount = goodsIngredientEntity.getManualDiscount();
                if (manualDiscount == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, manualDiscount.booleanValue() ? 1 : 0);
                }
                Boolean status = goodsIngredientEntity.getStatus();
                if (status == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, status.booleanValue() ? 1 : 0);
                }
                String image = goodsIngredientEntity.getImage();
                if (image == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, image);
                }
                // deptId is optional for ingredients and binds NULL when the entity has none.
                Long deptId = goodsIngredientEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, deptId.longValue());
                }
                // stockStrategy and the audit strings after it (creator, create time, updater,
                // update time) are bound exactly as the entity holds them. Times are strings here
                // and are neither parsed nor reformatted.
                String stockStrategy = goodsIngredientEntity.getStockStrategy();
                if (stockStrategy == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, stockStrategy);
                }
                String createBy = goodsIngredientEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, createBy);
                }
                String createTime = goodsIngredientEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, createTime);
                }
                String updateBy = goodsIngredientEntity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, updateBy);
                }
                String updateTime = goodsIngredientEntity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, updateTime);
                }
                // The WHERE `id` = ? placeholder. If the id matches no row, the update changes
                // nothing; it never inserts one.
                statement.bindLong(19, goodsIngredientEntity.getId());
                return;
            }
            // Delete from goods_inventory, which has no single id column. The row is found by the
            // four-part key dept_id, target_type, target_id, spec_id, bound in exactly that order
            // to match the WHERE clause.
            case 2: {
                GoodsInventoryEntity goodsInventoryEntity = (GoodsInventoryEntity) object;
                statement.bindLong(1, goodsInventoryEntity.getDeptId());
                String targetType = goodsInventoryEntity.getTargetType();
                // A null targetType binds NULL. In SQLite `target_type` = NULL is never true, so a
                // delete with a null type removes no row.
                if (targetType == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, targetType);
                }
                // targetId and specId are bound directly, with no null branch.
                statement.bindLong(3, goodsInventoryEntity.getTargetId());
                statement.bindLong(4, goodsInventoryEntity.getSpecId());
                return;
            }
            // Update of goods_inventory by its composite key: 15 SET columns and 4 WHERE key
            // columns make 19 placeholders. The key values are bound twice, first as SET values in
            // slots 1 to 4, then as WHERE values in slots 16 to 19.
            case 3: {
                GoodsInventoryEntity goodsInventoryEntity = (GoodsInventoryEntity) object;
                // deptId, specId and targetId are read once into locals. specId and targetId are
                // reused for both SET and WHERE, while dept_id is read again from the getter for
                // slot 16. The locals are read spec before target, but binding follows the SQL
                // order, target then spec.
                long deptId = goodsInventoryEntity.getDeptId();
                long specId = goodsInventoryEntity.getSpecId();
                long targetId = goodsInventoryEntity.getTargetId();
                statement.bindLong(1, deptId);
                String targetType = goodsInventoryEntity.getTargetType();
                if (targetType == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, targetType);
                }
                statement.bindLong(3, targetId);
                statement.bindLong(4, specId);
                // isSpec is a plain boolean, so it always binds 1 or 0 and this update never
                // writes NULL into is_spec.
                statement.bindLong(5, goodsInventoryEntity.isSpec() ? 1 : 0);
                String goodsName = goodsInventoryEntity.getGoodsName();
                if (goodsName == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, goodsName);
                }
                String specName = goodsInventoryEntity.getSpecName();
                if (specName == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, specName);
                }
                // Stock quantities are BigDecimal values stored as text through fromBigDecimal,
                // like the deduct count, today's remainder and the daily limit below. A null
                // conversion result binds NULL.
                String countText = TypeUtils$1.fromBigDecimal(goodsInventoryEntity.getCount());
                if (countText == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, countText);
                }
                // version is an Integer widened to long for bindLong. It is written as given and
                // not compared with the stored version, because the WHERE clause uses only the
                // key.
                Integer version = goodsInventoryEntity.getVersion();
                if (version == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, version.intValue());
                }
                String deductCountText = TypeUtils$1.fromBigDecimal(goodsInventoryEntity.getDeductCount());
                if (deductCountText == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, deductCountText);
                }
                // remainToday and dailyLimit share the BigDecimal-to-text path, and inventoryMode
                // between them is a plain string.
                String remainTodayText = TypeUtils$1.fromBigDecimal(goodsInventoryEntity.getRemainToday());
                if (remainTodayText == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, remainTodayText);
                }
                String inventoryMode = goodsInventoryEntity.getInventoryMode();
                if (inventoryMode == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, inventoryMode);
                }
                String dailyLimitText = TypeUtils$1.fromBigDecimal(goodsInventoryEntity.getDailyLimit());
                if (dailyLimitText == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, dailyLimitText);
                }
                // warningEnabled and warningPercent are bound without null checks: the flag as 1
                // or 0, the percentage as its numeric value.
                statement.bindLong(14, goodsInventoryEntity.getWarningEnabled() ? 1 : 0);
                statement.bindLong(15, goodsInventoryEntity.getWarningPercent());
                // Start of the WHERE key, slots 16 to 19, in the same column order as the SET key:
                // dept_id, target_type, target_id, spec_id.
                statement.bindLong(16, goodsInventoryEntity.getDeptId());
                // Reuses the targetType read for slot 2, so both slots agree. When it is null, the
                // WHERE test `target_type` = NULL fails and the update touches no row.
                if (targetType == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, targetType);
                }
                statement.bindLong(18, targetId);
                statement.bindLong(19, specId);
                return;
            }
            // Delete from goods_inventory_lock by its four-column key dept_id, owner_id,
            // target_type, target_id. ownerId and targetType are strings, and either being null
            // binds NULL, which matches no row.
            case 4: {
                GoodsInventoryLockEntity goodsInventoryLockEntity = (GoodsInventoryLockEntity) object;
                statement.bindLong(1, goodsInventoryLockEntity.getDeptId());
                String ownerId = goodsInventoryLockEntity.getOwnerId();
                if (ownerId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, ownerId);
                }
                String targetType = goodsInventoryLockEntity.getTargetType();
                if (targetType == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, targetType);
                }
                statement.bindLong(4, goodsInventoryLockEntity.getTargetId());
                return;
            }
            // Delete from goods_label by id.
            case 5:
                statement.bindLong(1, ((GoodsLabelEntity) object).getId());
                return;
            // Update of goods_label: 6 SET columns plus WHERE id make 7 placeholders, with the id
            // bound at slots 1 and 7.
            case 6: {
                GoodsLabelEntity goodsLabelEntity = (GoodsLabelEntity) object;
                statement.bindLong(1, goodsLabelEntity.getId());
                String type = goodsLabelEntity.getType();
                if (type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, type);
                }
                String name = goodsLabelEntity.getName();
                if (name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, name);
                }
                // deptId is optional here, a Long that binds NULL when absent, whereas some other
                // tables in this adapter bind their dept id unconditionally.
                Long deptId = goodsLabelEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, deptId.longValue());
                }
                String createBy = goodsLabelEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, createBy);
                }
                String createTime = goodsLabelEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, createTime);
                }
                statement.bindLong(7, goodsLabelEntity.getId());
                return;
            }
            // Delete from goods_package by id.
            case 7:
                statement.bindLong(1, ((GoodsPackageEntity) object).getId());
                return;
            // Update of goods_package: 12 SET columns plus WHERE id make 13 placeholders, with the
            // id in slots 1 and 13.
            case 8: {
                GoodsPackageEntity goodsPackageEntity = (GoodsPackageEntity) object;
                statement.bindLong(1, goodsPackageEntity.getId());
                String cover = goodsPackageEntity.getCover();
                if (cover == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, cover);
                }
                String code = goodsPackageEntity.getCode();
                if (code == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, code);
                }
                String name = goodsPackageEntity.getName();
                if (name == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, name);
                }
                // status is a nullable Boolean bound as 1, 0 or NULL.
                Boolean status = goodsPackageEntity.getStatus();
                if (status == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, status.booleanValue() ? 1 : 0);
                }
                // The package price is bound as text from fromBigDecimal, or NULL when that
                // returns null.
                String priceText = TypeUtils$1.fromBigDecimal(goodsPackageEntity.getPrice());
                if (priceText == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, priceText);
                }
                Long categoryId = goodsPackageEntity.getCategoryId();
                if (categoryId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, categoryId.longValue());
                }
                String description = goodsPackageEntity.getDescription();
                if (description == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, description);
                }
                // stockStrategy is stored as the raw string, the same as for ingredients.
                String stockStrategy = goodsPackageEntity.getStockStrategy();
                if (stockStrategy == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, stockStrategy);
                }
                Long deptId = goodsPackageEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, deptId.longValue());
                }
                String createBy = goodsPackageEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, createBy);
                }
                String createTime = goodsPackageEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, createTime);
                }
                statement.bindLong(13, goodsPackageEntity.getId());
                return;
            }
            // Delete from goods_practice_category by id.
            case 9:
                statement.bindLong(1, ((GoodsPracticeCategoryEntity) object).getId());
                return;
            // Update of goods_practice_category: 6 SET columns plus WHERE id make 7 placeholders.
            case 10: {
                GoodsPracticeCategoryEntity goodsPracticeCategoryEntity = (GoodsPracticeCategoryEntity) object;
                statement.bindLong(1, goodsPracticeCategoryEntity.getId());
                String name = goodsPracticeCategoryEntity.getName();
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
                // sort is an Integer widened to long. A null sort binds NULL rather than 0.
                Integer sort = goodsPracticeCategoryEntity.getSort();
                if (sort == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, sort.intValue());
                }
                Long deptId = goodsPracticeCategoryEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, deptId.longValue());
                }
                String createBy = goodsPracticeCategoryEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, createBy);
                }
                String createTime = goodsPracticeCategoryEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, createTime);
                }
                statement.bindLong(7, goodsPracticeCategoryEntity.getId());
                return;
            }
            // Delete from goods_practice by id.
            case 11:
                statement.bindLong(1, ((GoodsPracticeEntity) object).getId());
                return;
            // Update of goods_practice: 12 SET columns plus WHERE id make 13 placeholders, with
            // the id at slots 1 and 13.
            case 12: {
                GoodsPracticeEntity goodsPracticeEntity = (GoodsPracticeEntity) object;
                statement.bindLong(1, goodsPracticeEntity.getId());
                String name = goodsPracticeEntity.getName();
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
                statement.bindLong(3, goodsPracticeEntity.getCategoryId());
                String categoryName = goodsPracticeEntity.getCategoryName();
                if (categoryName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, categoryName);
                }
                // priceType is stored as the raw string, and price follows as BigDecimal text in
                // slot 6.
                String priceType = goodsPracticeEntity.getPriceType();
                if (priceType == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, priceType);
                }
                String priceText = TypeUtils$1.fromBigDecimal(goodsPracticeEntity.getPrice());
                if (priceText == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, priceText);
                }
                Boolean status = goodsPracticeEntity.getStatus();
                if (status == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, status.booleanValue() ? 1 : 0);
                }
                Long deptId = goodsPracticeEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, deptId.longValue());
                }
                String createBy = goodsPracticeEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, createBy);
                }
                String createTime = goodsPracticeEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, createTime);
                }
                String updateBy = goodsPracticeEntity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, updateBy);
                }
                String updateTime = goodsPracticeEntity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, updateTime);
                }
                statement.bindLong(13, goodsPracticeEntity.getId());
                return;
            }
            // Delete from goods_specification by id.
            case 13:
                statement.bindLong(1, ((GoodsSpecificationEntity) object).getId());
                return;
            // Update of goods_specification: 5 SET columns plus WHERE id make 6 placeholders.
            case 14: {
                GoodsSpecificationEntity goodsSpecificationEntity = (GoodsSpecificationEntity) object;
                statement.bindLong(1, goodsSpecificationEntity.getId());
                String name = goodsSpecificationEntity.getName();
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
                Long deptId = goodsSpecificationEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, deptId.longValue());
                }
                String createBy = goodsSpecificationEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, createBy);
                }
                String createTime = goodsSpecificationEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, createTime);
                }
                statement.bindLong(6, goodsSpecificationEntity.getId());
                return;
            }
            // Update of goods_unit, the table deleted by id 0. It sets id, name and dept_id and
            // matches WHERE id, 4 placeholders in all, with the id in slots 1 and 4.
            case 15: {
                GoodsUnitEntity goodsUnitEntity = (GoodsUnitEntity) object;
                statement.bindLong(1, goodsUnitEntity.getId());
                String name = goodsUnitEntity.getName();
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
                Long deptId = goodsUnitEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, deptId.longValue());
                }
                statement.bindLong(4, goodsUnitEntity.getId());
                return;
            }
            // Update of handover_record: 15 SET columns plus WHERE id make 16 placeholders, with
            // the id bound at slots 1 and 16.
            case 16: {
                HandoverRecordEntity handoverRecordEntity = (HandoverRecordEntity) object;
                statement.bindLong(1, handoverRecordEntity.getId());
                Long deptId = handoverRecordEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, deptId.longValue());
                }
                // empId is bound directly with no null branch, while deptId above is optional.
                statement.bindLong(3, handoverRecordEntity.getEmpId());
                String beginTime = handoverRecordEntity.getBeginTime();
                if (beginTime == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, beginTime);
                }
                String endTime = handoverRecordEntity.getEndTime();
                if (endTime == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, endTime);
                }
                // The original and modified cash reserve, the original and modified cash, and the
                // cashier and other payments fill slots 6 to 11 as BigDecimal text. Each is NULL
                // when fromBigDecimal returns null.
                String originalCashReserveText = TypeUtils$1.fromBigDecimal(handoverRecordEntity.getOriginalCashReserve());
                if (originalCashReserveText == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, originalCashReserveText);
                }
                String modifiedCashReserveText = TypeUtils$1.fromBigDecimal(handoverRecordEntity.getModifiedCashReserve());
                if (modifiedCashReserveText == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, modifiedCashReserveText);
                }
                String originalCashText = TypeUtils$1.fromBigDecimal(handoverRecordEntity.getOriginalCash());
                if (originalCashText == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, originalCashText);
                }
                String modifiedCashText = TypeUtils$1.fromBigDecimal(handoverRecordEntity.getModifiedCash());
                if (modifiedCashText == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, modifiedCashText);
                }
                String cashierPaymentText = TypeUtils$1.fromBigDecimal(handoverRecordEntity.getCashierPayment());
                if (cashierPaymentText == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, cashierPaymentText);
                }
                String otherPaymentText = TypeUtils$1.fromBigDecimal(handoverRecordEntity.getOtherPayment());
                if (otherPaymentText == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, otherPaymentText);
                }
                String createTime = handoverRecordEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, createTime);
                }
                // remoteHandoverId is optional; NULL is stored when the entity has none.
                Long remoteHandoverId = handoverRecordEntity.getRemoteHandoverId();
                if (remoteHandoverId == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, remoteHandoverId.longValue());
                }
                // is_deleted and deleted_at are ordinary columns to this statement. The flag binds
                // 1 or 0 and the timestamp binds as a long. Writing them keeps the row in the
                // table, since only a DELETE statement removes rows.
                statement.bindLong(14, handoverRecordEntity.isDeleted() ? 1 : 0);
                statement.bindLong(15, handoverRecordEntity.getDeletedAt());
                statement.bindLong(16, handoverRecordEntity.getId());
                return;
            }
            // Update of hold_order: 11 SET columns plus WHERE id make 12 placeholders, with the id
            // at slots 1 and 12.
            case 17: {
                HoldOrderEntity holdOrderEntity = (HoldOrderEntity) object;
                statement.bindLong(1, holdOrderEntity.getId());
                Long deptId = holdOrderEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, deptId.longValue());
                }
                String orderType = holdOrderEntity.getOrderType();
                if (orderType == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, orderType);
                }
                String tableName = holdOrderEntity.getTableName();
                if (tableName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, tableName);
                }
                String waiterName = holdOrderEntity.getWaiterName();
                if (waiterName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, waiterName);
                }
                // totalAmount is BigDecimal text. itemCount next is an Integer that binds NULL
                // when absent.
                String totalAmountText = TypeUtils$1.fromBigDecimal(holdOrderEntity.getTotalAmount());
                if (totalAmountText == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, totalAmountText);
                }
                Integer itemCount = holdOrderEntity.getItemCount();
                if (itemCount == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, itemCount.intValue());
                }
                String remark = holdOrderEntity.getRemark();
                if (remark == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, remark);
                }
                String createTime = holdOrderEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, createTime);
                }
                // As with handover records, the deletion flag and time are plain values here,
                // bound as 1 or 0 and as a long.
                statement.bindLong(10, holdOrderEntity.isDeleted() ? 1 : 0);
                statement.bindLong(11, holdOrderEntity.getDeletedAt());
                statement.bindLong(12, holdOrderEntity.getId());
                return;
            }
            // Delete from mem_recharge_setting by id.
            case 18:
                statement.bindLong(1, ((MemRechargeSettingEntity) object).getId());
                return;
            // Update of mem_recharge_setting: 11 SET columns plus WHERE id make 12 placeholders.
            case 19: {
                MemRechargeSettingEntity memRechargeSettingEntity = (MemRechargeSettingEntity) object;
                statement.bindLong(1, memRechargeSettingEntity.getId());
                String type = memRechargeSettingEntity.getType();
                if (type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, type);
                }
                // standards and value are BigDecimal amounts bound as text in slots 3 and 4, each
                // NULL when the conversion returns null.
                String standardsText = TypeUtils$1.fromBigDecimal(memRechargeSettingEntity.getStandards());
                if (standardsText == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, standardsText);
                }
                String valueText = TypeUtils$1.fromBigDecimal(memRechargeSettingEntity.getValue());
                if (valueText == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, valueText);
                }
                Boolean status = memRechargeSettingEntity.getStatus();
                if (status == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, status.booleanValue() ? 1 : 0);
                }
                String remark = memRechargeSettingEntity.getRemark();
                if (remark == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, remark);
                }
                // deptId is bound without a null test for this table.
                statement.bindLong(7, memRechargeSettingEntity.getDeptId());
                // The SQL lists create_time before create_by and update_time before update_by for
                // this table, so the binds follow that order in slots 8 to 11. Copying the order
                // used by the other tables would put each time into the user column.
                String createTime = memRechargeSettingEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, createTime);
                }
                String createBy = memRechargeSettingEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, createBy);
                }
                String updateTime = memRechargeSettingEntity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, updateTime);
                }
                String updateBy = memRechargeSettingEntity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, updateBy);
                }
                statement.bindLong(12, memRechargeSettingEntity.getId());
                return;
            }
            // Delete from member_recharge_record by id.
            case 20:
                statement.bindLong(1, ((MemberRechargeRecordEntity) object).getId());
                return;
            // Update of member_recharge_record: 13 SET columns plus WHERE id make 14 placeholders.
            case 21: {
                MemberRechargeRecordEntity memberRechargeRecordEntity = (MemberRechargeRecordEntity) object;
                statement.bindLong(1, memberRechargeRecordEntity.getId());
                Long deptId = memberRechargeRecordEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, deptId.longValue());
                }
                // memberId has no null branch. staffId, staffName and the payment fields after it
                // are optional.
                statement.bindLong(3, memberRechargeRecordEntity.getMemberId());
                Long staffId = memberRechargeRecordEntity.getStaffId();
                if (staffId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, staffId.longValue());
                }
                String staffName = memberRechargeRecordEntity.getStaffName();
                if (staffName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, staffName);
                }
                // The recharge amount is stored as BigDecimal text, or NULL when fromBigDecimal
                // returns null.
                String amountText = TypeUtils$1.fromBigDecimal(memberRechargeRecordEntity.getAmount());
                if (amountText == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, amountText);
                }
                String payTypeCode = memberRechargeRecordEntity.getPayTypeCode();
                if (payTypeCode == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, payTypeCode);
                }
                String payTypeName = memberRechargeRecordEntity.getPayTypeName();
                if (payTypeName == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, payTypeName);
                }
                // paymentMethodId, payChannelId and the later handoverId are optional Long
                // references, each NULL when missing.
                Long paymentMethodId = memberRechargeRecordEntity.getPaymentMethodId();
                if (paymentMethodId == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, paymentMethodId.longValue());
                }
                Long payChannelId = memberRechargeRecordEntity.getPayChannelId();
                if (payChannelId == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, payChannelId.longValue());
                }
                String payNo = memberRechargeRecordEntity.getPayNo();
                if (payNo == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, payNo);
                }
                String createTime = memberRechargeRecordEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, createTime);
                }
                Long handoverId = memberRechargeRecordEntity.getHandoverId();
                if (handoverId == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, handoverId.longValue());
                }
                statement.bindLong(14, memberRechargeRecordEntity.getId());
                return;
            }
            // Delete from order_additional_record, where the id is a nullable Long. An entity
            // without an id binds NULL, and `id` = NULL matches no row, so nothing is deleted.
            case 22: {
                Long id = ((OrderAdditionalRecordEntity) object).getId();
                if (id == null) {
                    statement.bindNull(1);
                    return;
                } else {
                    statement.bindLong(1, id.longValue());
                    return;
                }
            }
            // Update of order_additional_record: 9 SET columns plus WHERE id make 10 placeholders.
            // Every field here, the id included, goes through a null test.
            case 23: {
                OrderAdditionalRecordEntity orderAdditionalRecordEntity = (OrderAdditionalRecordEntity) object;
                Long id = orderAdditionalRecordEntity.getId();
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, id.longValue());
                }
                Boolean status = orderAdditionalRecordEntity.getStatus();
                if (status == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, status.booleanValue() ? 1 : 0);
                }
                Long orderId = orderAdditionalRecordEntity.getOrderId();
                if (orderId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, orderId.longValue());
                }
                Long additionalId = orderAdditionalRecordEntity.getAdditionalId();
                if (additionalId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, additionalId.longValue());
                }
                String additionalName = orderAdditionalRecordEntity.getAdditionalName();
                if (additionalName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, additionalName);
                }
                // additionalAmount is the only BigDecimal in this table and is bound as text.
                String additionalAmountText = TypeUtils$1.fromBigDecimal(orderAdditionalRecordEntity.getAdditionalAmount());
                if (additionalAmountText == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, additionalAmountText);
                }
                Long deptId = orderAdditionalRecordEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, deptId.longValue());
                }
                String createBy = orderAdditionalRecordEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, createBy);
                }
                String createTime = orderAdditionalRecordEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, createTime);
                }
                // The id is read again for WHERE slot 10. A null id leaves the update matching no
                // row.
                Long whereId = orderAdditionalRecordEntity.getId();
                if (whereId == null) {
                    statement.bindNull(10);
                    return;
                } else {
                    statement.bindLong(10, whereId.longValue());
                    return;
                }
            }
            // Delete from order_flow_config by id.
            case 24:
                statement.bindLong(1, ((OrderFlowConfigEntity) object).getId());
                return;
            // Update of order_flow_config: 9 SET columns plus WHERE id make 10 placeholders.
            case 25: {
                OrderFlowConfigEntity orderFlowConfigEntity = (OrderFlowConfigEntity) object;
                statement.bindLong(1, orderFlowConfigEntity.getId());
                String orderType = orderFlowConfigEntity.getOrderType();
                if (orderType == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, orderType);
                }
                String payModel = orderFlowConfigEntity.getPayModel();
                if (payModel == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, payModel);
                }
                Boolean autoSettle = orderFlowConfigEntity.getAutoSettle();
                if (autoSettle == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, autoSettle.booleanValue() ? 1 : 0);
                }
                // payTimeoutMin is an Integer widened to long, or NULL when unset.
                Integer payTimeoutMin = orderFlowConfigEntity.getPayTimeoutMin();
                if (payTimeoutMin == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, payTimeoutMin.intValue());
                }
                String createBy = orderFlowConfigEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, createBy);
                }
                // The SQL places create_by and create_time before auto_receiving and dept_id, so
                // the binds keep that order in slots 6 to 9.
                String createTime = orderFlowConfigEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, createTime);
                }
                Boolean autoReceiving = orderFlowConfigEntity.getAutoReceiving();
                if (autoReceiving == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, autoReceiving.booleanValue() ? 1 : 0);
                }
                Long deptId = orderFlowConfigEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, deptId.longValue());
                }
                statement.bindLong(10, orderFlowConfigEntity.getId());
                return;
            }
            // Delete from order_goods_item by a nullable id. A null id binds NULL and deletes
            // nothing.
            case 26: {
                Long id = ((OrderGoodsItemEntity) object).getId();
                if (id == null) {
                    statement.bindNull(1);
                    return;
                } else {
                    statement.bindLong(1, id.longValue());
                    return;
                }
            }
            // Update of order_goods_item: 55 SET columns plus WHERE id make 56 placeholders. Each
            // slot number must match the column's place in the SQL. Adding or moving a column
            // means renumbering every later bind here and editing the matching string in
            // createQuery.
            case 27: {
                OrderGoodsItemEntity orderGoodsItemEntity = (OrderGoodsItemEntity) object;
                Long id = orderGoodsItemEntity.getId();
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, id.longValue());
                }
                // detailId, goodsId and categoryId are optional Long references, each bound as
                // NULL when absent.
                Long detailId = orderGoodsItemEntity.getDetailId();
                if (detailId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, detailId.longValue());
                }
                Long goodsId = orderGoodsItemEntity.getGoodsId();
                if (goodsId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, goodsId.longValue());
                }
                String name = orderGoodsItemEntity.getName();
                if (name == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, name);
                }
                Long categoryId = orderGoodsItemEntity.getCategoryId();
                if (categoryId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, categoryId.longValue());
                }
                String code = orderGoodsItemEntity.getCode();
                if (code == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, code);
                }
                // price, discountPrice and vipPrice are BigDecimal values stored as text in slots
                // 7 to 9.
                String priceText = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getPrice());
                if (priceText == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, priceText);
                }
                String discountPriceText = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getDiscountPrice());
                if (discountPriceText == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, discountPriceText);
                }
                String vipPriceText = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getVipPrice());
                if (vipPriceText == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, vipPriceText);
                }
                Boolean discountStatus = orderGoodsItemEntity.getDiscountStatus();
                if (discountStatus == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, discountStatus.booleanValue() ? 1 : 0);
                }
                // discountRate is an Integer widened to long, or NULL when unset.
                Integer discountRate = orderGoodsItemEntity.getDiscountRate();
                if (discountRate == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, discountRate.intValue());
                }
                Long unitId = orderGoodsItemEntity.getUnitId();
                if (unitId == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindLong(12, unitId.longValue());
                }
                Long stallId = orderGoodsItemEntity.getStallId();
                if (stallId == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, stallId.longValue());
                }
                Boolean hasSpecification = orderGoodsItemEntity.getHasSpecification();
                if (hasSpecification == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, hasSpecification.booleanValue() ? 1 : 0);
                }
                Boolean hasIngredient = orderGoodsItemEntity.getHasIngredient();
                if (hasIngredient == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindLong(15, hasIngredient.booleanValue() ? 1 : 0);
                }
                Boolean ingredientLimit = orderGoodsItemEntity.getIngredientLimit();
                if (ingredientLimit == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindLong(16, ingredientLimit.booleanValue() ? 1 : 0);
                }
                // hasPractice goes into the column spelled `haspractice`, without an underscore,
                // unlike its neighbours. The SQL text, not the field name, decides the column.
                Boolean hasPractice = orderGoodsItemEntity.getHasPractice();
                if (hasPractice == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindLong(17, hasPractice.booleanValue() ? 1 : 0);
                }
                Boolean requiredPractice = orderGoodsItemEntity.getRequiredPractice();
                if (requiredPractice == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindLong(18, requiredPractice.booleanValue() ? 1 : 0);
                }
                Boolean practiceMultiple = orderGoodsItemEntity.getPracticeMultiple();
                if (practiceMultiple == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, practiceMultiple.booleanValue() ? 1 : 0);
                }
                Boolean weightDishes = orderGoodsItemEntity.getWeightDishes();
                if (weightDishes == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, weightDishes.booleanValue() ? 1 : 0);
                }
                Boolean exclusive = orderGoodsItemEntity.getExclusive();
                if (exclusive == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, exclusive.booleanValue() ? 1 : 0);
                }
                // ingredientItems and practiceItems are stored as plain strings; bind does not
                // look inside them.
                String ingredientItems = orderGoodsItemEntity.getIngredientItems();
                if (ingredientItems == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, ingredientItems);
                }
                String practiceItems = orderGoodsItemEntity.getPracticeItems();
                if (practiceItems == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, practiceItems);
                }
                String remark = orderGoodsItemEntity.getRemark();
                if (remark == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, remark);
                }
                // makeTime, maxCount, and later minCount and incrementCount, are Integers, each
                // widened to long or bound as NULL.
                Integer makeTime = orderGoodsItemEntity.getMakeTime();
                if (makeTime == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindLong(25, makeTime.intValue());
                }
                Integer maxCount = orderGoodsItemEntity.getMaxCount();
                if (maxCount == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindLong(26, maxCount.intValue());
                }
                // dateRange, weekRange and timeRange are bound as the raw strings the entity
                // holds.
                String dateRange = orderGoodsItemEntity.getDateRange();
                if (dateRange == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, dateRange);
                }
                String weekRange = orderGoodsItemEntity.getWeekRange();
                if (weekRange == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, weekRange);
                }
                String timeRange = orderGoodsItemEntity.getTimeRange();
                if (timeRange == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, timeRange);
                }
                // tempPriceChange and usedDiscount are nullable Booleans bound as 1, 0 or NULL.
                Boolean tempPriceChange = orderGoodsItemEntity.getTempPriceChange();
                if (tempPriceChange == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindLong(30, tempPriceChange.booleanValue() ? 1 : 0);
                }
                Boolean usedDiscount = orderGoodsItemEntity.getUsedDiscount();
                if (usedDiscount == null) {
                    statement.bindNull(31);
                } else {
                    statement.bindLong(31, usedDiscount.booleanValue() ? 1 : 0);
                }
                Integer minCount = orderGoodsItemEntity.getMinCount();
                if (minCount == null) {
                    statement.bindNull(32);
                } else {
                    statement.bindLong(32, minCount.intValue());
                }
                Integer incrementCount = orderGoodsItemEntity.getIncrementCount();
                if (incrementCount == null) {
                    statement.bindNull(33);
                } else {
                    statement.bindLong(33, incrementCount.intValue());
                }
                String description = orderGoodsItemEntity.getDescription();
                if (description == null) {
                    statement.bindNull(34);
                } else {
                    statement.bindString(34, description);
                }
                // orderId is optional here and binds NULL when the item has none.
                Long orderId = orderGoodsItemEntity.getOrderId();
                if (orderId == null) {
                    statement.bindNull(35);
                } else {
                    statement.bindLong(35, orderId.longValue());
                }
                String categoryName = orderGoodsItemEntity.getCategoryName();
                if (categoryName == null) {
                    statement.bindNull(36);
                } else {
                    statement.bindString(36, categoryName);
                }
                String unitName = orderGoodsItemEntity.getUnitName();
                if (unitName == null) {
                    statement.bindNull(37);
                } else {
                    statement.bindString(37, unitName);
                }
                // serveMeal follows the same three-way Boolean encoding.
                Boolean serveMeal = orderGoodsItemEntity.getServeMeal();
                if (serveMeal == null) {
                    statement.bindNull(38);
                } else {
                    statement.bindLong(38, serveMeal.booleanValue() ? 1 : 0);
                }
                // kdsProcess is stored in the column `kdsprocess`, again without an underscore.
                String kdsProcess = orderGoodsItemEntity.getKdsProcess();
                if (kdsProcess == null) {
                    statement.bindNull(39);
                } else {
                    statement.bindString(39, kdsProcess);
                }
                String mealEndTime = orderGoodsItemEntity.getMealEndTime();
                if (mealEndTime == null) {
                    statement.bindNull(40);
                } else {
                    statement.bindString(40, mealEndTime);
                }
                // quantity, mealedCount and refundCount are BigDecimal values stored as text in
                // slots 41 to 43.
                String quantityText = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getQuantity());
                if (quantityText == null) {
                    statement.bindNull(41);
                } else {
                    statement.bindString(41, quantityText);
                }
                String mealedCountText = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getMealedCount());
                if (mealedCountText == null) {
                    statement.bindNull(42);
                } else {
                    statement.bindString(42, mealedCountText);
                }
                String refundCountText = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getRefundCount());
                if (refundCountText == null) {
                    statement.bindNull(43);
                } else {
                    statement.bindString(43, refundCountText);
                }
                // deptId and the four audit strings fill slots 44 to 48 in the same order as the
                // SQL.
                Long deptId = orderGoodsItemEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(44);
                } else {
                    statement.bindLong(44, deptId.longValue());
                }
                String createBy = orderGoodsItemEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(45);
                } else {
                    statement.bindString(45, createBy);
                }
                String createTime = orderGoodsItemEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(46);
                } else {
                    statement.bindString(46, createTime);
                }
                String updateBy = orderGoodsItemEntity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(47);
                } else {
                    statement.bindString(47, updateBy);
                }
                String updateTime = orderGoodsItemEntity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(48);
                } else {
                    statement.bindString(48, updateTime);
                }
                String cover = orderGoodsItemEntity.getCover();
                if (cover == null) {
                    statement.bindNull(49);
                } else {
                    statement.bindString(49, cover);
                }
                // specId and specName record the chosen specification. practiceAmount and
                // ingredientAmount between them are BigDecimal text.
                Long specId = orderGoodsItemEntity.getSpecId();
                if (specId == null) {
                    statement.bindNull(50);
                } else {
                    statement.bindLong(50, specId.longValue());
                }
                String practiceAmountText = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getPracticeAmount());
                if (practiceAmountText == null) {
                    statement.bindNull(51);
                } else {
                    statement.bindString(51, practiceAmountText);
                }
                String ingredientAmountText = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getIngredientAmount());
                if (ingredientAmountText == null) {
                    statement.bindNull(52);
                } else {
                    statement.bindString(52, ingredientAmountText);
                }
                // rushStatus is a nullable Boolean and rushTime a plain string.
                Boolean rushStatus = orderGoodsItemEntity.getRushStatus();
                if (rushStatus == null) {
                    statement.bindNull(53);
                } else {
                    statement.bindLong(53, rushStatus.booleanValue() ? 1 : 0);
                }
                String rushTime = orderGoodsItemEntity.getRushTime();
                if (rushTime == null) {
                    statement.bindNull(54);
                } else {
                    statement.bindString(54, rushTime);
                }
                String specName = orderGoodsItemEntity.getSpecName();
                if (specName == null) {
                    statement.bindNull(55);
                } else {
                    statement.bindString(55, specName);
                }
                // The id is read again for WHERE slot 56. A null id makes the update match no row.
                Long whereId = orderGoodsItemEntity.getId();
                if (whereId == null) {
                    statement.bindNull(56);
                    return;
                } else {
                    statement.bindLong(56, whereId.longValue());
                    return;
                }
            }
            // Update of order_info: 59 SET columns plus WHERE id make 60 placeholders, with the
            // nullable id at slots 1 and 60.
            case 28: {
                OrderInfoEntity orderInfoEntity = (OrderInfoEntity) object;
                Long id = orderInfoEntity.getId();
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, id.longValue());
                }
                String orderSn = orderInfoEntity.getOrderSn();
                if (orderSn == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, orderSn);
                }
                String takeNo = orderInfoEntity.getTakeNo();
                if (takeNo == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, takeNo);
                }
                String orderType = orderInfoEntity.getOrderType();
                if (orderType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, orderType);
                }
                String orderMethod = orderInfoEntity.getOrderMethod();
                if (orderMethod == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, orderMethod);
                }
                String diningType = orderInfoEntity.getDiningType();
                if (diningType == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, diningType);
                }
                String orderStatus = orderInfoEntity.getOrderStatus();
                if (orderStatus == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, orderStatus);
                }
                String orderSource = orderInfoEntity.getOrderSource();
                if (orderSource == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, orderSource);
                }
                // vipMemId is an optional Long, and phone next is a plain string.
                Long vipMemId = orderInfoEntity.getVipMemId();
                if (vipMemId == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, vipMemId.longValue());
                }
                String phone = orderInfoEntity.getPhone();
                if (phone == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, phone);
                }
                // Slots 11 to 17 carry the order's money figures, in order total, coupon,
                // discount, pay, erase, change and actual amount, each as BigDecimal text or NULL.
                String totalAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getTotalAmount());
                if (totalAmountText == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, totalAmountText);
                }
                String couponAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getCouponAmount());
                if (couponAmountText == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, couponAmountText);
                }
                String discountAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getDiscountAmount());
                if (discountAmountText == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, discountAmountText);
                }
                String payAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getPayAmount());
                if (payAmountText == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, payAmountText);
                }
                String eraseAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getEraseAmount());
                if (eraseAmountText == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, eraseAmountText);
                }
                String changeAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getChangeAmount());
                if (changeAmountText == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, changeAmountText);
                }
                String actualAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getActualAmount());
                if (actualAmountText == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, actualAmountText);
                }
                String discountType = orderInfoEntity.getDiscountType();
                if (discountType == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, discountType);
                }
                // discountValue, discountDiffAmount, serviceRate and serviceFee use the same text
                // encoding in slots 19 to 22.
                String discountValueText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getDiscountValue());
                if (discountValueText == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, discountValueText);
                }
                String discountDiffAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getDiscountDiffAmount());
                if (discountDiffAmountText == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, discountDiffAmountText);
                }
                String serviceRateText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getServiceRate());
                if (serviceRateText == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, serviceRateText);
                }
                String serviceFeeText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getServiceFee());
                if (serviceFeeText == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, serviceFeeText);
                }
                String mealEndTime = orderInfoEntity.getMealEndTime();
                if (mealEndTime == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, mealEndTime);
                }
                String remark = orderInfoEntity.getRemark();
                if (remark == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, remark);
                }
                String payType = orderInfoEntity.getPayType();
                if (payType == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, payType);
                }
                // deskRecordId, deskId and deskAreaId are optional Long references, each NULL when
                // unset.
                Long deskRecordId = orderInfoEntity.getDeskRecordId();
                if (deskRecordId == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindLong(26, deskRecordId.longValue());
                }
                Long deskId = orderInfoEntity.getDeskId();
                if (deskId == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, deskId.longValue());
                }
                Long deskAreaId = orderInfoEntity.getDeskAreaId();
                if (deskAreaId == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindLong(28, deskAreaId.longValue());
                }
                String taxNo = orderInfoEntity.getTaxNo();
                if (taxNo == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, taxNo);
                }
                Long serviceStaffId = orderInfoEntity.getServiceStaffId();
                if (serviceStaffId == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindLong(30, serviceStaffId.longValue());
                }
                String serviceStaffName = orderInfoEntity.getServiceStaffName();
                if (serviceStaffName == null) {
                    statement.bindNull(31);
                } else {
                    statement.bindString(31, serviceStaffName);
                }
                String additionalFeeItem = orderInfoEntity.getAdditionalFeeItem();
                if (additionalFeeItem == null) {
                    statement.bindNull(32);
                } else {
                    statement.bindString(32, additionalFeeItem);
                }
                String reason = orderInfoEntity.getReason();
                if (reason == null) {
                    statement.bindNull(33);
                } else {
                    statement.bindString(33, reason);
                }
                // settleAmount is BigDecimal text, and settleTime next is a plain string.
                String settleAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getSettleAmount());
                if (settleAmountText == null) {
                    statement.bindNull(34);
                } else {
                    statement.bindString(34, settleAmountText);
                }
                String settleTime = orderInfoEntity.getSettleTime();
                if (settleTime == null) {
                    statement.bindNull(35);
                } else {
                    statement.bindString(35, settleTime);
                }
                Long deptId = orderInfoEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(36);
                } else {
                    statement.bindLong(36, deptId.longValue());
                }
                // revision is written as given. The WHERE clause matches on id alone, so the
                // stored revision is overwritten rather than compared.
                Integer revision = orderInfoEntity.getRevision();
                if (revision == null) {
                    statement.bindNull(37);
                } else {
                    statement.bindLong(37, revision.intValue());
                }
                String createBy = orderInfoEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(38);
                } else {
                    statement.bindString(38, createBy);
                }
                String createTime = orderInfoEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(39);
                } else {
                    statement.bindString(39, createTime);
                }
                String updateBy = orderInfoEntity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(40);
                } else {
                    statement.bindString(40, updateBy);
                }
                String updateTime = orderInfoEntity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(41);
                } else {
                    statement.bindString(41, updateTime);
                }
                String orderMode = orderInfoEntity.getOrderMode();
                if (orderMode == null) {
                    statement.bindNull(42);
                } else {
                    statement.bindString(42, orderMode);
                }
                // additionalFee, taxAmount and goodsIncome add three more BigDecimal text values
                // in slots 43 to 45.
                String additionalFeeText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getAdditionalFee());
                if (additionalFeeText == null) {
                    statement.bindNull(43);
                } else {
                    statement.bindString(43, additionalFeeText);
                }
                String taxAmountText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getTaxAmount());
                if (taxAmountText == null) {
                    statement.bindNull(44);
                } else {
                    statement.bindString(44, taxAmountText);
                }
                String goodsIncomeText = TypeUtils$1.fromBigDecimal(orderInfoEntity.getGoodsIncome());
                if (goodsIncomeText == null) {
                    statement.bindNull(45);
                } else {
                    statement.bindString(45, goodsIncomeText);
                }
                // calculate is a nullable Boolean bound as 1, 0 or NULL.
                Boolean calculate = orderInfoEntity.getCalculate();
                if (calculate == null) {
                    statement.bindNull(46);
                } else {
                    statement.bindLong(46, calculate.booleanValue() ? 1 : 0);
                }
                // currencyPoint is bound directly, with no null branch.
                statement.bindLong(47, orderInfoEntity.getCurrencyPoint());
                String currencyCalculation = orderInfoEntity.getCurrencyCalculation();
                if (currencyCalculation == null) {
                    statement.bindNull(48);
                } else {
                    statement.bindString(48, currencyCalculation);
                }
                Boolean receptionPay = orderInfoEntity.getReceptionPay();
                if (receptionPay == null) {
                    statement.bindNull(49);
                } else {
                    statement.bindLong(49, receptionPay.booleanValue() ? 1 : 0);
                }
                String billingDate = orderInfoEntity.getBillingDate();
                if (billingDate == null) {
                    statement.bindNull(50);
                } else {
                    statement.bindString(50, billingDate);
                }
                Long handoverId = orderInfoEntity.getHandoverId();
                if (handoverId == null) {
                    statement.bindNull(51);
                } else {
                    statement.bindLong(51, handoverId.longValue());
                }
                // reported is a plain boolean, so it always binds 1 or 0.
                statement.bindLong(52, orderInfoEntity.getReported() ? 1 : 0);
                String deviceSn = orderInfoEntity.getDeviceSn();
                if (deviceSn == null) {
                    statement.bindNull(53);
                } else {
                    statement.bindString(53, deviceSn);
                }
                // autoSettle, settleUserId, settleSource and locked are all optional and bind NULL
                // when unset.
                Boolean autoSettle = orderInfoEntity.getAutoSettle();
                if (autoSettle == null) {
                    statement.bindNull(54);
                } else {
                    statement.bindLong(54, autoSettle.booleanValue() ? 1 : 0);
                }
                Long settleUserId = orderInfoEntity.getSettleUserId();
                if (settleUserId == null) {
                    statement.bindNull(55);
                } else {
                    statement.bindLong(55, settleUserId.longValue());
                }
                String settleSource = orderInfoEntity.getSettleSource();
                if (settleSource == null) {
                    statement.bindNull(56);
                } else {
                    statement.bindString(56, settleSource);
                }
                Boolean locked = orderInfoEntity.getLocked();
                if (locked == null) {
                    statement.bindNull(57);
                } else {
                    statement.bindLong(57, locked.booleanValue() ? 1 : 0);
                }
                // is_deleted and deleted_at are written as ordinary values, the flag as 1 or 0 and
                // the time as a long.
                statement.bindLong(58, orderInfoEntity.isDeleted() ? 1 : 0);
                statement.bindLong(59, orderInfoEntity.getDeletedAt());
                // The id is read again for WHERE slot 60. A null id matches no row.
                Long whereId = orderInfoEntity.getId();
                if (whereId == null) {
                    statement.bindNull(60);
                    return;
                } else {
                    statement.bindLong(60, whereId.longValue());
                    return;
                }
            }
            // Any id without its own case, meaning anything outside 0 to 28, deletes from
            // order_info_detail by a nullable id. A null id binds NULL and deletes nothing.
            default: {
                Long id = ((OrderInfoDetailEntity) object).getId();
                if (id == null) {
                    statement.bindNull(1);
                    return;
                } else {
                    statement.bindLong(1, id.longValue());
                    return;
                }
            }
        }
    }

    /**
     * Returns the SQL for this adapter's id. Each string's placeholders must match the count and
     * order that bind writes for the same id. UPDATE OR ABORT uses SQLite's ABORT conflict rule:
     * if the update breaks a constraint, such as a unique index, that statement is undone and an
     * error is raised, while earlier changes in the same transaction are kept.
     */
    @Override
    public final String createQuery() {
        // Uses the same dispatch as bind, so both switches must map the same ids to the same
        // tables.
        switch (this.adapterId) {
            case 0:
                // Pairs with the goods_unit update of id 15.
                return "DELETE FROM `goods_unit` WHERE `id` = ?";
            case 1:
                return "UPDATE OR ABORT `goods_ingredient` SET `id` = ?,`name` = ?,`category_id` = ?,`category_name` = ?,`price` = ?,`cost_price` = ?,`remark` = ?,`stall_id` = ?,`temp_price_change` = ?,`manual_discount` = ?,`status` = ?,`image` = ?,`dept_id` = ?,`stock_strategy` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ? WHERE `id` = ?";
            case 2:
                // The inventory tables are keyed by column combinations rather than an id, so
                // their WHERE clauses list every key column.
                return "DELETE FROM `goods_inventory` WHERE `dept_id` = ? AND `target_type` = ? AND `target_id` = ? AND `spec_id` = ?";
            case 3:
                // Key columns appear in both SET and WHERE, 19 placeholders in all.
                return "UPDATE OR ABORT `goods_inventory` SET `dept_id` = ?,`target_type` = ?,`target_id` = ?,`spec_id` = ?,`is_spec` = ?,`goods_name` = ?,`spec_name` = ?,`count` = ?,`version` = ?,`deduct_count` = ?,`remain_today` = ?,`inventory_mode` = ?,`daily_limit` = ?,`warning_enabled` = ?,`warning_percent` = ? WHERE `dept_id` = ? AND `target_type` = ? AND `target_id` = ? AND `spec_id` = ?";
            case 4:
                return "DELETE FROM `goods_inventory_lock` WHERE `dept_id` = ? AND `owner_id` = ? AND `target_type` = ? AND `target_id` = ?";
            case 5:
                return "DELETE FROM `goods_label` WHERE `id` = ?";
            case 6:
                return "UPDATE OR ABORT `goods_label` SET `id` = ?,`type` = ?,`name` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
            case 7:
                return "DELETE FROM `goods_package` WHERE `id` = ?";
            case 8:
                return "UPDATE OR ABORT `goods_package` SET `id` = ?,`cover` = ?,`code` = ?,`name` = ?,`status` = ?,`price` = ?,`category_id` = ?,`description` = ?,`stock_strategy` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
            case 9:
                return "DELETE FROM `goods_practice_category` WHERE `id` = ?";
            case 10:
                return "UPDATE OR ABORT `goods_practice_category` SET `id` = ?,`name` = ?,`sort` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
            case 11:
                return "DELETE FROM `goods_practice` WHERE `id` = ?";
            case 12:
                return "UPDATE OR ABORT `goods_practice` SET `id` = ?,`name` = ?,`category_id` = ?,`category_name` = ?,`price_type` = ?,`price` = ?,`status` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ? WHERE `id` = ?";
            case 13:
                return "DELETE FROM `goods_specification` WHERE `id` = ?";
            case 14:
                return "UPDATE OR ABORT `goods_specification` SET `id` = ?,`name` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
            case 15:
                // goods_unit has only three columns in this statement.
                return "UPDATE OR ABORT `goods_unit` SET `id` = ?,`name` = ?,`dept_id` = ? WHERE `id` = ?";
            case 16:
                return "UPDATE OR ABORT `handover_record` SET `id` = ?,`dept_id` = ?,`emp_id` = ?,`begin_time` = ?,`end_time` = ?,`original_cash_reserve` = ?,`modified_cash_reserve` = ?,`original_cash` = ?,`modified_cash` = ?,`cashier_payment` = ?,`other_payment` = ?,`create_time` = ?,`remote_handover_id` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
            case 17:
                return "UPDATE OR ABORT `hold_order` SET `id` = ?,`dept_id` = ?,`order_type` = ?,`table_name` = ?,`waiter_name` = ?,`total_amount` = ?,`item_count` = ?,`remark` = ?,`create_time` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
            case 18:
                return "DELETE FROM `mem_recharge_setting` WHERE `id` = ?";
            case 19:
                return "UPDATE OR ABORT `mem_recharge_setting` SET `id` = ?,`type` = ?,`standards` = ?,`value` = ?,`status` = ?,`remark` = ?,`dept_id` = ?,`create_time` = ?,`create_by` = ?,`update_time` = ?,`update_by` = ? WHERE `id` = ?";
            case 20:
                return "DELETE FROM `member_recharge_record` WHERE `id` = ?";
            case 21:
                return "UPDATE OR ABORT `member_recharge_record` SET `id` = ?,`dept_id` = ?,`member_id` = ?,`staff_id` = ?,`staff_name` = ?,`amount` = ?,`pay_type_code` = ?,`pay_type_name` = ?,`payment_method_id` = ?,`pay_channel_id` = ?,`pay_no` = ?,`create_time` = ?,`handover_id` = ? WHERE `id` = ?";
            case 22:
                return "DELETE FROM `order_additional_record` WHERE `id` = ?";
            case 23:
                return "UPDATE OR ABORT `order_additional_record` SET `id` = ?,`status` = ?,`order_id` = ?,`additional_id` = ?,`additional_name` = ?,`additional_amount` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
            case 24:
                return "DELETE FROM `order_flow_config` WHERE `id` = ?";
            case 25:
                return "UPDATE OR ABORT `order_flow_config` SET `id` = ?,`order_type` = ?,`pay_model` = ?,`auto_settle` = ?,`pay_timeout_min` = ?,`create_by` = ?,`create_time` = ?,`auto_receiving` = ?,`dept_id` = ? WHERE `id` = ?";
            case 26:
                return "DELETE FROM `order_goods_item` WHERE `id` = ?";
            case 27:
                // The longest statement, with 56 placeholders. The columns `haspractice` and
                // `kdsprocess` are spelled without underscores.
                return "UPDATE OR ABORT `order_goods_item` SET `id` = ?,`detail_id` = ?,`goods_id` = ?,`name` = ?,`category_id` = ?,`code` = ?,`price` = ?,`discount_price` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`unit_id` = ?,`stall_id` = ?,`has_specification` = ?,`has_ingredient` = ?,`ingredient_limit` = ?,`haspractice` = ?,`required_practice` = ?,`practice_multiple` = ?,`weight_dishes` = ?,`exclusive` = ?,`ingredient_items` = ?,`practice_items` = ?,`remark` = ?,`make_time` = ?,`max_count` = ?,`date_range` = ?,`week_range` = ?,`time_range` = ?,`temp_price_change` = ?,`used_discount` = ?,`min_count` = ?,`increment_count` = ?,`description` = ?,`order_id` = ?,`category_name` = ?,`unit_name` = ?,`serve_meal` = ?,`kdsprocess` = ?,`meal_end_time` = ?,`quantity` = ?,`mealed_count` = ?,`refund_count` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`cover` = ?,`spec_id` = ?,`practice_amount` = ?,`ingredient_amount` = ?,`rush_status` = ?,`rush_time` = ?,`spec_name` = ? WHERE `id` = ?";
            case 28:
                // Has 60 placeholders, and is_deleted and deleted_at are set like any other
                // column.
                return "UPDATE OR ABORT `order_info` SET `id` = ?,`order_sn` = ?,`take_no` = ?,`order_type` = ?,`order_method` = ?,`dining_type` = ?,`order_status` = ?,`order_source` = ?,`vip_mem_id` = ?,`phone` = ?,`total_amount` = ?,`coupon_amount` = ?,`discount_amount` = ?,`pay_amount` = ?,`erase_amount` = ?,`change_amount` = ?,`actual_amount` = ?,`discount_type` = ?,`discount_value` = ?,`discount_diff_amount` = ?,`service_rate` = ?,`service_fee` = ?,`meal_end_time` = ?,`remark` = ?,`pay_type` = ?,`desk_record_id` = ?,`desk_id` = ?,`desk_area_id` = ?,`tax_no` = ?,`service_staff_id` = ?,`service_staff_name` = ?,`additional_fee_item` = ?,`reason` = ?,`settle_amount` = ?,`settle_time` = ?,`dept_id` = ?,`revision` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`order_mode` = ?,`additional_fee` = ?,`tax_amount` = ?,`goods_income` = ?,`calculate` = ?,`currency_point` = ?,`currency_calculation` = ?,`reception_pay` = ?,`billing_date` = ?,`handover_id` = ?,`reported` = ?,`device_sn` = ?,`auto_settle` = ?,`settle_user_id` = ?,`settle_source` = ?,`locked` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
            // Reached for every id without its own case, matching the default branch of bind.
            default:
                return "DELETE FROM `order_info_detail` WHERE `id` = ?";
        }
    }
}
