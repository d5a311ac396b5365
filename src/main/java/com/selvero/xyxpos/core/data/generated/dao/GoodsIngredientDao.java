/*
 * Declares reads and writes of a shop's ingredients; getById takes the row id before dept_id, and
 * deleteAllForShop returns a row count.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Ingredients (add-ons) of a shop.
 */
public interface GoodsIngredientDao {
  ArrayList<GoodsIngredientEntity> getAll(long deptId);
  GoodsIngredientEntity getById(long id, long deptId);
  void insertAll(List<GoodsIngredientEntity> list);
  List<GoodsIngredientEntity> getByIds(long deptId, List<Long> ids);
  void upsertAll(List<GoodsIngredientEntity> rows);
  int deleteAllForShop(long deptId);
}
