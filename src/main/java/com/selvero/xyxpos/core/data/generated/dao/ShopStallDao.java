package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no methods. insertAll and getAll are reached only through ShopStallDao_Impl.
 */
public interface ShopStallDao {
}
