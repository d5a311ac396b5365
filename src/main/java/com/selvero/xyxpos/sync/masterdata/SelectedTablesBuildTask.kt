package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/** Builds the shop's tables, limited to the tables and row selectors of the given snapshots. */
private class SelectedTablesBuildTask(
    private val tableSnapshots: List<MasterDataTableSnapshot>,
    private val database: CoreRoomDatabase,
    private val shopId: Long
) : () -> Any? {
    /**
     * The table-name set keeps snapshot order and drops repeated names. Only snapshots with a
     * non-null row selector add one, and a later snapshot for the same table overrides an earlier
     * selector.
     */
    override fun invoke(): Any? = MasterDataSyncCodec.buildSelectedTables(
        database,
        shopId,
        MasterDataDistributionScope(
            tableSnapshots.mapTo(linkedSetOf()) { it.tableName },
            rowSelectors = tableSnapshots
                .mapNotNull { snapshot -> snapshot.rowSelector?.let { selector -> snapshot.tableName to selector } }
                .toMap()
        )
    )
}

/** Reads the shop's local goods catalog for the given selection. */
private class LocalGoodsCatalogReadTask(
    private val database: CoreRoomDatabase,
    private val shopId: Long,
    private val selection: List<MasterDataTableSnapshot>?
) : () -> Any? {
    override fun invoke(): Any? = MasterDataSyncCodec.readLocalGoodsCatalog(database, shopId, selection)
}
