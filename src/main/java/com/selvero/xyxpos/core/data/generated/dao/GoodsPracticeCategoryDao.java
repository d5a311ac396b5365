/*
 * Declares what GoodsPracticeCategoryDao_Impl serves for one shop, chosen by deptId: reads, bulk
 * writes and deletes, one of which returns how many rows it removed.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity;

import java.util.List;

/**
 * Practice categories of a shop.
 */
public interface GoodsPracticeCategoryDao {
  List<GoodsPracticeCategoryEntity> getAll(long deptId);
  List<GoodsPracticeCategoryEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<GoodsPracticeCategoryEntity> rows);
  void upsertAll(List<GoodsPracticeCategoryEntity> rows);
  int deleteAllForShop(long deptId);
  void delete(GoodsPracticeCategoryEntity entity);
}
