/*
 * Converts an OAuth token reply into an activation receipt, stopping at the first bad field with
 * IllegalArgumentException from require or IllegalStateException from error. A receipt is produced
 * only for an active reply whose username equals the non-blank hardware serial.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSONObject as FastJsonObject

/** Device activation result. */
data class CoreDeviceActivationReceipt(
    val accessToken: String,
    val deviceId: Long,
    val sn: String,
    val shopId: Long,
    val expiresInSeconds: Long?,
) {
    companion object {
        /** Reads the OAuth token reply of an active device; throws unless it belongs to [hardwareSn]. */
        @JvmStatic
        fun fromOAuth(json: FastJsonObject, hardwareSn: String): CoreDeviceActivationReceipt = with(json) {
            // Accepts numbers or numeric strings: "42" gives 42, while a missing key, "0", "-1" or
            // "abc" fails.
            fun positiveId(key: String): Long =
                get(key)?.toString()?.toLongOrNull()?.takeIf { it > 0L }
                    ?: error("DEVICE_ACTIVATION_ID_INVALID key=$key")

            // active must be the Boolean true; the string "true" is rejected.
            require(get("active") == true && !containsKey("error")) { "DEVICE_ACTIVATION_NOT_ACTIVE" }
            val accessToken = (get("access_token") as? String)?.takeIf(String::isNotBlank)
                ?: error("DEVICE_ACTIVATION_TOKEN_MISSING")
            val boundSn = (get("username") as? String)?.takeIf(String::isNotBlank)
                ?: error("DEVICE_ACTIVATION_SN_MISSING")
            require(hardwareSn.isNotBlank() && boundSn == hardwareSn) { "DEVICE_ACTIVATION_SN_MISMATCH" }
            CoreDeviceActivationReceipt(
                accessToken = accessToken,
                deviceId = positiveId("user_id"),
                sn = boundSn,
                shopId = positiveId("deptId"),
                expiresInSeconds = get("expires_in")?.toString()?.toLongOrNull()?.takeIf { it > 0L }
            )
        }
    }
}
