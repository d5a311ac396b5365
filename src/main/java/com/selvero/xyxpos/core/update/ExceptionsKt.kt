/*
 * Builds the JSON update scope for a shop id; a non-positive id throws IllegalArgumentException.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.core.update

import org.json.JSONObject

public fun appUpdateScope(shopId: Long): String {
    require(shopId > 0L)
    return JSONObject()
        .put("shopId", shopId)
        .put("environment", "PROD")
        .put("country", "OUV")
        .toString()
}
