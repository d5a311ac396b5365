/*
 * Immutable pair of a flag saying whether remote order creation is granted and the current session
 * lease state, compared and hashed by value.
 */
package com.selvero.xyxpos.sync.payment;

/**
 * 本地支付会话准入判断结果。
 */
public final class OrderPaymentSessionClaimDecision {
    /**
     * 是否允许进入远端建单
     */
    public final boolean granted;
    /**
     * 当前会话状态
     */
    public final OrderPaymentSessionLeaseState state;

    public OrderPaymentSessionClaimDecision(boolean granted, OrderPaymentSessionLeaseState state) {
        this.granted = granted;
        this.state = state;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrderPaymentSessionClaimDecision)) {
            return false;
        }
        OrderPaymentSessionClaimDecision other = (OrderPaymentSessionClaimDecision) o;
        // Both fields must match; state must be non-null here and in hashCode, or a
        // NullPointerException is thrown.
        return granted == other.granted && state.equals(other.state);
    }

    @Override
    public final int hashCode() {
        // Example: granted false hashes to 1237, so the result is 1237 * 31 plus the state's hash.
        return Boolean.hashCode(granted) * 31 + state.hashCode();
    }

    @Override
    public final String toString() {
        return "OrderPaymentSessionClaimDecision(granted=" + granted + ", state=" + state + ")";
    }
}
