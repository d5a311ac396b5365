package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no members, so callers reach the handover queries through the implementation.
 */
public interface HandoverRecordDao {
}
