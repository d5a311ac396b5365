package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no methods, so this DAO offers no queries.
 */
public interface AssPackageGoodsDao {
}
