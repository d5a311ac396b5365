/*
 * Declares insertion of member recharge records plus lookups by record id or handover id, each
 * lookup scoped by department id.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity;

import java.util.List;

/**
 * Member recharge records of a shop.
 */
public interface MemberRechargeRecordDao {
  MemberRechargeRecordEntity getById(long id, long deptId);
  void insert(MemberRechargeRecordEntity entity);
  List<MemberRechargeRecordEntity> getByHandoverId(long handoverId, long deptId);
}
