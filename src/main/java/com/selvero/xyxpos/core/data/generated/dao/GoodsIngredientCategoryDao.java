/*
 * Declares reads and writes of ingredient categories, each read scoped to one shop's dept_id;
 * GoodsIngredientCategoryDao_Impl below implements it over goods_ingredient_category.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity;

import java.util.List;

/**
 * Ingredient categories of a shop.
 */
public interface GoodsIngredientCategoryDao {
  List<GoodsIngredientCategoryEntity> getAll(long deptId);
  List<GoodsIngredientCategoryEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<GoodsIngredientCategoryEntity> rows);
  void upsertAll(List<GoodsIngredientCategoryEntity> rows);
  int deleteAllForShop(long deptId);
  void delete(GoodsIngredientCategoryEntity entity);
}
