/*
 * Carries four row counts from a database reset as an immutable value: orderCount,
 * deskRecordCount, deskCount and inventoryCount. Equality, hashing and the text form all use
 * exactly these four counts, so two results with the same numbers are interchangeable as map keys
 * or in assertions.
 */
package com.selvero.xyxpos.core.data.reset;

public final class BusinessDataResetDatabaseResult {
    public final int orderCount;

    public final int deskRecordCount;

    public final int deskCount;

    public final int inventoryCount;

    public BusinessDataResetDatabaseResult(final int orderCount, final int deskRecordCount,
            final int deskCount, final int inventoryCount) {
        super();
        this.orderCount = orderCount;
        this.deskRecordCount = deskRecordCount;
        this.deskCount = deskCount;
        this.inventoryCount = inventoryCount;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(other instanceof BusinessDataResetDatabaseResult)) {
            return false;
        }
        final com.selvero.xyxpos.core.data.reset.BusinessDataResetDatabaseResult that = (com.selvero.xyxpos.core.data.reset.BusinessDataResetDatabaseResult) other;
        if (orderCount != that.orderCount) {
            return false;
        }
        if (deskRecordCount != that.deskRecordCount) {
            return false;
        }
        if (deskCount != that.deskCount) {
            return false;
        }
        if (inventoryCount != that.inventoryCount) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the counts left to right with multiplier 31; for counts 1, 2, 3, 4 this gives
        // ((1*31+2)*31+3)*31+4 = 31810, and large counts wrap around in int arithmetic without
        // error.
        return ((((Integer.hashCode(orderCount) * 31 + Integer.hashCode(deskRecordCount)) * 31 + Integer.hashCode(deskCount)) * 31) + Integer
                .hashCode(inventoryCount));
    }

    @Override
    public final String toString() {
        return "BusinessDataResetDatabaseResult(orderCount=" + orderCount + ", deskRecordCount="
                + deskRecordCount + ", deskCount=" + deskCount + ", inventoryCount="
                + inventoryCount + ")";
    }

}
