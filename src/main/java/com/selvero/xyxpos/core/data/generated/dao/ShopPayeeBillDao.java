/*
 * Declares inserting, reading by dept and deleting the receipt header settings stored for a shop.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Receipt header settings of a shop.
 */
public interface ShopPayeeBillDao {
  void insertAll(List<ShopPayeeBillEntity> list);
  ArrayList<ShopPayeeBillEntity> getAll(long deptId);
  void deleteAll(List<ShopPayeeBillEntity> list);
}
