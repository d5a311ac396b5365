/*
 * Describes which master-data tables, cache tasks and per-table row subsets a distribution covers,
 * and combines two scopes by union. Every rule is checked in init, so any scope, including one
 * returned by mergedWith, has passed the same checks.
 */
package com.selvero.xyxpos.sync.masterdata

data class MasterDataDistributionScope(
    val tableNames: Set<String>,
    val cacheTaskNames: Set<String> = emptySet(),
    val rowSelectors: Map<String, MasterDataRowSelector> = emptyMap(),
) {

    init {
        require(tableNames.isNotEmpty()) { "主数据表快照作用域不能为空" }
        require(tableNames.all { it.isNotBlank() }) { "主数据表快照包含空表名" }
        require(cacheTaskNames.all { it.isNotBlank() }) { "主数据缓存任务包含空名称" }
        // Any cache task requires core_key_value in the table set, while an empty task set puts no
        // condition on it.
        require(cacheTaskNames.isEmpty() || "core_key_value" in tableNames) {
            "裁剪主数据缓存时必须显式包含 core_key_value"
        }
        // Selectors may only name listed tables, and core_key_value never takes one.
        require(rowSelectors.keys.all { it in tableNames }) {
            "主数据实体选择器包含作用域外表: ${rowSelectors.keys - tableNames}"
        }
        require("core_key_value" !in rowSelectors) {
            "主数据缓存必须按任务裁剪，不能使用实体选择器"
        }
    }

    fun mergedWith(other: MasterDataDistributionScope): MasterDataDistributionScope {
        val mergedTables = tableNames + other.tableNames
        // A table keeps a selector only if each side that lists it has one on the same column, and
        // then the ids are unioned, so ids {1} and {2} give {1, 2}. A side that lists the table
        // without a selector, or selectors on differing columns, widen it to the whole table.
        val mergedRowSelectors = mergedTables.mapNotNull { tableName ->
            val thisSelectorApplies = tableName in tableNames
            val otherSelectorApplies = tableName in other.tableNames
            val thisSelector = rowSelectors[tableName]
            val otherSelector = other.rowSelectors[tableName]
            val selector = when {
                thisSelectorApplies && thisSelector == null -> null
                otherSelectorApplies && otherSelector == null -> null
                thisSelector == null -> otherSelector
                otherSelector == null -> thisSelector
                thisSelector.column != otherSelector.column -> null
                else -> {
                    require(thisSelector.column == otherSelector.column) {
                        "同一张表不能合并不同实体选择列: ${thisSelector.column.name}/${otherSelector.column.name}"
                    }
                    MasterDataRowSelector(
                        column = thisSelector.column,
                        ids = thisSelector.ids + otherSelector.ids,
                    )
                }
            }
            selector?.let { tableName to it }
        }.toMap()
        return MasterDataDistributionScope(
            tableNames = mergedTables,
            cacheTaskNames = cacheTaskNames + other.cacheTaskNames,
            rowSelectors = mergedRowSelectors,
        )
    }
}
