/*
 * Decides whether an activation failure means the device is inactive by walking the exception's
 * cause chain and checking the backend's error body in each network exception.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException

import java.util.Locale

/**
 * 激活请求失败分类：
 * 只有异常链中存在 HTTP 401、且后端返回的错误码表明凭据失效时，才视为未激活；
 * 其余失败一律不视为未激活。
 */
object ActivationRequestFailurePolicy {

    // 后端明确返回的失效错误码
    @JvmField
    val INACTIVE_ERROR_CODES = setOf("bad_credentials", "username_not_found")

    @JvmStatic
    fun shouldTreatAsInactive(throwable: Throwable): Boolean {
        // Any matching link is enough, so a qualifying 401 exception wrapped inside another
        // exception still counts.
        return generateSequence(throwable) { it.cause }
            .filterIsInstance<CoreNetworkException>()
            .any { error ->
                if (error.errorType != CoreNetworkErrorType.HTTP || error.code != 401) {
                    return@any false
                }
                val body = error.serverResponseText
                if (body.isNullOrBlank()) {
                    return@any false
                }
                try {
                    // A malformed body throws into the catch below and counts as not inactive.
                    val response = JSON.parseObject(body)
                    if (response == null || response.getIntValue("code") != 1) {
                        return@any false
                    }
                    // Case and surrounding whitespace are ignored, so " Bad_Credentials" matches;
                    // a missing data field becomes empty and never matches.
                    val errorCode = response.getString("data").orEmpty().trim().lowercase(Locale.US)
                    errorCode in INACTIVE_ERROR_CODES
                } catch (_: Exception) {
                    false
                }
            }
    }
}
