package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope

class MasterDataSyncCodec {
    companion object {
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

        /**
         * Clears the snapshot's table, limited to the selected rows when a row selector is given
         * and to the current shop when the table is shop-scoped.
         */
        fun clearSnapshotTable(
            appDatabase: CoreRoomDatabase,
            snapshot: MasterDataTableSnapshot
        ) {
            val tableName = snapshot.tableName
            // Snapshots of core_key_value never delete anything, with or without a row selector.
            if (tableName == "core_key_value") {
                return
            }
            // The table name is spliced into the SQL text, so only names in FULL_TABLE_NAMES get
            // through; anything else throws before any statement runs.
            if (tableName !in FULL_TABLE_NAMES) {
                throw IllegalArgumentException("Unsupported master data table: $tableName")
            }
            // The current shop is resolved before the selector branch, so it is required even for
            // tables that end up cleared without a shop filter.
            val shopId = ShopDataScope.requireCurrentShopId()
            val rowSelector = snapshot.rowSelector
            if (rowSelector != null) {
                val ids = rowSelector.ids
                val column = rowSelector.column
                // A table missing from SUPPORTED_ROW_SELECTORS gets an empty set, so every
                // selector on it is rejected.
                if (column !in SUPPORTED_ROW_SELECTORS[tableName].orEmpty()) {
                    throw IllegalArgumentException(
                        "不支持的主数据实体清理 table=$tableName column=${column.name}"
                    )
                }
                val placeholders = ids.joinToString(",") { "?" }
                // Order matters: employee_user always uses shop_id, and a table in both sets uses
                // deptId.
                val shopScopeColumn = when {
                    tableName == "employee_user" -> "shop_id"
                    tableName in TABLES_WITH_CAMEL_CASE_SHOP_ID -> "deptId"
                    tableName in TABLES_WITH_SHOP_ID -> "dept_id"
                    else -> null
                }
                val shopScopeSql = if (shopScopeColumn == null) "" else " AND `$shopScopeColumn` = ?"
                // Bind order follows the SQL: sorted ids fill the IN placeholders, then the shop
                // id fills the last one. Ids [3, 1] with shop 7 give [1, 3, 7].
                val bindArgs = ArrayList<Any?>(ids.sorted())
                if (shopScopeColumn != null) {
                    bindArgs += shopId
                }
                appDatabase.openHelper.writableDatabase.execSQL(
                    "DELETE FROM `$tableName` WHERE `${column.databaseColumnName}` IN ($placeholders)" +
                        shopScopeSql,
                    bindArgs.toTypedArray()
                )
                return
            }
            when {
                // A full clear of shop_info removes only the current shop's own row.
                tableName == "shop_info" -> {
                    appDatabase.openHelper.writableDatabase.execSQL(
                        "DELETE FROM shop_info WHERE id = ?",
                        arrayOf(shopId)
                    )
                }
                tableName == "employee_user" -> {
                    appDatabase.openHelper.writableDatabase.execSQL(
                        "DELETE FROM employee_user WHERE shop_id = ?",
                        arrayOf(shopId)
                    )
                }
                tableName in TABLES_WITH_SHOP_ID -> {
                    val shopScopeColumn =
                        if (tableName in TABLES_WITH_CAMEL_CASE_SHOP_ID) "deptId"
                        else "dept_id"
                    appDatabase.openHelper.writableDatabase.execSQL(
                        "DELETE FROM `$tableName` WHERE `$shopScopeColumn` = ?",
                        arrayOf(shopId)
                    )
                }
                else -> {
                    // Tables with no shop column are emptied for every shop.
                    appDatabase.openHelper.writableDatabase.execSQL("DELETE FROM `$tableName`")
                }
            }
        }
    }
}
