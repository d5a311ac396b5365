package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no methods. insertAll and getAll are reached only through ShopTaxFeeDao_Impl.
 */
public interface ShopTaxFeeDao {
}
