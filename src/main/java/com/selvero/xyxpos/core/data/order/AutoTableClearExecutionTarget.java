/*
 * Immutable value naming one desk for automatic table clearing, with two flags about its active
 * record. equals and hashCode cover all three fields, so two targets match in sets or maps exactly
 * when the desk id and both flags agree.
 */
package com.selvero.xyxpos.core.data.order;

public final class AutoTableClearExecutionTarget {
    public final long deskId;
    public final boolean activeRecordMatches;
    public final boolean hasConflictingActiveRecord;

    public AutoTableClearExecutionTarget(long deskId, boolean activeRecordMatches, boolean hasConflictingActiveRecord) {
        this.deskId = deskId;
        this.activeRecordMatches = activeRecordMatches;
        this.hasConflictingActiveRecord = hasConflictingActiveRecord;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoTableClearExecutionTarget)) {
            return false;
        }
        AutoTableClearExecutionTarget that = (AutoTableClearExecutionTarget) other;
        // Fields are compared in declaration order, and the first difference ends the check.
        if (this.deskId != that.deskId) {
            return false;
        }
        if (this.activeRecordMatches != that.activeRecordMatches) {
            return false;
        }
        return this.hasConflictingActiveRecord == that.hasConflictingActiveRecord;
    }

    public int hashCode() {
        // Uses the usual 31-multiplier mix. For example, deskId 5 with flags true and false gives
        // (5*31+1231)*31+1237 = 44203, since Boolean.hashCode returns 1231 for true and 1237 for
        // false.
        int result = Long.hashCode(this.deskId);
        result = result * 31 + Boolean.hashCode(this.activeRecordMatches);
        result = result * 31 + Boolean.hashCode(this.hasConflictingActiveRecord);
        return result;
    }

    public String toString() {
        // Prints every field, so two unequal targets always print differently.
        return "AutoTableClearExecutionTarget(deskId=" + this.deskId + ", activeRecordMatches=" + this.activeRecordMatches + ", hasConflictingActiveRecord=" + this.hasConflictingActiveRecord + ')';
    }
}
