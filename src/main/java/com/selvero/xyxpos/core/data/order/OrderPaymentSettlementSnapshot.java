/*
 * Pairs a list of lines with an insertion-ordered set of terminal payment ids. Both collections
 * are stored by reference and remain mutable, so a caller's later changes show up in equals,
 * hashCode and toString.
 */
package com.selvero.xyxpos.core.data.order;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class OrderPaymentSettlementSnapshot {
    public final ArrayList lines;
    public final LinkedHashSet terminalPaymentIds;

    public OrderPaymentSettlementSnapshot(ArrayList lines, LinkedHashSet terminalPaymentIds) {
        this.lines = lines;
        this.terminalPaymentIds = terminalPaymentIds;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderPaymentSettlementSnapshot)) {
            return false;
        }
        OrderPaymentSettlementSnapshot orderPaymentSettlementSnapshot = (OrderPaymentSettlementSnapshot) obj;
        // The lines compare element by element in list order, while the ids compare as sets, so
        // the insertion order of ids does not affect equality or the hash.
        if (this.lines.equals(orderPaymentSettlementSnapshot.lines) && this.terminalPaymentIds.equals(orderPaymentSettlementSnapshot.terminalPaymentIds)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return (this.lines.hashCode() * 31) + this.terminalPaymentIds.hashCode();
    }

    public String toString() {
        return "OrderPaymentSettlementSnapshot(lines=" + this.lines + ", terminalPaymentIds=" + this.terminalPaymentIds + ")";
    }
}
