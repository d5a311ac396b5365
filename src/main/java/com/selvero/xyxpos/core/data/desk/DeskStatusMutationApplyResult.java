/*
 * Immutable outcome of applying desk status changes: how many desks changed and an untyped list of
 * failures. equals, hashCode and toString all use both fields.
 */
package com.selvero.xyxpos.core.data.desk;

import java.util.ArrayList;
import java.util.List;

public final class DeskStatusMutationApplyResult {
    public final int changedCount;
    public final ArrayList failures;

    public DeskStatusMutationApplyResult(int changedCount, ArrayList failures) {
        this.changedCount = changedCount;
        this.failures = failures;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DeskStatusMutationApplyResult) {
                DeskStatusMutationApplyResult result = (DeskStatusMutationApplyResult) other;
                // Both the count and the failure list, compared element by element in order, must
                // match for two results to be equal.
                if (changedCount == result.changedCount && failures.equals(result.failures)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int getChangedCount() {
        return changedCount;
    }

    public final List getFailures() {
        return failures;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as changedCount * 31 + failures.hashCode(), consistent with equals.
        int result = Integer.hashCode(changedCount) * 31;
        return failures.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "DeskStatusMutationApplyResult(changedCount=" + changedCount + ", failures=" + failures + ")";
    }
}
