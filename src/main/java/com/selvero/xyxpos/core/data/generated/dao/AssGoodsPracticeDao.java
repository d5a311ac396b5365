package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares nothing; AssGoodsPracticeDao_Impl supplies delete, getAll, getByGoodsIds and insertAll.
 */
public interface AssGoodsPracticeDao {
}
