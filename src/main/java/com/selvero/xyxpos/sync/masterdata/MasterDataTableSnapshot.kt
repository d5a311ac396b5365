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

    /** This snapshot with only the rows that pass [predicate]. */
    fun filterRows(predicate: (Map<String, Any?>) -> Boolean): MasterDataTableSnapshot =
        copy(rows = rows.filter(predicate))

    /**
     * The rows as they arrived: the decoded rows with each malformed row put back at its original
     * index.
     */
    fun rawRows(): List<Any?> {
        val result = ArrayList<Any?>(rows)
        malformedRows.sortedBy { it.index }.forEach { result.add(it.index.coerceAtMost(result.size), it.raw) }
        return result
    }

    val deptId: Long?
        get() = rows.mapNotNull { MasterDataTimestamp.parseInstant(it["dept_id"])?.toEpochMilli() }
            .firstOrNull()
}
