/*
 * Pairs a list of tax records with a list of additional records. The fields and constructor use
 * ArrayList, while the getters return List. The getters hand back the stored lists themselves, so
 * callers that modify them change this object.
 */
package com.selvero.xyxpos.core.data.order;

import java.util.ArrayList;
import java.util.List;

public final class OrderPreparedFeeRecords {
    public final ArrayList<OrderAdditionalRecordEntity> additional;
    public final ArrayList<OrderTaxRecordEntity> taxes;

    /**
     * Taxes come first and additional records second, here and in equals, hashCode and toString;
     * because both are lists of entities, swapping them goes unnoticed only if the element types
     * match.
     */
    public OrderPreparedFeeRecords(ArrayList<OrderTaxRecordEntity> taxes, ArrayList<OrderAdditionalRecordEntity> additional) {
        this.taxes = taxes;
        this.additional = additional;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderPreparedFeeRecords)) {
            return false;
        }
        OrderPreparedFeeRecords orderPreparedFeeRecords = (OrderPreparedFeeRecords) obj;
        if (this.taxes.equals(orderPreparedFeeRecords.taxes) && this.additional.equals(orderPreparedFeeRecords.additional)) {
            return true;
        }
        return false;
    }

    public final List getAdditional() {
        return this.additional;
    }

    public final List getTaxes() {
        return this.taxes;
    }

    public int hashCode() {
        return (this.taxes.hashCode() * 31) + this.additional.hashCode();
    }

    public String toString() {
        return "OrderPreparedFeeRecords(taxes=" + this.taxes + ", additional=" + this.additional + ")";
    }
}
