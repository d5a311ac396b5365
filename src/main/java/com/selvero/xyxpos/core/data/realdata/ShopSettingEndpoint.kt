/*
 * Pairs a setting key and name with a lambda returning its untyped raw body.
 */
package com.selvero.xyxpos.core.data.realdata

internal data class ShopSettingEndpoint(
    val key: String,
    val name: String,
    val fetchRawBody: () -> Any?,
)
