package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no queries, so nothing reads or writes inventory through it.
 */
public interface GoodsInventoryDao {
}
