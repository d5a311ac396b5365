@file:JvmName("CoreResponseParser")

package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Anything that fails inside runCatching, including the PARSE exceptions thrown here, is passed to
 * Preconditions.handle, and whatever that returns is thrown.
 */
internal fun parse(rawBody: String): CoreParsedResponse {
    return runCatching {
        val body = JSON.parseObject(rawBody)
            ?: throw CoreNetworkException(CoreNetworkErrorType.PARSE, "接口响应正文为空")
        // code must already be an Int in the parsed object. A string "200" is not an Int, so it is
        // reported as a PARSE error rather than coerced.
        val code = body["code"] as? Int
            ?: throw CoreNetworkException(CoreNetworkErrorType.PARSE, "接口响应缺少有效 code")
        val msg = body.getString("msg").orEmpty()
        val ok = body.getBoolean("ok")
        // Success needs code 0 or 200 together with ok exactly true. code 200 with ok missing
        // gives a null ok and success false.
        val success = (code == 0 || code == 200) && ok == true
        CoreParsedResponse(body, code, msg, ok, success)
    }.getOrElse { error -> throw Preconditions.handle(error) }
}

/**
 * Applies the same success rule as parse. When it fails, a CoreApiBusinessException is thrown with
 * the server code and message, and the resource is attached only when the message is blank. That
 * exception is also caught by runCatching and goes through Preconditions.handle like any parse
 * error.
 */
internal fun requireSuccess(rawBody: String): CoreParsedResponse {
    return runCatching {
        val response = parse(rawBody)
        val code = response.code
        val ok = response.ok
        val msg = response.msg
        if ((code != 0 && code != 200) || ok != true) {
            throw CoreApiBusinessException(
                code = code,
                message = msg.ifBlank { "请求失败" },
                resource = CoreText.Resource(R.string.core_base_request_failed, emptyList()).takeIf { msg.isBlank() }
            )
        }
        response
    }.getOrElse { error ->
        throw Preconditions.handle(error)
    }
}

/** [requireSuccess] as callers that hold the reply text call it. */
@JvmName("requireSuccessOf")
internal fun String.requireSuccess(): CoreParsedResponse = requireSuccess(this)

/**
 * Runs the full requireSuccess checks first, then requires the data field to be a real Boolean. A
 * missing or non-Boolean data value is a PARSE error. false is a BUSINESS error that carries the
 * server message, or the default text plus a string resource when that message is blank.
 */
internal fun requireBooleanSuccess(rawBody: String): CoreParsedResponse {
    val response = requireSuccess(rawBody)
    val message = response.msg
    val result = response.body["data"] as? Boolean
        ?: throw CoreNetworkException(CoreNetworkErrorType.PARSE, "布尔写接口缺少有效确认结果")
    if (!result) {
        throw CoreNetworkException(
            errorType = CoreNetworkErrorType.BUSINESS,
            message = message.ifBlank { "接口未确认写入" },
            userText = CoreText.Resource(R.string.core_base_request_failed, emptyList()).takeIf { message.isBlank() }
        )
    }
    return response
}
