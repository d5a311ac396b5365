package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares nothing; AssGoodsLabelDao_Impl supplies delete, getAll, getByGoodsIds and insertAll.
 */
public interface AssGoodsLabelDao {
}
