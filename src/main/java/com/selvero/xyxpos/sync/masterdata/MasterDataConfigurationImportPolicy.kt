/*
 * Names the configuration tables and gives helpers that read a row's positive id and test a row
 * against a selector. employee_user rows are identified by userId or user_id, and rows of any
 * other table by id.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.sync.core.Preconditions

internal object MasterDataConfigurationImportPolicy {

    val tables = setOf(
        "employee_user",
        "desk_area",
        "desk_model",
        "desk_info",
        "shop_info",
        "shop_note",
        "shop_payee_bill",
        "shop_stall",
        "pay_channel",
        "shop_pay_channel",
        "mem_recharge_setting",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
    )

    fun id(table: String, row: Map<String, Any?>): Long? = if (table == "employee_user") {
        readableId(row, "userId", "user_id")
    } else {
        readableId(row, "id")
    }

    /**
     * Values of zero or less, and an IllegalArgumentException from the read, both give null.
     */
    internal fun readableId(row: Map<String, Any?>, vararg names: String): Long? = try {
        Preconditions.long_(row, *names)?.takeIf { it > 0 }
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * A null selector matches every row; otherwise the column picked by selector.column is read
     * and looked up in selector.ids.
     */
    fun withinScope(
        table: String,
        row: Map<String, Any?>,
        selector: MasterDataRowSelector?,
    ): Boolean = selector == null || when (selector.column) {
        MasterDataRowSelectorColumn.ID -> id(table, row)
        MasterDataRowSelectorColumn.USER_ID -> id(table, row)
        MasterDataRowSelectorColumn.GOODS_ID -> readableId(row, "goodsId", "goods_id")
        MasterDataRowSelectorColumn.PACKAGE_ID -> readableId(row, "packageId", "package_id")
    } in selector.ids
}
