/*
 * Immutable pair of a printer id and whether that printer is working; equality and hashing use
 * both fields.
 */
package com.selvero.xyxpos.core.print.model;

public final class PrinterRuntimeStatus {
    public final boolean isWorking;
    public final long printerId;

    public PrinterRuntimeStatus(long printerId, boolean isWorking) {
        this.printerId = printerId;
        this.isWorking = isWorking;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrinterRuntimeStatus)) {
            return false;
        }
        PrinterRuntimeStatus printerRuntimeStatus = (PrinterRuntimeStatus) other;
        if (this.printerId != printerRuntimeStatus.printerId) {
            return false;
        }
        return this.isWorking == printerRuntimeStatus.isWorking;
    }

    public final int hashCode() {
        // Long.hashCode(id) times 31 plus Boolean.hashCode(flag). For example, id 1 working gives
        // 31 + 1231 = 1262.
        return Boolean.hashCode(this.isWorking) + (Long.hashCode(this.printerId) * 31);
    }

    public final String toString() {
        return "PrinterRuntimeStatus(printerId=" + this.printerId + ", isWorking=" + this.isWorking + ")";
    }
}
