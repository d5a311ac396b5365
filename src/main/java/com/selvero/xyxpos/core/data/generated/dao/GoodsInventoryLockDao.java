package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no members, so implementations provide no query methods.
 */
public interface GoodsInventoryLockDao {
}
