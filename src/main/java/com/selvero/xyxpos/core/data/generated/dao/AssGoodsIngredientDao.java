package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares nothing; AssGoodsIngredientDao_Impl supplies delete, getAll, getByGoodsIds and
 * insertAll.
 */
public interface AssGoodsIngredientDao {
}
