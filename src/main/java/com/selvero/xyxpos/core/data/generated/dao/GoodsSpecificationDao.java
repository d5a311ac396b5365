/*
 * Declares what GoodsSpecificationDao_Impl offers for one shop's specifications, chosen by deptId:
 * reads, bulk writes and deletes, including one that returns its removed-row count.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity;

import java.util.List;

/**
 * Goods specifications of a shop.
 */
public interface GoodsSpecificationDao {
  List<GoodsSpecificationEntity> getAll(long deptId);
  List<GoodsSpecificationEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<GoodsSpecificationEntity> rows);
  void upsertAll(List<GoodsSpecificationEntity> rows);
  int deleteAllForShop(long deptId);
  void delete(GoodsSpecificationEntity entity);
}
