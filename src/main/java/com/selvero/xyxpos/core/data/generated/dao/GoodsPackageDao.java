/*
 * Declares the storage calls for a shop's goods package rows: whole-shop and by-id reads, batch
 * insert and upsert, shop-wide and single-row delete, plus one lookup by id within a shop.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity;

import java.util.List;

/**
 * Goods packages (set meals) of a shop.
 */
public interface GoodsPackageDao {
  List<GoodsPackageEntity> getAll(long deptId);
  List<GoodsPackageEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<GoodsPackageEntity> rows);
  void upsertAll(List<GoodsPackageEntity> rows);
  int deleteAllForShop(long deptId);
  void delete(GoodsPackageEntity entity);
  GoodsPackageEntity getById(long id, long deptId);
}
