/*
 * Immutable record of one backend acknowledgement: a department id, an order id, a revision and a
 * confirmation time in milliseconds. Equality and hashing use all four fields, so two records with
 * the same ids but a different revision or time are distinct as set members or map keys.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderBackendAcknowledgementEntity {
    public final long confirmedAtMillis;
    public final long deptId;
    public final long orderId;
    public final long revision;

    /**
     * The parameter order (deptId, orderId, revision, confirmedAtMillis) differs from the field
     * declaration order, and all four are longs, so a swapped argument still compiles.
     */
    public OrderBackendAcknowledgementEntity(long deptId, long orderId, long revision, long confirmedAtMillis) {
        this.deptId = deptId;
        this.orderId = orderId;
        this.revision = revision;
        this.confirmedAtMillis = confirmedAtMillis;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderBackendAcknowledgementEntity)) {
            return false;
        }
        OrderBackendAcknowledgementEntity orderBackendAcknowledgementEntity = (OrderBackendAcknowledgementEntity) obj;
        if (this.deptId != orderBackendAcknowledgementEntity.deptId) {
            return false;
        }
        if (this.orderId != orderBackendAcknowledgementEntity.orderId) {
            return false;
        }
        if (this.revision != orderBackendAcknowledgementEntity.revision) {
            return false;
        }
        return this.confirmedAtMillis == orderBackendAcknowledgementEntity.confirmedAtMillis;
    }

    public int hashCode() {
        // Folds the four hashes with multiplier 31 in the same field order that equals checks.
        return (((((Long.hashCode(this.deptId) * 31) + Long.hashCode(this.orderId)) * 31) + Long.hashCode(this.revision)) * 31) + Long.hashCode(this.confirmedAtMillis);
    }

    public String toString() {
        return "OrderBackendAcknowledgementEntity(deptId=" + this.deptId + ", orderId=" + this.orderId + ", revision=" + this.revision + ", confirmedAtMillis=" + this.confirmedAtMillis + ")";
    }
}
