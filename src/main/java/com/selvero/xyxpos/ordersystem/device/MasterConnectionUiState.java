/*
 * Immutable value pair describing whether a master must be picked and whether one is already
 * known. It compares equal, and hashes, on both flags together.
 */
package com.selvero.xyxpos.ordersystem.device;

public final class MasterConnectionUiState {
    public final boolean requiresMasterSelection;
    public final boolean hasKnownMaster;

    // Defaults constructor: bit 2 of the mask means hasKnownMaster falls back to false.
    public MasterConnectionUiState(int defaultsMask, boolean hasKnownMaster) {
        // requiresMasterSelection is always false here. With mask 2 and true it yields (false,
        // false); with mask 0 and true it yields (false, true).
        this(false, (defaultsMask & 2) != 0 ? false : hasKnownMaster);
    }

    public MasterConnectionUiState(boolean requiresMasterSelection, boolean hasKnownMaster) {
        this.requiresMasterSelection = requiresMasterSelection;
        this.hasKnownMaster = hasKnownMaster;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MasterConnectionUiState)) {
            return false;
        }
        MasterConnectionUiState state = (MasterConnectionUiState) other;
        if (requiresMasterSelection != state.requiresMasterSelection) {
            return false;
        }
        return hasKnownMaster == state.hasKnownMaster;
    }

    @Override
    public final int hashCode() {
        // Uses Boolean.hashCode values 1231 and 1237; for (false, true) the hash is 1237 * 31 +
        // 1231 = 39578.
        int result = Boolean.hashCode(requiresMasterSelection) * 31;
        return Boolean.hashCode(hasKnownMaster) + result;
    }

    @Override
    public final String toString() {
        return "MasterConnectionUiState(requiresMasterSelection=" + requiresMasterSelection + ", hasKnownMaster="
                + hasKnownMaster + ")";
    }
}
