package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.desk.DeskModelEntity;

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken;
import java.util.List;

/**
 * Desk models of a shop.
 */
public interface DeskModelDao {
  List<DeskModelEntity> getAll(long deptId);
  /** The models of the token's shop. */
  default List<DeskModelEntity> getAll(ShopDataScopeToken token) {
    return getAll(token.shopId);
  }
  DeskModelEntity getById(long id, long deptId);
  void insertAll(List<DeskModelEntity> rows);
}
