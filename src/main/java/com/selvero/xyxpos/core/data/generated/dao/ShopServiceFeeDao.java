/*
 * Declares inserting, reading by dept and deleting the service fee settings stored for a shop.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Service fee settings of a shop.
 */
public interface ShopServiceFeeDao {
  void insertAll(List<ShopServiceFeeEntity> items);
  ArrayList<ShopServiceFeeEntity> getAll(long deptId);
  void deleteAll(List<ShopServiceFeeEntity> list);
}
