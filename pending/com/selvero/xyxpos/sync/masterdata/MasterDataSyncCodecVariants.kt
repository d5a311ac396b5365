/*
 * Describes and builds master-data snapshots of one shop. Each snapshot pairs per-table row
 * snapshots with a config snapshot of background sync tasks. Builders produce a snapshot for the
 * whole shop or for chosen stores, and filtering helpers narrow which tables a snapshot carries.
 * Paging types cover offset-based and signature-based page exchanges; completion is judged against
 * a checksum row count when one is present. Per-table version info is read from snapshot rows and
 * flattened into a pipe-joined signature. A table-to-selector-column map and an envelope builder
 * that refuses a snapshot whose shop changed mid-build complete the set.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/*
 * Spare: declarations that stood in MasterDataSyncCodec.kt and belong to another product variant
 * (a store/shop snapshot with versions and paging, and a row-selector map over that variant's
 * schema, CoreSchemaDefinition). Nothing in this build names them, and the types they use
 * (MasterDataSnapshotMode, MasterDataSyncRuntime, BackgroundConfigSyncTask, BackgroundTaskKeyRegistry,
 * MasterDataTableName ...) are not in it.
 */

data class MasterDataShopConfigSnapshot(
    val fullSync: Boolean,
    val tasks: List<BackgroundConfigSyncTask> = emptyList()
)

/**
 * version defaults to null. The default config snapshot asks for a full sync with no tasks.
 */
data class MasterDataShopSnapshot(
    val shopId: Long,
    val version: String? = null,
    val configSnapshot: MasterDataShopConfigSnapshot = MasterDataShopConfigSnapshot(fullSync = true),
    val tables: List<MasterDataTableSnapshot>
)

/**
 * count is the number of rows the source expects for the table; maxUpdatedAt may be null.
 */
data class MasterDataSyncChecksum(
    val table: String,
    val count: Long,
    val maxUpdatedAt: String?
)

/**
 * Offset paging with defaults of offset 0 and 100 rows per page.
 */
data class MasterDataSyncPageRequest(
    val shopId: Long,
    val storeId: Long,
    val lastSyncAt: String?,
    val offset: Int = 0,
    val limit: Int = 100
)

data class MasterDataSyncTableChanges(
    val name: String,
    val rows: List<Map<String, Any?>>
)

/**
 * nextOffset is where the following page starts; hasMore is the source's own flag.
 */
data class MasterDataSyncPageResponse(
    val shopId: Long,
    val storeId: Long,
    val syncVersion: String,
    val generatedAt: String?,
    val checksum: MasterDataSyncChecksum?,
    val changes: MasterDataSyncTableChanges,
    val hasMore: Boolean,
    val nextOffset: Int
)

/**
 * True when the source flags more pages or when nextOffset is still below the checksum count. For
 * example, hasMore false, nextOffset 100 and count 250 still give true.
 */
fun MasterDataSyncPageResponse.hasMoreChanges(): Boolean =
    hasMore || (checksum != null && nextOffset < checksum.count)

/**
 * With a checksum, this page's row count must also equal the count: 100 rows with count 100 and
 * nextOffset 100 is complete, while count 250 is not. Only rows in this page are counted, not rows
 * from earlier pages.
 */
fun MasterDataSyncPageResponse.isComplete(): Boolean =
    if (checksum == null) {
        !hasMoreChanges()
    } else {
        !hasMoreChanges() && changes.rows.size.toLong() == checksum.count
    }


internal object MasterDataSyncCodecVariantSelectors {
        /**
         * For each table, the column that selects its rows: ID for shop info, employee positions
         * and users, local material files and ad file configs; DEPT_ID for every other table
         * listed.
         */
        @JvmField
        val SUPPORTED_ROW_SELECTORS = mapOf(
            CoreSchemaDefinition.TABLE_SHOP_INFO to setOf(MasterDataRowSelectorColumn.ID),
            CoreSchemaDefinition.TABLE_EMPLOYEE_POSITION to setOf(MasterDataRowSelectorColumn.ID),
            CoreSchemaDefinition.TABLE_EMPLOYEE_USER to setOf(MasterDataRowSelectorColumn.ID),
            CoreSchemaDefinition.TABLE_DEPARTMENT to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_CATEGORY to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_UNIT to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_COUPON to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_COUPON_SCOPE to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_COUPON_TIME_PERIOD to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_PRODUCT to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_PRODUCT_UNIT to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_PRODUCT_IMAGE to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_PRODUCT_COMPONENT_ITEM to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_PRODUCT_SPEC_ITEM to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_PRODUCT_SPEC_OPTION to setOf(MasterDataRowSelectorColumn.DEPT_ID),
            CoreSchemaDefinition.TABLE_LOCAL_MATERIAL_FILE to setOf(MasterDataRowSelectorColumn.ID),
            CoreSchemaDefinition.TABLE_AD_FILE_CONFIG to setOf(MasterDataRowSelectorColumn.ID)
        )
}

/**
 * Loads the shop's current table version and builds the snapshot stamped with it.
 */
fun buildMasterDataShopSnapshot(
    coreRoomDatabase: CoreRoomDatabase,
    shopId: Long,
    mode: MasterDataSnapshotMode
): MasterDataShopSnapshot {
    val version = MasterDataSyncRuntime.loadCurrentTableVersion(coreRoomDatabase, shopId)
    return buildMasterDataShopSnapshotWithVersion(coreRoomDatabase, shopId, version, mode)
}

fun buildMasterDataShopSnapshotWithVersion(
    coreRoomDatabase: CoreRoomDatabase,
    shopId: Long,
    version: String,
    mode: MasterDataSnapshotMode
): MasterDataShopSnapshot {
    // The config snapshot is built first because its task list decides which table snapshots are
    // built.
    val configSnapshot = buildConfigSnapshot(coreRoomDatabase, shopId, mode)
    return MasterDataShopSnapshot(
        shopId = shopId,
        version = version,
        configSnapshot = configSnapshot,
        tables = buildMasterDataTableSnapshots(coreRoomDatabase, shopId, configSnapshot.tasks)
    )
}

/**
 * Non-null store ids across all tables, deduplicated and kept in first-seen order.
 */
fun MasterDataShopSnapshot.storeIds(): List<Long> =
    tables.mapNotNull(MasterDataTableSnapshot::storeId).distinct()

/**
 * Non-null dept ids across all tables, deduplicated and kept in first-seen order.
 */
fun MasterDataShopSnapshot.deptIds(): List<Long> =
    tables.mapNotNull(MasterDataTableSnapshot::deptId).distinct()

/**
 * Builds a snapshot limited to the given stores. The result is null only in CHANGES_ONLY mode when
 * no table and no task matches.
 */
fun buildMasterDataShopSnapshotForStores(
    coreRoomDatabase: CoreRoomDatabase,
    shopId: Long,
    storeIds: Collection<Long>,
    mode: MasterDataSnapshotMode
): MasterDataShopSnapshot?{


    // Drops zero and negative ids, removes duplicates and sorts, so [3, 0, 3, -1, 2] becomes [2,
    // 3].
    val explicitStoreIds = storeIds
        .mapNotNull { it.takeIf { value -> value > 0L } }
        .distinct()
        .sorted()

    // With no positive store id left, the whole-shop snapshot is returned instead of an empty one.
    if (explicitStoreIds.isEmpty()) {
        return buildMasterDataShopSnapshot(coreRoomDatabase, shopId, mode)
    }

    // Every table is built, then filtered. Tables that end up empty, or whose child rows fail
    // hasCarrierChildRows, are dropped.
    val filteredTables = buildMasterDataTableSnapshots(coreRoomDatabase, shopId, MasterDataSyncTaskType.ALL).map { snapshot ->
        if (snapshot.tableName == "deleted_record") {
            // The deleted_record table keeps all its rows regardless of store.
            snapshot
        } else {
            // A row's store comes from store_id, then shop_id, else 0. Because the id list holds
            // only positive values, a row resolving to 0 never matches.
            val matchingRows = snapshot.rows.filter { explicitStoreIds.containsLong(it.storeIdOf()) }
            snapshot.copy(rows = matchingRows)
        }
    }.filter(MasterDataTableSnapshot::hasCarrierChildRows)

    var task = emptyList<BackgroundConfigSyncTask>()
    if (shouldSyncConfig(mode)) {
        // Tasks are included only when the mode syncs config, and only those for the selected
        // stores.
        task = BackgroundTaskKeyRegistry.syncTasksForShop(shopId).filter { it.storeId in explicitStoreIds }
    }

    // In CHANGES_ONLY mode, a snapshot with no tables and no tasks is reported as null rather than
    // sent empty.
    if (filteredTables.isEmpty() && task.isEmpty() && mode == MasterDataSnapshotMode.CHANGES_ONLY) {
        return null
    }

    // This snapshot carries no version, so it keeps the null default.
    return MasterDataShopSnapshot(
        shopId = shopId,
        configSnapshot = MasterDataShopConfigSnapshot(
            fullSync = mode == MasterDataSnapshotMode.FULL,
            tasks = task
        ),
        tables = if (mode == MasterDataSnapshotMode.FULL) MasterDataManifest.tables.map { tableName ->
            filteredTables.singleOrNull { it.tableName == tableName } ?: MasterDataTableSnapshot(
                tableName = tableName,
                rows = emptyList()
            )
        } else {
            // Other modes carry only the tables that survived filtering.
            filteredTables
        }
    )
}

/**
 * An empty table fails. For the four goods child tables, the table fails if any row's goods_id
 * parses to epoch millisecond 0. For ass_package_goods, the same holds for package_id or goods_id.
 * Any other non-empty table passes.
 */
fun MasterDataTableSnapshot.hasCarrierChildRows(): Boolean {
    if (rows.isEmpty()) return false
    return when (tableName) {
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_goods_label" -> rows.none { MasterDataTimestamp.parseInstant(it["goods_id"])?.toEpochMilli() == 0L }

        "ass_package_goods" -> rows.none { row ->
            MasterDataTimestamp.parseInstant(row["package_id"])?.toEpochMilli() == 0L ||
                MasterDataTimestamp.parseInstant(row["goods_id"])?.toEpochMilli() == 0L
        }

        else -> true
    }
}




/**
 * The lookup falls back from store_id to shop_id, and to 0 when neither parses.
 */
private fun Map<String, Any?>.storeIdOf(): Long =
    MasterDataTimestamp.parseInstant(this["store_id"])?.toEpochMilli()
        ?: MasterDataTimestamp.parseInstant(this["shop_id"])?.toEpochMilli()
        ?: 0L

/**
 * Linear scan over the list.
 */
private fun List<Long>.containsLong(value: Long): Boolean = any { it == value }

data class MasterDataTableVersionInfo(
    val tableName: String,
    val rowCount: Long = 0,
    val maxUpdatedAt: String? = null,
    val maxChangeToken: String? = null,
    val deleteCount: Long = 0,
    val versionBasisAt: String = "",
    val recordVersion: String = ""
) {
    /**
     * versionBasisAt and recordVersion are ignored when deciding whether a table is empty.
     */
    fun isEmpty(): Boolean = rowCount <= 0 && maxUpdatedAt.isNullOrBlank() && maxChangeToken.isNullOrBlank() && deleteCount <= 0
}

/**
 * Keyset paging: afterSignature marks where the next page starts. The expected timestamps default
 * to empty strings and the upstream paging fields to 0.
 */
data class TableSyncPageRequest(
    val shopId: Long,
    val tableName: String,
    val afterSignature: String?,
    val pageSize: Int,
    val createdAtExpected: String = "",
    val updatedAtExpected: String = "",
    val upstreamPageNo: Int = 0,
    val upstreamPageSize: Int = 0
)

data class TablePageRowRef(
    val signature: String,
    val id: String = ""
)

/**
 * A page of rows with continuation data: the signature to resume after, deleted ids, expected
 * totals and the page's row references.
 */
data class TableSyncPageResponse(
    val rows: List<Map<String, Any?>>,
    val hasMore: Boolean,
    val nextAfterSignature: String? = null,
    val deletedIds: List<String> = emptyList(),
    val expectedRowCount: Long = 0,
    val expectedChecksum: String = "",
    val totalPages: Int = 0,
    val pageRows: List<TablePageRowRef> = emptyList()
)

/**
 * Six key=value parts joined by "|", with null timestamps written as empty text. For example, 5
 * rows and nothing else give
 * rowCount=5|maxUpdatedAt=|maxChangeToken=|deleteCount=0|versionBasisAt=|recordVersion=.
 */
fun MasterDataTableVersionInfo.versionSignature(): String =
    listOf(
        "rowCount=$rowCount",
        "maxUpdatedAt=${maxUpdatedAt.orEmpty()}",
        "maxChangeToken=${maxChangeToken.orEmpty()}",
        "deleteCount=$deleteCount",
        "versionBasisAt=$versionBasisAt",
        "recordVersion=$recordVersion"
    ).joinToString("|")

/**
 * limit is raised to at least 1 for both page sizes, so 0 becomes 1. offset, storeId and
 * lastSyncAt are not carried over.
 */
fun MasterDataSyncPageRequest.asTableSyncPageRequest(
    tableName: String,
    afterSignature: String?,
    upstreamPageNo: Int
): TableSyncPageRequest =
    TableSyncPageRequest(
        shopId = shopId,
        tableName = tableName,
        afterSignature = afterSignature,
        pageSize = maxOf(limit, 1),
        upstreamPageNo = upstreamPageNo,
        upstreamPageSize = maxOf(limit, 1)
    )

/**
 * Reads version info from the first row of the only table with this name. Returns null when there
 * is no such table, more than one, or no rows.
 */
fun MasterDataShopSnapshot.versionInfoOf(tableName: String): MasterDataTableVersionInfo? =
    tables.singleOrNull { it.tableName == tableName }?.rows?.firstOrNull()?.toVersionInfo(tableName)

/**
 * deleted_record never counts. Any other table needs a row with at least one of id, goods_id,
 * practice_cate_id or plan_id set.
 */
private fun MasterDataTableSnapshot.hasDataRows(): Boolean =
    tableName != "deleted_record" && rows.any { row ->
        row["id"] != null || row["goods_id"] != null || row["practice_cate_id"] != null || row["plan_id"] != null
    }

/**
 * Keeps only named tables that have data rows, so deleted_record is always dropped here.
 */
fun MasterDataShopSnapshot.filteredForTables(tableNames: Collection<String>): MasterDataShopSnapshot {
    val tableNameSet = tableNames.toSet()
    return copy(
        tables = tables.filter(MasterDataTableSnapshot::hasDataRows).filter { it.tableName in tableNameSet },
        configSnapshot = if (MasterDataTableName.CORE_KEY_VALUE in tableNameSet) {
            configSnapshot
        } else {
            MasterDataShopConfigSnapshot(fullSync = false)
        }
    )
}

/**
 * Keeps every table in MasterDataTableName.ALL except the given ones, through the same data-row
 * filter.
 */
fun MasterDataShopSnapshot.withoutTables(tableNames: Collection<String>): MasterDataShopSnapshot {
    val tableNameSet = tableNames.toSet()
    return filteredForTables(MasterDataTableName.ALL.filterNot { it in tableNameSet })
}

/**
 * Each field is looked up under both its camelCase and snake_case key. A null versionBasisAt or
 * recordVersion becomes empty text.
 */
private fun Map<String, Any?>.toVersionInfo(tableName: String): MasterDataTableVersionInfo =
    MasterDataTableVersionInfo(
        tableName = tableName,
        rowCount = asMasterDataLong("rowCount", "row_count"),
        maxUpdatedAt = asMasterDataNullableString("maxUpdatedAt", "max_updated_at"),
        maxChangeToken = asMasterDataNullableString("maxChangeToken", "max_change_token"),
        deleteCount = asMasterDataLong("deleteCount", "delete_count"),
        versionBasisAt = asMasterDataNullableString("versionBasisAt", "version_basis_at").orEmpty(),
        recordVersion = asMasterDataNullableString("recordVersion", "record_version").orEmpty()
    )

/** The row map of any entity or JSON object (see MasterDataSyncCodec.toRowMap). */

/**
 * MasterDataSyncCodec.buildEnvelope(database, mode, …) as it stood: no file calls it, and its
 * arguments follow another version of the envelope builder (the leader's registered name lands
 * where the builder takes the advertisement target).
 */
internal object MasterDataSyncCodecVariantEnvelope {
    // Builds a snapshot template for the mode and table scope, then wraps it in an envelope
    // addressed from source to target under the given leader identity and sequence.
    fun buildEnvelope(
        database: CoreRoomDatabase,
        mode: MasterDataSyncMode,
        sourceSn: String,
        sourceRegisteredName: String?,
        targetSn: String,
        targetRegisteredName: String?,
        leaderSn: String,
        leaderEpochMillis: Long,
        leaderLeaseId: String,
        leaderRegisteredName: String?,
        sequence: Long,
        tableScope: MasterDataDistributionScope
    ): MasterDataSyncEnvelope {
        // The current shop is read before the template is built, so a shop switch during the build
        // can be detected afterwards.
        val currentShopId = ShopDataScope.requireCurrentShopId()
        val template = buildSnapshotTemplate(database, mode, tableScope)
        // A template built for a different shop fails with IllegalArgumentException, and no
        // envelope is produced.
        require(template.shopId == currentShopId) { "主数据快照构建期间店铺已变化" }
        // Passes the checked template and the addressing and leader fields, in order, to the
        // template-based overload.
        return buildEnvelope(
            template,
            sourceSn,
            sourceRegisteredName,
            targetSn,
            targetRegisteredName,
            leaderSn,
            leaderEpochMillis,
            leaderLeaseId,
            leaderRegisteredName,
            sequence,
        )
    }
}
