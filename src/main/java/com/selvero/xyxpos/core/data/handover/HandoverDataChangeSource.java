/*
 * Lists where a handover data change came from: order payment, member recharge or shift snapshot.
 */
package com.selvero.xyxpos.core.data.handover;

/**
 * 交班数据变更来源。
 */
public enum HandoverDataChangeSource {
    ORDER_PAYMENT,
    MEMBER_RECHARGE,
    SHIFT_SNAPSHOT
}
