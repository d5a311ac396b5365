/*
 * Counts of ad snapshot rows inserted or updated and rows deleted in one round, with value
 * equality over both counts.
 */
package com.selvero.xyxpos.core.data.ad;

/**
 * 广告快照增量变更集合。
 */
public final class AdSnapshotChangeSet {

    public final int insertedOrUpdatedCount;
    public final int deletedCount;

    public AdSnapshotChangeSet(int insertedOrUpdatedCount,
                               int deletedCount) {
        this.insertedOrUpdatedCount = insertedOrUpdatedCount;
        this.deletedCount = deletedCount;
    }

    /**
     * 判断本轮广告快照是否真的发生了变化。
     *
     * <p>只要插入/更新条数或删除条数任一大于 0，就认为发生变化。</p>
     */
    public boolean getChanged() {
        // Only positive counts signal a change: (0, 0) gives false, (0, 2) gives true, and
        // negative counts alone also give false.
        return insertedOrUpdatedCount > 0 || deletedCount > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdSnapshotChangeSet)) return false;
        AdSnapshotChangeSet that = (AdSnapshotChangeSet) o;
        if (this.insertedOrUpdatedCount != that.insertedOrUpdatedCount) return false;
        return this.deletedCount == that.deletedCount;
    }

    @Override
    public int hashCode() {
        // Combines the two counts with multiplier 31, so (2, 3) hashes to 2 * 31 + 3 = 65,
        // matching the fields equals compares.
        int result = Integer.hashCode(this.insertedOrUpdatedCount);
        result = 31 * result + Integer.hashCode(this.deletedCount);
        return result;
    }

    @Override
    public String toString() {
        return "AdSnapshotChangeSet(insertedOrUpdatedCount=" + this.insertedOrUpdatedCount + ", deletedCount=" + this.deletedCount + ")";
    }
}
