/*
 * Declares insert, read-all, lookup by id, list delete and single-row update for shop info
 * records; getAll here takes no department id.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopInfoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound shop's own record.
 */
public interface ShopInfoDao {
  void insertAll(List<ShopInfoEntity> entities);
  ArrayList<ShopInfoEntity> getAll();
  ShopInfoEntity getById(long id);
  void deleteAll(List<ShopInfoEntity> list);
  void update(ShopInfoEntity entity);
}
