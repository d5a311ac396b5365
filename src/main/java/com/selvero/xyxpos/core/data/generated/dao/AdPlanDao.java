/*
 * Gives per-shop access to advertisement plan rows: fetch all by dept id, bulk insert a list, or
 * clear one shop's plans.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.ad.AdPlanEntity;

import java.util.List;

/**
 * Advertisement plans of a shop.
 */
public interface AdPlanDao {
  List<AdPlanEntity> getAll(long deptId);
  void insertAll(List<AdPlanEntity> rows);
  void deleteAllForShop(long deptId);
}
