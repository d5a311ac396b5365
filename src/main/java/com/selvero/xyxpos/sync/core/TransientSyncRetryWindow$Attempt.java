package com.selvero.xyxpos.sync.core;

import java.util.LinkedHashSet;

/**
 * Value pairing an attempt count with its target set. Equality and hash depend on both.
 */
public final class TransientSyncRetryWindow$Attempt {
    public final int count;
    public final LinkedHashSet targets;

    public TransientSyncRetryWindow$Attempt(int count, LinkedHashSet targets) {
        this.count = count;
        this.targets = targets;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TransientSyncRetryWindow$Attempt) {
            TransientSyncRetryWindow$Attempt attempt = (TransientSyncRetryWindow$Attempt) obj;
            // Set equality ignores insertion order, so targets {a, b} and {b, a} compare equal.
            if (this.count != attempt.count || !this.targets.equals(attempt.targets)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Computed as 31 * count + targets hash. The set is mutable, so changing it after use as a
        // map key changes the hash.
        return (Integer.hashCode(this.count) * 31) + this.targets.hashCode();
    }

    @Override
    public String toString() {
        return "Attempt(count=" + this.count + ", targets=" + this.targets + ")";
    }
}
