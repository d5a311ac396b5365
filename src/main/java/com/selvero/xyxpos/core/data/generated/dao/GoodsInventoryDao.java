/*
 * Declares the queries and writes for goods stock rows, with getByTargetBlocking built on
 * getByTargets to fetch a single row.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stock rows of goods, specifications, packages and ingredients.
 */
public interface GoodsInventoryDao {
  ArrayList<GoodsInventoryEntity> getAll(long j);
  GoodsInventoryEntity getBySpecId(long j, long j2, long j3, String str);
  ArrayList<GoodsInventoryEntity> getByTargets(long j, List list, List list2);
  void insertAll(List list);
  int update(GoodsInventoryEntity entity);
  List<GoodsInventoryEntity> getDirty(long deptId, String targetType, Long targetId);

  /** The shop's stock row of one target, or null. */
  default GoodsInventoryEntity getByTargetBlocking(String targetType, long targetId, long deptId) {
    // Wraps the one type and one id in single-element lists. Note that getByTargets takes deptId
    // first, unlike this method. When several rows match, only the first in getByTargets' returned
    // order is kept.
    List<GoodsInventoryEntity> rows = getByTargets(deptId, java.util.Collections.singletonList(targetType), java.util.Collections.singletonList(targetId));
    return rows.isEmpty() ? null : rows.get(0);
  }
}
