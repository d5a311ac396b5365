package com.selvero.xyxpos.sync.masterdata

/** Maps each lazily loaded table snapshot's name to its rows. */
private class TableRowsByNameProvider(
    private val tableSnapshotsLazy: Lazy<List<MasterDataTableSnapshot>>
) : () -> Map<String, Any?> {
    /**
     * Reading this forces the lazy load. If a table name repeats, the last snapshot's rows win.
     */
    override fun invoke(): Map<String, Any?> = tableSnapshotsLazy.value.associate { snapshot ->
        snapshot.tableName to snapshot.rows
    }
}

/** Returns the lazily loaded table snapshots. */
private class TableSnapshotsProvider(
    private val tableSnapshotsLazy: Lazy<List<MasterDataTableSnapshot>>
) : () -> List<MasterDataTableSnapshot> {
    /**
     * Shares the same Lazy, so both providers trigger one load.
     */
    override fun invoke(): List<MasterDataTableSnapshot> = tableSnapshotsLazy.value
}
