/*
 * Imports one batch of master-data table snapshots for a single shop into the Room database as a
 * no-argument function. It first picks one preparation path from the table kinds in the batch
 * (goods catalog, advertisement, configuration, or key-value filtering), then checks the shop
 * scope token, runs the SetsKt and _Util catalog steps, and patches desk_info statuses. After that
 * it may skip writing when a manual sync matches local data, then clears and applies tables and
 * runs the commit hooks. Rejected rows go through recordRejected* callbacks that all receive
 * idsBefore, and the code detects rejections by growth in its size. Results leave through
 * changedTables and the two ObjectRef fields.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.sync.masterdata.domain
import com.selvero.xyxpos.core.data.order.prepare
import androidx.core.view.WindowInsetsControllerCompat
import androidx.room.util.TableInfoKt
import com.alibaba.fastjson.JSON
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.Preconditions
import kotlin.collections.SetsKt
import kotlin.jvm.JvmClassMappingKt
import kotlin.jvm.internal.Ref
import okio._Util
import java.util.concurrent.CancellationException

internal class MasterDataSyncCodecLambda27(
  private val shopId: Long,
  private val database: CoreRoomDatabase,
  private val token: ShopDataScopeToken,
  private val envelope: MasterDataSyncEnvelope,
  private val deskSnapshot: MasterDataTableSnapshot?,
  private val onCommitted: () -> Unit,
  private val idsBefore: ArrayList<Long?>,
  private val catalogRows: ArrayList<Map<String, Any?>>,
  private val deskIds: ArrayList<Long>,
  private val catalogKeys: LinkedHashSet<MasterRowKey>,
  private val changedTables: LinkedHashSet<String>,
  private val snapshots: List<MasterDataTableSnapshot>,
  private val ignoredKeys: Set<String>,
  private val importedAdvertisements: Ref.ObjectRef<MasterDataSyncCodec.ImportedAdvertisementSnapshot?>,
  private val importedTableNames: Ref.ObjectRef<Set<String>>,
) : () -> Unit {
  /**
   * Order matters: preparation, token check, writes, commit hooks, a second token check,
   * onCommitted, and only then importedTableNames is set, so a failure at any step leaves that ref
   * untouched.
   */
  override fun invoke() {
    val goodsStatusVersion = envelope.goodsStatusVersion
    val advertisementTables = MasterDataSyncCodec.ADVERTISEMENT_TABLE_NAMES
    // 导入前记录的拒绝行数量，用于判断本次是否有行被拒绝
    val rejectionCountBefore = idsBefore.size
    // Only the first matching branch runs, so a batch holding both goods and ad_plan goes through
    // the catalog policy alone and its advertisement rows are never validated here.
    val preparedSnapshots: List<MasterDataTableSnapshot> =
      if (snapshots.any { domain(it.tableName) == "goods" }) {
        MasterDataCatalogImportPolicy.prepare(
          snapshots,
          { MasterDataSyncCodec.loadCatalogSnapshots(database, shopId) },
          shopId,
          catalogRows,
          catalogKeys,
          { tableName: String, row: Map<String, Any?>, error: Throwable ->
            MasterDataSyncCodec.recordRejectedCatalogRow(idsBefore, shopId, tableName, row, error)
          },
        )
      } else if (snapshots.any { it.tableName in advertisementTables }) {
        // Lazy, so local advertisements are read at most once and only if the scope or a callback
        // asks for them; both lambdas share the same loaded value.
        val existingAdvertisements = lazy { MasterDataSyncCodec.loadAdvertisementSnapshots(database, shopId) }
        val advertisementScope =
          Logger(snapshots, envelope.advertisementTargetSn) { existingAdvertisements.value }
        val rawRowsByTable = snapshots.associate { it.tableName to JvmClassMappingKt.rawRows(it) }
        val preparedRows =
          prepare(
            rawRowsByTable,
            { existingAdvertisements.value.associateBy { it.tableName } },
            { tableName: String, row: Map<String, Any?> ->
              MasterDataSyncCodec.validateAdvertisementRow(advertisementScope, tableName, row)
            },
            { tableName: String, row: Map<String, Any?>, error: Throwable ->
              MasterDataSyncCodec.recordRejectedAdvertisementRow(idsBefore, shopId, tableName, row, error)
            },
          )
        // Each snapshot's rows become the prepared rows and rawRows are emptied; getValue throws
        // if prepare returned no entry for a table.
        snapshots.map { it.copy(rows = preparedRows.getValue(it.tableName), rawRows = emptyList()) }
      } else if (snapshots.any { it.tableName in MasterDataConfigurationImportPolicy.tables }) {
        prepareConfigurationSnapshots()
      } else {
        snapshots.map { snapshot ->
          if (snapshot.tableName == "core_key_value") {
            var cacheTaskNames = envelope.cacheTaskNames
            if (envelope.syncMode == MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE) {
              cacheTaskNames = JvmClassMappingKt.defaultTaskNames()
            }
            snapshot.copy(
              rows =
                JvmClassMappingKt.incomingRows(
                  snapshot,
                  shopId,
                  cacheTaskNames,
                  ignoredKeys,
                ) { row: Map<String, Any?>, error: Throwable ->
                  MasterDataSyncCodec.recordRejectedKeyValueRow(idsBefore, shopId, row, error)
                },
            )
          } else {
            snapshot
          }
        }
      }
    // Prepared data is used only if the scope token still passes requireUnchanged and belongs to
    // the same shopId; otherwise the import throws before any write.
    ShopDataScope.requireUnchanged(token)
    val tokenShopId = token.shopId
    require(tokenShopId == shopId)
    // Shared lazily by currentCatalogRows and the _Util supplier, so local catalog rows load at
    // most once.
    val localCatalog = lazy { MasterDataSyncCodec.loadLocalCatalogRows(database, shopId, preparedSnapshots) }
    val currentCatalogRows =
      if (
        preparedSnapshots.any {
          // A batch whose only goods-domain table is goods_inventory does not trigger the local
          // catalog load.
          it.tableName != "goods_inventory" && domain(it.tableName) == "goods"
        }
      ) {
        localCatalog.value
      } else {
        emptyList()
      }
    val manualRequestId = envelope.manualRequestId
    val catalog = SetsKt.prepare(preparedSnapshots, snapshots, currentCatalogRows, token, goodsStatusVersion)
    val prepared =
      _Util.prepare(catalog.tables, snapshots, { localCatalog.value }, token, goodsStatusVersion)
    // Without a desk snapshot no local statuses are read, so every id in deskIds counts as new
    // below.
    val currentDeskRows: Map<Long, String?> =
      if (deskSnapshot == null) {
        emptyMap()
      } else {
        database.deskInfoDao().getAll(shopId).associate { row -> row.id to row.useStatus }
      }
    // A desk is new when it has no local row or a null local useStatus. Example: deskIds [1,2]
    // with local {1:"IDLE"} gives [2].
    val newDeskIds = deskIds.filter { currentDeskRows[it] == null }
    val confirmedDeskStatuses: Map<Long, String> =
      if (newDeskIds.isEmpty()) {
        emptyMap()
      } else {
        val leaderSn = envelope.leaderSn
        val leaderEpoch = envelope.leaderEpoch
        val leaderLeaseId = envelope.leaderLeaseId
        // Reading confirmed statuses requires an open transaction; check throws
        // IllegalStateException otherwise.
        check(database.inTransaction())
        require(shopId == tokenShopId)
        ShopDataScope.requireUnchanged(token)
        // Keys are the shop prefix plus "desk:" plus the id, fetched 300 per query; 650 distinct
        // ids make three queries (300, 300, 50).
        val keyPrefix = WindowInsetsControllerCompat.Impl23.prefix(tokenShopId) + "desk:"
        val entries =
          newDeskIds.distinct().chunked(300).flatMap { chunk ->
            val dao = database.coreKeyValueDao()
            dao.getByKeys(chunk.map { keyPrefix + it })
          }
        entries
          .mapNotNull { entity ->
            try {
              val json = JSON.parseObject(entity.value)
              // 只接受当前 leader、epoch 与租约一致的桌态
              if (
                json.getString("leaderSn") == leaderSn &&
                  json.getLongValue("epoch") == leaderEpoch &&
                  json.getString("leaseId") == leaderLeaseId
              ) {
                // The id comes from the key with the prefix removed; a non-numeric suffix throws
                // and falls into the catch below. A stored status is converted to its remote value
                // through DeskStatusEnum.
                json.getString("useStatus")?.let { useStatus ->
                  entity.key.removePrefix(keyPrefix).toLong() to DeskStatusEnum.fromValue(useStatus).remoteValue
                }
              } else {
                null
              }
            } catch (e: CancellationException) {
              throw e
            } catch (e: Exception) {
              CoreLogger.e(
                "TableStatusSnapshot",
                "\u5df2\u786e\u8ba4\u684c\u6001\u8bfb\u53d6\u5931\u8d25 key=" + entity.key + " raw=" + entity.value,
                e,
              )
              null
            }
          }
          .toMap()
      }
    val importedTables =
      prepared.tables.map { snapshot ->
        if (snapshot.tableName == "desk_info") {
          // The incoming useStatus is always removed, then replaced by the local status or else
          // the confirmed one. Example: local "USING" wins over confirmed "IDLE"; with neither,
          // the row has no useStatus.
          snapshot.copy(
            rows =
              snapshot.rows.map { row ->
                val patched = row.toMutableMap()
                patched.remove("useStatus")
                val id = Preconditions.long_(row, "id")
                val useStatus = currentDeskRows[id] ?: confirmedDeskStatuses[id]
                if (useStatus != null) {
                  patched["useStatus"] = useStatus
                }
                patched
              },
          )
        } else {
          snapshot
        }
      }
    // 手动同步且无拒绝行时，与本机现有数据逐表比较，完全一致则跳过写入
    val afterAll =
      manualRequestId != null &&
        idsBefore.size == rejectionCountBefore &&
        run {
          // Uses envelope.cacheTaskNames as given, without the business-device default applied
          // during preparation.
          val cacheTaskNames = envelope.cacheTaskNames
          importedTables.all { imported ->
            val local =
              MasterDataSyncCodec.buildTableSnapshot(
                database,
                shopId,
                imported.tableName,
                cacheTaskNames,
                imported.rowSelector,
              )
            // The comparison ignores row order but counts duplicates: rows [A,B] equal [B,A],
            // while [A,A] differ from [A].
            val importedRows =
              imported.rows
                .asSequence()
                .filter { MasterDataSyncCodec.isComparableRow(imported, shopId, it) }
                .map { toStableMasterRowFingerprint(it) }
                .sorted()
                .toList()
            importedRows ==
              local.rows
                .asSequence()
                .filter { MasterDataSyncCodec.isComparableRow(local, shopId, it) }
                .map { toStableMasterRowFingerprint(it) }
                .sorted()
                .toList()
          }
        }
    // When unchanged, nothing is cleared or applied, yet the commit hooks and onCommitted still
    // run.
    val appliedTables = if (afterAll) emptyList() else importedTables
    if (manualRequestId != null) {
      val tableNames = importedTables.map { it.tableName }
      CoreLogger.i(
        "ManualStoreConfigurationSync",
        "\u624b\u52a8\u540c\u6b65\u672c\u673a\u8d44\u6599\u6bd4\u8f83 unchanged=" + afterAll + " shopId=" + shopId +
          " requestId=" + manualRequestId + " tables=" + tableNames,
      )
    }
    // Any rejection marks the domain of every snapshot in the batch as changed, not just the table
    // with the rejected row.
    if (idsBefore.size != rejectionCountBefore) {
      changedTables.addAll(snapshots.map { domain(it.tableName) })
    }
    // Clearing runs in reverse list order and inserting in forward order, so for [desk_area,
    // desk_info] desk_info is cleared first and inserted last.
    appliedTables.asReversed().forEach { MasterDataSyncCodec.clearSnapshotTable(database, it) }
    // A failure is rethrown with the table name and row count attached; cancellation is rethrown
    // unwrapped.
    appliedTables.forEach { snapshot ->
      runCatching { MasterDataSyncCodec.applyTable(database, snapshot) }
        .onFailure { error ->
          if (error is CancellationException) throw error
          throw IllegalStateException(
            "master data table import failed table=${snapshot.tableName}, rows=${snapshot.rows.size}: ${error.message}",
            error,
          )
        }
    }
    // Built from importedTables rather than appliedTables, so the advertisement result is set even
    // when an unchanged manual sync skipped writing, but only if every advertisement table is
    // present.
    val importedAllAdvertisementTables =
      advertisementTables.all { name -> importedTables.any { it.tableName == name } }
    if (importedAllAdvertisementTables) {
      val plans = importedTables.first { it.tableName == "ad_plan" }.rows.map { MasterDataSyncCodec.toAdPlanEntity(it) }
      val materials =
        importedTables.first { it.tableName == "ad_material" }.rows.map { MasterDataSyncCodec.toAdMaterialEntity(it) }
      importedAdvertisements.element = MasterDataSyncCodec.ImportedAdvertisementSnapshot(plans, materials)
    }
    val appliedTableNames = appliedTables.mapTo(LinkedHashSet()) { it.tableName }
    // Keeps default task names whose distribution scope includes an applied table other than
    // core_key_value; the invalidation keys for those tasks are deleted.
    val importedTaskNames =
      RealDataSyncTask.entries
        .filter { task -> JvmClassMappingKt.defaultTaskNames().contains(task.name) }
        .filter { task ->
          MasterDataDistributionScopes.forTasks(listOf(task)).tableNames.any { tableName ->
            tableName != "core_key_value" && tableName in appliedTableNames
          }
        }
        .mapTo(LinkedHashSet()) { it.name }
    val retryInvalidationKeys = JvmClassMappingKt.invalidationKeys(shopId, importedTaskNames)
    if (retryInvalidationKeys.isNotEmpty()) {
      database.coreKeyValueDao().deleteByKeys(retryInvalidationKeys)
    }
    // The _Util commit runs before the SetsKt commit, and the token is checked again before
    // onCommitted is notified.
    _Util.committed(prepared, token, goodsStatusVersion)
    SetsKt.committed(catalog, importedTables, token, goodsStatusVersion)
    ShopDataScope.requireUnchanged(token)
    onCommitted()
    // Holds only the tables actually written, so it is empty after an unchanged manual sync.
    importedTableNames.element = appliedTables.mapTo(LinkedHashSet()) { it.tableName }
  }

  // 校验配置表行；被拒绝的行会从本机补回其引用的配置，避免关联数据缺失
  private fun prepareConfigurationSnapshots(): List<MasterDataTableSnapshot> {
    // Collects rejected rows per table for the restoration steps below.
    val rejectedByTable = LinkedHashMap<String, MutableList<Map<String, Any?>>>()
    val validated =
      snapshots.map { snapshot ->
        val tableName = snapshot.tableName
        val rows = snapshot.rows
        if (tableName in MasterDataConfigurationImportPolicy.tables) {
          // Every row sharing an id is rejected, not just later copies. Example: ids [7,7,9]
          // reject both 7 rows and accept 9.
          val duplicateIds =
            rows
              .mapNotNull { MasterDataConfigurationImportPolicy.id(tableName, it) }
              .groupingBy { it }
              .eachCount()
              .filter { it.value > 1 }
              .keys
          val acceptedRows =
            rows.mapNotNull { row ->
              try {
                val id =
                  requireNotNull(MasterDataConfigurationImportPolicy.id(tableName, row)) {
                    "Invalid master configuration identity table=$tableName"
                  }
                require(id !in duplicateIds) { "Duplicate master configuration identity table=$tableName id=$id" }
                MasterDataSyncCodec.validateConfigurationRow(tableName, row)
                row
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                // A row lacking an id, having a duplicate id, or failing validation is rejected
                // here.
                rejectedByTable.getOrPut(tableName) { ArrayList() }.add(row)
                MasterDataSyncCodec.recordRejectedConfigurationRow(idsBefore, shopId, tableName, row, e)
                null
              }
            }
          snapshot.copy(rows = acceptedRows)
        } else {
          snapshot
        }
      }
    // With no rejections, validated snapshots are returned without reading local data.
    if (rejectedByTable.isEmpty()) {
      return validated
    }
    val localByTable =
      MasterDataSyncCodec.loadLocalSnapshots(database, shopId, snapshots).associateBy { it.tableName }
    val requiredIds = LinkedHashMap<String, MutableSet<Long>>()
    // Required ids start as the ids of rejected rows that have one.
    for ((tableName, rejectedRows) in rejectedByTable) {
      requiredIds[tableName] =
        rejectedRows.mapNotNullTo(LinkedHashSet()) { MasterDataConfigurationImportPolicy.id(tableName, it) }
    }
    for ((tableName, rejectedRows) in rejectedByTable) {
      // Tables where every rejected row has an id skip this step.
      if (rejectedRows.none { MasterDataConfigurationImportPolicy.id(tableName, it) == null }) {
        continue
      }
      // 无法识别的拒绝行：本机范围内、本次未导入的行全部保留
      val acceptedIds =
        validated
          .filter { it.tableName == tableName }
          .flatMap { it.rows }
          .mapNotNullTo(LinkedHashSet()) { MasterDataConfigurationImportPolicy.id(tableName, it) }
      // single throws unless the table appears exactly once in snapshots.
      val rowSelector = snapshots.single { it.tableName == tableName }.rowSelector
      val localRows = localByTable[tableName]?.rows ?: emptyList()
      // If any rejected row lacks an id, every in-scope local row not accepted becomes required.
      // Example: accepted {1,2} and local in-scope {1,2,3} make 3 required.
      localRows
        .filter { MasterDataConfigurationImportPolicy.withinScope(tableName, it, rowSelector) }
        .mapNotNull { MasterDataConfigurationImportPolicy.id(tableName, it) }
        .filter { it !in acceptedIds }
        .forEach { requiredIds.getValue(tableName).add(it) }
    }
    // Only desk_info and shop_pay_channel references are followed, one level deep, and only from
    // local rows. Example: required desk 4 with areaId 10 makes desk_area 10 required.
    val references =
      mapOf(
        "desk_info" to mapOf("areaId" to "desk_area", "modelId" to "desk_model"),
        "shop_pay_channel" to mapOf("channelId" to "pay_channel"),
      )
    for ((tableName, columns) in references) {
      val localRows = localByTable[tableName]?.rows ?: emptyList()
      val requiredRows =
        localRows.filter { row ->
          val required = requiredIds[tableName] ?: emptySet()
          val id = MasterDataConfigurationImportPolicy.id(tableName, row)
          id != null && id in required
        }
      for (row in requiredRows) {
        for ((column, referencedTable) in columns) {
          // A row with no readable value in a referencing column adds nothing for that column.
          val referencedId = MasterDataConfigurationImportPolicy.readableId(row, column) ?: continue
          requiredIds.getOrPut(referencedTable) { LinkedHashSet() }.add(referencedId.toLong())
        }
      }
    }
    // Local rows are restored when their id is required, absent from accepted rows and within
    // scope. Example: desk_area accepts {1}, requires {1,10}, and local 10 is in scope, so 10 is
    // appended after the accepted rows.
    return validated.map { snapshot ->
      val tableName = snapshot.tableName
      val presentIds = snapshot.rows.mapNotNullTo(LinkedHashSet()) { MasterDataConfigurationImportPolicy.id(tableName, it) }
      val localRows = localByTable[tableName]?.rows ?: emptyList()
      val restoredRows =
        localRows.filter { row ->
          val id = MasterDataConfigurationImportPolicy.id(tableName, row)
          val required = requiredIds[tableName] ?: emptySet()
          id != null &&
            id in required &&
            id !in presentIds &&
            MasterDataConfigurationImportPolicy.withinScope(tableName, row, snapshot.rowSelector)
        }
      snapshot.copy(rows = snapshot.rows + restoredRows)
    }
  }
}
