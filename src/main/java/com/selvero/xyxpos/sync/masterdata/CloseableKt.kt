/*
 * Sorts master-data table names into sync domains by prefix or exact name; a name that no rule
 * matches is returned as its own domain.
 */
@file:JvmName("CloseableKt")

package com.selvero.xyxpos.sync.masterdata


fun domain(table: String): String = when {
    table.startsWith("goods_") || table.startsWith("ass_") -> "goods"
    // Branches are tried in order, so "goods_shop" falls in goods, not shop.
    table.startsWith("shop_") || table == "pay_channel" || table == "mem_recharge_setting" -> "shop"
    table.startsWith("desk_") -> "desk"
    table.startsWith("ad_") -> "advertisement"
    table == "core_key_value" -> "cache"
    else -> table
}

/** The domain of this table name, as [domain] gives it. */
@JvmName("domainOf")
fun String.domain(): String = domain(this)
