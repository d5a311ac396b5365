package com.selvero.xyxpos.sync.masterdata

/**
 * One table of a master-data snapshot. Every field but tableName defaults to empty or null;
 * malformedRows and unreadableTableJson keep what could not be read on receipt.
 */
data class MasterDataTableSnapshot(
    val tableName: String,
    val rows: List<Map<String, Any?>> = emptyList(),
    val rowSelector: MasterDataRowSelector? = null,
    val tableVersion: String? = null,
    val versionUpdatedAt: String? = null,
    val malformedRows: List<MasterDataMalformedRow> = emptyList(),
    val unreadableTableJson: String? = null,
) {
    /**
     * Takes the first row that yields a store_id, or failing that a shop_id, through parseInstant;
     * null when rows is empty or no row yields either.
     */
    val shopId: Long?
        get() = rows.mapNotNull { (MasterDataTimestamp.parseInstant(it["store_id"])?.toEpochMilli()
            ?: MasterDataTimestamp.parseInstant(it["shop_id"])?.toEpochMilli()) }.firstOrNull()

    val storeId: Long?
        get() = rows.mapNotNull { MasterDataTimestamp.parseInstant(it["store_id"])?.toEpochMilli() }
            .firstOrNull()

    val deptId: Long?
        get() = rows.mapNotNull { MasterDataTimestamp.parseInstant(it["dept_id"])?.toEpochMilli() }
            .firstOrNull()
}
