package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Lock rows of goods_inventory_lock.
 */
public interface GoodsInventoryLockDao {
  /** Deletes the shop's locks last refreshed before the given UTC text; rows without update_time stay. */
  int deleteExpired(long deptId, String expiredBefore);

  /** The locks one owner holds in the shop. */
  java.util.List<com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity> getLockBySourceBlocking(String ownerId, long deptId);

  /** Every other owner's lock rows in the shop, as (target, count) rows; the caller sums them per target. */
  java.util.ArrayList<com.selvero.xyxpos.core.data.goods.GoodsInventoryLockedTotal> getLockedSumExcluding(String ownerId, long deptId);

  /** Releases the given locks: their rows are removed (a lock whose count went to zero). */
  void updateMultipleBlocking(java.util.List<com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity> entities);

  /** Writes the given locks, replacing the stored rows of the same owner and target. */
  void insertBlocking(java.util.List<com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity> entities);
}
