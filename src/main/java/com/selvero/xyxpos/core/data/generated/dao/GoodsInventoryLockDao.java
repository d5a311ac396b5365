package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Lock rows of goods_inventory_lock.
 */
public interface GoodsInventoryLockDao {
  /** Deletes the shop's locks last refreshed before the given UTC text; rows without update_time stay. */
  int deleteExpired(long deptId, String expiredBefore);
}
