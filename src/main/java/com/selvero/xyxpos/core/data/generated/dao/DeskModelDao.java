package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.desk.DeskModelEntity;

import java.util.List;

/**
 * Desk models of a shop.
 */
public interface DeskModelDao {
  List<DeskModelEntity> getAll(long deptId);
  DeskModelEntity getById(long id, long deptId);
  void insertAll(List<DeskModelEntity> rows);
}
