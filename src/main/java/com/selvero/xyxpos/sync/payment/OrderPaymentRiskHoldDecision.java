/*
 * Immutable pair of a flag saying whether the risk-hold outcome may be synced and the resulting
 * lease state, compared and hashed by value.
 */
package com.selvero.xyxpos.sync.payment;

/**
 * 风控终态化后的租约收敛结果。
 */
public final class OrderPaymentRiskHoldDecision {
    /**
     * 是否允许同步风控冻结结果
     */
    public final boolean accepted;
    /**
     * 风控处理后的租约状态
     */
    public final OrderPaymentSessionLeaseState state;

    public OrderPaymentRiskHoldDecision(boolean accepted, OrderPaymentSessionLeaseState state) {
        this.accepted = accepted;
        this.state = state;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrderPaymentRiskHoldDecision)) {
            return false;
        }
        OrderPaymentRiskHoldDecision other = (OrderPaymentRiskHoldDecision) o;
        // Assumes state is non-null; a null state makes both equals and hashCode throw
        // NullPointerException.
        return accepted == other.accepted && state.equals(other.state);
    }

    @Override
    public final int hashCode() {
        // Example: accepted true hashes to 1231, so the result is 1231 * 31 plus the state's hash.
        return Boolean.hashCode(accepted) * 31 + state.hashCode();
    }

    @Override
    public final String toString() {
        return "OrderPaymentRiskHoldDecision(accepted=" + accepted + ", state=" + state + ")";
    }
}
