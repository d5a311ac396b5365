/*
 * Pairs a projection disposition with a result code that must not be blank.
 */
package com.selvero.xyxpos.core.data.order

/** 后台订单投影的处置方式与结果码。 */
data class BackendOrderProjectionResult(
    val disposition: BackendOrderProjectionDisposition,
    val code: String,
) {
    init {
        require(code.isNotBlank()) { "后台订单投影结果缺少错误码" }
    }
}
