package com.selvero.xyxpos.core.data.goods

/**
 * Inventory row helper that callers reach as `WindowCompat` (merged by the shrinker into
 * androidx.core.view.WindowCompat).
 */
object WindowCompat {
    /** Each write of an inventory row advances its version by one; a row without one starts at 1. */
    fun nextGoodsInventoryVersion(version: Int?): Int = (version ?: 0) + 1

    /**
     * Decides how a remote inventory snapshot meets the local row. A snapshot without a positive
     * version, or older than the version already accepted from the current authority, is rejected;
     * a new target is taken; a local row whose change is still unpublished (dirty) keeps its
     * quantities; an identical snapshot changes nothing; the same version with other content is a
     * conflict; a newer version is taken.
     */
    fun decideRemoteInventorySnapshot(
        hasLocal: Boolean,
        acceptedVersion: Int,
        incomingVersion: Int,
        dirty: Boolean,
        sameSnapshot: Boolean,
    ): GoodsInventorySnapshotMerge = when {
        incomingVersion <= 0 -> GoodsInventorySnapshotMerge.REJECT
        !hasLocal -> GoodsInventorySnapshotMerge.APPLY
        incomingVersion < acceptedVersion -> GoodsInventorySnapshotMerge.REJECT
        dirty -> GoodsInventorySnapshotMerge.PRESERVE_LOCAL
        sameSnapshot -> GoodsInventorySnapshotMerge.NO_OP
        incomingVersion == acceptedVersion -> GoodsInventorySnapshotMerge.REJECT
        else -> GoodsInventorySnapshotMerge.APPLY
    }
}
