/*
 * Declares reads, inserts and deletes of a shop's goods; getById takes the row id first and the
 * shop's dept_id second.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Goods of a shop.
 */
public interface GoodsInfoDao {
  void insertAll(List<GoodsInfoEntity> rows);
  ArrayList<GoodsInfoEntity> getAll(long deptId);
  GoodsInfoEntity getById(long id, long deptId);
  ArrayList<GoodsInfoEntity> getByIds(long deptId, List<Long> ids);
  void delete(GoodsInfoEntity entity);
}
