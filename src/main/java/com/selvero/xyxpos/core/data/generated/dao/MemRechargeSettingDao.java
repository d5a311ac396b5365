package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no methods. The queries for this table are in MemRechargeSettingDao_Impl.
 */
public interface MemRechargeSettingDao {
}
