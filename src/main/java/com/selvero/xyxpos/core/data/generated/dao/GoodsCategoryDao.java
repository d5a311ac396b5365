/*
 * Declares reads and writes of goods categories, every read scoped to one shop's dept_id;
 * GoodsCategoryDao_Impl below implements it over goods_category.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity;

import java.util.List;

/**
 * Goods categories of a shop.
 */
public interface GoodsCategoryDao {
  List<GoodsCategoryEntity> getAll(long deptId);
  List<GoodsCategoryEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<GoodsCategoryEntity> rows);
  void upsertAll(List<GoodsCategoryEntity> rows);
  int deleteAllForShop(long deptId);
  void delete(GoodsCategoryEntity entity);
}
