/*
 * Declares the per-shop operations, chosen by deptId, that GoodsPracticeDao_Impl provides: reads
 * by shop or by ids, bulk writes, a counted shop-wide delete and a single delete.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity;

import java.util.List;

/**
 * Practices (cooking options) of a shop.
 */
public interface GoodsPracticeDao {
  List<GoodsPracticeEntity> getAll(long deptId);
  List<GoodsPracticeEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<GoodsPracticeEntity> rows);
  void upsertAll(List<GoodsPracticeEntity> rows);
  int deleteAllForShop(long deptId);
  void delete(GoodsPracticeEntity entity);
}
