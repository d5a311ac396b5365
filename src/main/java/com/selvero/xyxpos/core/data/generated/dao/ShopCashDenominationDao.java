/*
 * Declares access to a shop's cash denomination entries: list those of one department as an
 * ArrayList, insert a list, or delete a list.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Cash denominations offered at the shop's till.
 */
public interface ShopCashDenominationDao {
  ArrayList<ShopCashDenominationEntity> getAll(long deptId);
  void insertAll(List<ShopCashDenominationEntity> items);
  void deleteAll(List<ShopCashDenominationEntity> list);
}
