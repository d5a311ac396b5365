/*
 * Declares tax-setting storage: batch insert, lookup of one deptId's rows, and batch delete.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tax settings of a shop.
 */
public interface ShopTaxFeeDao {
  void insertAll(List<ShopTaxFeeEntity> items);
  ArrayList<ShopTaxFeeEntity> getAll(long deptId);
  void deleteAll(List<ShopTaxFeeEntity> list);
}
