/*
 * Declares the per-shop operations, chosen by deptId, that GoodsUnitDao_Impl carries out: reads,
 * bulk writes and deletes, one returning a count.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity;

import java.util.List;

/**
 * Goods units of a shop.
 */
public interface GoodsUnitDao {
  List<GoodsUnitEntity> getAll(long deptId);
  List<GoodsUnitEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<GoodsUnitEntity> rows);
  void upsertAll(List<GoodsUnitEntity> rows);
  int deleteAllForShop(long deptId);
  void delete(GoodsUnitEntity entity);
}
