/*
 * Gives per-shop access to advertisement material rows: read all by dept id, insert a list, or
 * delete every row of that shop.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.ad.AdMaterialEntity;

import java.util.List;

/**
 * Advertisement materials of a shop.
 */
public interface AdMaterialDao {
  List<AdMaterialEntity> getAll(long deptId);
  void insertAll(List<AdMaterialEntity> rows);
  void deleteAllForShop(long deptId);
}
