/*
 * Groups the JSON requests, the resulting bundle snapshot, the desk publications and an
 * inventory-changed flag.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray

data class PreparedOrderWrite(
    val requests: JSONArray,
    val snapshot: OrderSyncBundle,
    val deskPublications: JSONArray,
    val inventoryChanged: Boolean,
)
