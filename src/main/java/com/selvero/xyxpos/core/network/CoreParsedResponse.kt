/*
 * Holds a parsed JSON response body with its code, message and success flags.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSONObject

internal data class CoreParsedResponse(
    val body: JSONObject,
    val code: Int,
    val msg: String,
    val ok: Boolean?,
    val success: Boolean
)
