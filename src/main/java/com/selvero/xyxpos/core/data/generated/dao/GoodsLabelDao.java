/*
 * Declares reads, plain and upsert batch writes, and deletes for a shop's goods label rows, with
 * reads and the shop-wide delete scoped by deptId.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsLabelEntity;

import java.util.List;

/**
 * Goods labels of a shop.
 */
public interface GoodsLabelDao {
  List<GoodsLabelEntity> getAll(long deptId);
  List<GoodsLabelEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<GoodsLabelEntity> rows);
  void upsertAll(List<GoodsLabelEntity> rows);
  int deleteAllForShop(long deptId);
  void delete(GoodsLabelEntity entity);
}
