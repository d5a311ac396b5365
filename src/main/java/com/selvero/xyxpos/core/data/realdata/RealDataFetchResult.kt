package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSONObject

/**
 * failedParts may be non-empty even though a body is returned.
 */
internal data class RealDataFetchResult(
    val body: JSONObject,
    val cacheChanged: Boolean,
    val failedParts: List<String>
)
