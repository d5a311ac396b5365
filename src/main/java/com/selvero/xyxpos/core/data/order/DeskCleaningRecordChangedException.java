/*
 * IllegalStateException carrying a fixed code-style message and no cause.
 */
package com.selvero.xyxpos.core.data.order;

public final class DeskCleaningRecordChangedException extends IllegalStateException {
    public DeskCleaningRecordChangedException() {
        super("DESK_CLEAN_RECORD_CHANGED");
    }
}
