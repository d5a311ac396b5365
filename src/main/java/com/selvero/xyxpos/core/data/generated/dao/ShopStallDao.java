/*
 * Declares stall storage: batch insert, lookup of every stall for one deptId, and batch delete of
 * given stalls.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopStallEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stalls (kitchen sections) of a shop.
 */
public interface ShopStallDao {
  void insertAll(List<ShopStallEntity> items);
  ArrayList<ShopStallEntity> getAll(long deptId);
  void deleteAll(List<ShopStallEntity> list);
}
