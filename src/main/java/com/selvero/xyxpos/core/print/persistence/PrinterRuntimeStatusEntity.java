/*
 * Immutable record of whether one printer in one shop is working. Equality and hash cover all
 * three fields, so two entries that differ only in isWorking are unequal.
 */
package com.selvero.xyxpos.core.print.persistence;

public final class PrinterRuntimeStatusEntity {

    public final long deptId;

    public final long printerId;

    /**
     * 当前 printer 是否正在工作。
     */
    public final boolean isWorking;

    public PrinterRuntimeStatusEntity(long deptId, long printerId, boolean isWorking) {
        this.deptId = deptId;
        this.printerId = printerId;
        this.isWorking = isWorking;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrinterRuntimeStatusEntity)) {
            return false;
        }
        PrinterRuntimeStatusEntity entity = (PrinterRuntimeStatusEntity) o;
        if (deptId != entity.deptId) {
            return false;
        }
        if (printerId != entity.printerId) {
            return false;
        }
        return isWorking == entity.isWorking;
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in order with a multiplier of 31. For example, deptId 1,
        // printerId 2 and isWorking true give 1*31=31, then (2+31)*31=1023, then 1231+1023=2254.
        int result = Long.hashCode(deptId) * 31;
        result = (Long.hashCode(printerId) + result) * 31;
        return Boolean.hashCode(isWorking) + result;
    }

    @Override
    public final String toString() {
        return "PrinterRuntimeStatusEntity(deptId=" + deptId + ", printerId=" + printerId
                + ", isWorking=" + isWorking + ")";
    }

}
