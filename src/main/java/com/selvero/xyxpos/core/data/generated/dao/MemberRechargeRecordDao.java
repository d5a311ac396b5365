package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Has no members, so implementing it requires no methods.
 */
public interface MemberRechargeRecordDao {
}
