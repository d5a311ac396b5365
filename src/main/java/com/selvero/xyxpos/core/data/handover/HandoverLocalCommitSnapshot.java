/*
 * Bundles a handover record with the order, payment, recharge and sync-order id lists tied to it,
 * and checks them when constructed. The department id, record id and employee id must be positive,
 * and every id in the four lists must be positive too. Any breach throws IllegalArgumentException.
 * Equality, hash and text form use all five fields.
 */
package com.selvero.xyxpos.core.data.handover;

import androidx.room.RoomOpenHelper$$ExternalSyntheticOutline0;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class HandoverLocalCommitSnapshot {

    public final HandoverRecordEntity record;
    public final ArrayList<Long> orderIds;
    public final ArrayList<Long> paymentIds;
    public final ArrayList<Long> rechargeIds;
    public final ArrayList<Long> syncOrderIds;

    public HandoverLocalCommitSnapshot(
            HandoverRecordEntity record,
            ArrayList<Long> orderIds,
            ArrayList<Long> paymentIds,
            ArrayList<Long> rechargeIds,
            ArrayList<Long> syncOrderIds
    ) {
        // Fields are assigned before the checks run, but a failed check throws, so the caller
        // never receives the object.
        this.record = record;
        this.orderIds = orderIds;
        this.paymentIds = paymentIds;
        this.rechargeIds = rechargeIds;
        this.syncOrderIds = syncOrderIds;
        Long deptId = record.getDeptId();
        // A null or non-positive department id fails, and so does a record or employee id of zero
        // or less; for example deptId 0 throws even when the other ids are valid.
        if ((deptId == null || deptId <= 0L || record.getId() <= 0L || record.getEmpId() <= 0L)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // 所有关联 id 都必须为正数
        java.util.List ids = CollectionsKt.plus(CollectionsKt.plus(
                                CollectionsKt.plus(orderIds, paymentIds),
                                rechargeIds),
                        syncOrderIds);
        // Empty lists pass. The four lists are joined so that one loop checks them all, and
        // duplicate ids are not rejected.
        if (!ids.isEmpty()) {
            for (Object id : ids) {
                // Unboxes each element; a null element throws NullPointerException here instead of
                // IllegalArgumentException.
                long value = ((Number) id).longValue();
                if ((value > 0L)) {
                    continue;
                } else {
                    throw new IllegalArgumentException(
                            "Failed requirement.");
                }
            }
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HandoverLocalCommitSnapshot)) {
            return false;
        }
        HandoverLocalCommitSnapshot other = (HandoverLocalCommitSnapshot) obj;
        return record.equals(other.record) &&
                orderIds.equals(other.orderIds) &&
                paymentIds.equals(other.paymentIds) &&
                rechargeIds.equals(other.rechargeIds) &&
                syncOrderIds.equals(other.syncOrderIds);
    }

    public final int hashCode() {
        int result = record.hashCode();
        result = 31 * result + orderIds.hashCode();
        result = 31 * result + paymentIds.hashCode();
        result = 31 * result + rechargeIds.hashCode();
        return 31 * result + syncOrderIds.hashCode();
    }

    public final String toString() {
        return "HandoverLocalCommitSnapshot(record=" + record + ", orderIds=" + orderIds + ", paymentIds=" + paymentIds + ", rechargeIds=" + rechargeIds + ", syncOrderIds=" + syncOrderIds + ")";
    }
}
