/*
 * Declares reading a shop's erase configuration rows by department id and inserting or deleting
 * them as lists, as ShopEraseConfigDao_Impl implements.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rounding (erase) rules of a shop.
 */
public interface ShopEraseConfigDao {
  ArrayList<ShopEraseConfigEntity> getAll(long deptId);
  void insertAll(List<ShopEraseConfigEntity> items);
  void deleteAll(List<ShopEraseConfigEntity> list);
}
