/*
 * Validates incoming master-data catalog snapshots row by row and drops rows that fail to decode,
 * have no key or share a key with another row, reporting each one through recordFailure. If
 * anything failed or resources is non-empty, it loads the local snapshots and works out which ids
 * the failures leave unresolved. It widens those ids to owning goods and package ids through
 * relation and label rows. The kept rows, the local snapshots and these id sets then go to
 * RxJavaPlugins.preserveFailedTargets, whose result is returned.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.sync.core.Preconditions

import io.reactivex.plugins.RxJavaPlugins

import java.util.concurrent.CancellationException

internal object MasterDataCatalogImportPolicy {

    /**
     * These tables are validated like the others, and their unresolved ids are also handed on at
     * the end, grouped per table.
     */
    private val dictionaryTables = setOf(
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_specification",
        "goods_practice_category",
        "goods_ingredient_category",
    )

    /**
     * prepare checks rows only for tables in this set; rows of any other table pass through
     * unchanged.
     */
    val decodedTables = setOf(
        "goods_info",
        "goods_package",
        "goods_ingredient",
        "ass_goods_specification",
        "goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_practice",
        "ass_goods_label",
    ) + dictionaryTables

    /**
     * Maps each relation table to the two spellings of the column naming its owning goods or
     * package, which is how a failed relation row marks its owner as affected.
     */
    private val ownerColumns = mapOf(
        "ass_goods_specification" to arrayOf("goodsId", "goods_id"),
        "ass_goods_ingredient" to arrayOf("goodsId", "goods_id"),
        "ass_goods_practice" to arrayOf("goodsId", "goods_id"),
        "ass_package_goods" to arrayOf("packageId", "package_id"),
    )

    /**
     * Keeps only values above zero, so 0 and negative ids count as missing, and turns an
     * IllegalArgumentException from the read into null.
     */
    fun id(row: Map<String, Any?>, vararg names: String): Long? = try {
        Preconditions.long_(row, *names)?.takeIf { it > 0 }
    } catch (_: IllegalArgumentException) {
        null
    }

    fun prepare(
        snapshots: List<MasterDataTableSnapshot>,
        localSnapshots: () -> List<MasterDataTableSnapshot>,
        schemaVersion: Long,
        resources: ArrayList<Any>,
        recognizedOtherTables: LinkedHashSet<String>,
        recordFailure: (table: String, row: Map<String, Any?>, error: Exception) -> Unit,
    ): List<MasterDataTableSnapshot> {
        // Failed rows per table, kept in the order the tables first failed.
        val failures = linkedMapOf<String, MutableList<Map<String, Any?>>>()
        val decodedSnapshots = snapshots.map { snapshot ->
            val rows = if (snapshot.tableName !in decodedTables) {
                snapshot.rows
            } else {
                // Keys that occur more than once: two rows with id 7 give the key [7], and the
                // require below then rejects both rows, not just the second. Rows without a key
                // are left out here and fail on their own below.
                val duplicateKeys = snapshot.rows.mapNotNull { row ->
                    primaryKey(snapshot.tableName, row)
                }.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
                snapshot.rows.mapNotNull { row ->
                    try {
                        // Decoding only validates the row; the raw row is kept.
                        when (snapshot.tableName) {
                            "goods_info" -> goods(row, schemaVersion)
                            "goods_category" -> category(row, schemaVersion)
                            "goods_unit" -> unit(row, schemaVersion)
                            "goods_label" -> label(row, schemaVersion)
                            "goods_specification" -> specification(row, schemaVersion)
                            "goods_package" -> goodsPackage(row, schemaVersion)
                            "goods_practice" -> practice(row, schemaVersion)
                            "goods_practice_category" -> practiceCategory(row, schemaVersion)
                            "goods_ingredient" -> ingredient(row, schemaVersion)
                            "goods_ingredient_category" -> ingredientCategory(row, schemaVersion)
                            "ass_goods_practice" -> practiceRelation(row, schemaVersion)
                            "ass_goods_ingredient" -> ingredientRelation(row, schemaVersion)
                            "ass_package_goods" -> packageRelation(row, schemaVersion)
                            "ass_goods_label" -> labelRelation(row, schemaVersion)
                            else -> XLog.decode(row, schemaVersion)
                        }
                        val key = primaryKey(snapshot.tableName, row)
                            ?: throw IllegalArgumentException(
                                "商品配置缺少主键 table=${snapshot.tableName}",
                            )
                        require(key !in duplicateKeys) {
                            "商品配置包含重复身份 table=${snapshot.tableName} key=$key"
                        }
                        row
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        failures.getOrPut(snapshot.tableName) { mutableListOf() }.add(row)
                        recordFailure(snapshot.tableName, row, exception)
                        null
                    }
                }
            }
            snapshot.copy(rows = rows)
        }

        // With no failures and no resources, localSnapshots is never called.
        if (failures.isEmpty() && resources.isEmpty()) {
            return decodedSnapshots
        }
        val serverSnapshots = localSnapshots()
        // Label relation rows are keyed by goods and label id, not by id, so they are resolved
        // separately below.
        val nonLabelFailures = failures.filterNot { (table, _) ->
            table == "ass_goods_label"
        }
        // Each set starts with the ids of the failed rows that can still be read; the sets are
        // mutable so the loop below can add to them.
        val unresolvedIdsByTable = nonLabelFailures.mapValues { (_, rows) ->
            rows.mapNotNullTo(mutableSetOf()) { id(it, "id") }
        }
        for ((table, rows) in nonLabelFailures) {
            val columns = ownerColumns[table]
            // Widening happens only when a failed row has neither its own id nor an owner id that
            // can be read.
            val hasUnidentifiedRow = rows.any { row ->
                id(row, "id") == null && (columns == null || id(row, *columns) == null)
            }
            if (!hasUnidentifiedRow) {
                continue
            }
            // A failed row without identity may stand for any in-scope local row missing from the incoming data.
            val incomingSnapshots = snapshots.filter { it.tableName == table }
            val incomingIds = incomingSnapshots.flatMap { it.rows }.mapNotNullTo(mutableSetOf()) { id(it, "id") }
            serverSnapshots.filter { it.tableName == table }
                .flatMap { it.rows }
                .filter { row -> incomingSnapshots.any { withinScope(row, it.rowSelector) } }
                .forEach { row ->
                    val rowId = id(row, "id")
                    // Example: local in-scope rows 1, 2 and 3 against incoming rows 1 and 3 add id
                    // 2 to the unresolved set.
                    if (rowId != null && rowId !in incomingIds) {
                        unresolvedIdsByTable.getValue(table).add(rowId)
                    }
                }
        }
        // These are copies, so adding owner ids does not change unresolvedIdsByTable.
        val affectedGoodsIds = unresolvedIdsByTable["goods_info"].orEmpty().toMutableSet()
        val affectedPackageIds = unresolvedIdsByTable["goods_package"].orEmpty().toMutableSet()
        ownerColumns.forEach { (table, columns) ->
            val ownerIds = if (table == "ass_package_goods") affectedPackageIds else affectedGoodsIds
            // Owners come from failed relation rows directly and from local relation rows whose
            // ids were marked unresolved above.
            failures[table]?.forEach { row ->
                id(row, *columns)?.let(ownerIds::add)
            }
            serverSnapshots.filter { it.tableName == table }.flatMap { it.rows }.filter { row ->
                id(row, "id") in unresolvedIdsByTable[table].orEmpty()
            }.forEach { row ->
                id(row, *columns)?.let(ownerIds::add)
            }
        }
        val labelFailures = failures["ass_goods_label"]
        val unresolvedLabelGoodsIds = labelFailures?.mapNotNull { row ->
            id(row, "goodsId", "goods_id")
        }?.toSet().orEmpty()
        // This is true only when at least one failed label row has no readable goods id.
        val labelRowsWithoutOwner = labelFailures?.any { row ->
            id(row, "goodsId", "goods_id") == null
        } == true
        // In that case every in-scope local label row whose goods id is absent from the incoming
        // label rows counts as uncertain.
        val uncertainLabelGoodsIds = if (!labelRowsWithoutOwner) {
            emptySet()
        } else {
            val incomingLabelSnapshots = snapshots.filter { it.tableName == "ass_goods_label" }
            val incomingLabelGoodsIds = incomingLabelSnapshots.flatMap { it.rows }.mapNotNull { row ->
                id(row, "goodsId", "goods_id")
            }.toSet()
            serverSnapshots.filter { it.tableName == "ass_goods_label" }
                .flatMap { it.rows }
                .filter { row ->
                    incomingLabelSnapshots.any { withinScope(row, it.rowSelector) } &&
                        id(row, "goodsId", "goods_id") !in incomingLabelGoodsIds
                }
                .mapNotNull { row -> id(row, "goodsId", "goods_id") }
                .toSet()
        }
        affectedGoodsIds += unresolvedLabelGoodsIds + uncertainLabelGoodsIds
        affectedPackageIds += unresolvedLabelGoodsIds + uncertainLabelGoodsIds

        return RxJavaPlugins.preserveFailedTargets(
            decodedSnapshots,
            serverSnapshots,
            resources,
            recognizedOtherTables,
            affectedGoodsIds,
            unresolvedIdsByTable["ass_goods_specification"].orEmpty(),
            affectedPackageIds,
            unresolvedIdsByTable["goods_ingredient"].orEmpty(),
            unresolvedIdsByTable["goods_practice"].orEmpty(),
            unresolvedIdsByTable.filterKeys { it in dictionaryTables },
        )
    }

    private fun primaryKey(table: String, row: Map<String, Any?>): List<Long>? = if (table == "ass_goods_label") {
        val goodsId = id(row, "goodsId", "goods_id") ?: return null
        val labelId = id(row, "labelId", "label_id") ?: return null
        listOf(goodsId, labelId)
    } else {
        val rowId = id(row, "id") ?: return null
        listOf(rowId)
    }

    fun withinScope(row: Map<String, Any?>, selector: MasterDataRowSelector?): Boolean {
        if (selector == null) {
            return true
        }
        val scopedId = when (selector.column) {
            MasterDataRowSelectorColumn.ID -> id(row, "id")
            MasterDataRowSelectorColumn.USER_ID -> id(row, "userId", "user_id")
            MasterDataRowSelectorColumn.GOODS_ID -> id(row, "goodsId", "goods_id")
            MasterDataRowSelectorColumn.PACKAGE_ID -> id(row, "packageId", "package_id")
        }
        return scopedId in selector.ids
    }
}
