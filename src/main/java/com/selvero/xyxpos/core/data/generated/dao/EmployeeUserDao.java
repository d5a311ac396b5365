/*
 * Lists, looks up, bulk-inserts and deletes the staff accounts of one shop, by shop and user ids
 * or one row at a time.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity;

import java.util.List;

/**
 * Staff accounts of a shop.
 */
public interface EmployeeUserDao {
  List<EmployeeUserEntity> getAll(long deptId);
  EmployeeUserEntity getById(long id, long deptId);
  List<EmployeeUserEntity> getByIds(long deptId, List<Long> ids);
  void insertAll(List<EmployeeUserEntity> rows);
  void deleteAllForShop(long deptId);
  void delete(EmployeeUserEntity entity);
}
