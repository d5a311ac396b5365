/*
 * Per-window record with a soft input mode fixed at construction and a mutable dialog count that
 * starts at 1.
 */
package com.selvero.xyxpos.core.ui.dialog;

public final class CoreDialogImeWindowController$WindowState {

    // Instance Fields
    public final int originalSoftInputMode;

    /**
     * The only field that can change after construction, and both equals and hashCode read it.
     */
    public int dialogCount;

    public CoreDialogImeWindowController$WindowState(int originalSoftInputMode) {
        this.originalSoftInputMode = originalSoftInputMode;
        this.dialogCount = 1;
    }

    // Overrides
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CoreDialogImeWindowController$WindowState)) return false;
        CoreDialogImeWindowController$WindowState windowState = (CoreDialogImeWindowController$WindowState) o;
        if (this.originalSoftInputMode != windowState.originalSoftInputMode) {
            return false;
        }
        return this.dialogCount == windowState.dialogCount;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so mode 16 with count 2 hashes to 31*16+2 =
        // 498.
        int result = 31 * Integer.hashCode(this.originalSoftInputMode);
        return Integer.hashCode(this.dialogCount) + result;
    }

    @Override
    public final String toString() {
        int count = this.dialogCount;
        StringBuilder sb = new StringBuilder("WindowState(originalSoftInputMode=");
        sb.append(this.originalSoftInputMode);
        sb.append(", dialogCount=");
        sb.append(count);
        sb.append(")");
        return sb.toString();
    }
}
