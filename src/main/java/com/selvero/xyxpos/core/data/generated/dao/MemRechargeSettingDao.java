/*
 * Declares batch insert and batch delete of member recharge offers, plus a lookup of all offers by
 * department id.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Member recharge offers of a shop.
 */
public interface MemRechargeSettingDao {
  void insertAll(List<MemRechargeSettingEntity> list);
  void deleteAll(List<MemRechargeSettingEntity> list);
  ArrayList<MemRechargeSettingEntity> getAll(long deptId);
}
