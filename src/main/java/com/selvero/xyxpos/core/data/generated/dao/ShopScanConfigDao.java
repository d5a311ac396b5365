/*
 * Declares inserting, reading by dept and deleting the scan-to-order settings stored for a shop.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan-to-order settings of a shop.
 */
public interface ShopScanConfigDao {
  void insertAll(List<ShopScanConfigEntity> list);
  ArrayList<ShopScanConfigEntity> getAll(long deptId);
  void deleteAll(List<ShopScanConfigEntity> list);
}
