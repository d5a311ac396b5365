/*
 * Declares shop-scoped access to goods specification rows: bulk insert, single delete, lookup of
 * one row by id within a shop, all of a shop's rows, or rows for chosen goods ids.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity;

import java.util.ArrayList;
import java.util.List;

public interface AssGoodsSpecificationDao {
  void insertAll(List<AssGoodsSpecificationEntity> specList);
  void delete(AssGoodsSpecificationEntity spec);
  AssGoodsSpecificationEntity getById(long id, long deptId);
  ArrayList<AssGoodsSpecificationEntity> getAll(long deptId);
  ArrayList<AssGoodsSpecificationEntity> getByGoodsIds(long deptId, List<Long> goodsIds);
}
