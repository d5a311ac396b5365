package com.selvero.xyxpos.core.input

/**
 * 自助付款订单码解析结果。
 */
sealed interface SelfPayOrderQrParseResult {
    /** A self-pay order code with a positive order id; renders as Valid(orderId=42). */
    data class Valid(val orderId: Long) : SelfPayOrderQrParseResult

    /** 自助付款订单码解析结果：无效。 */
    data object Invalid : SelfPayOrderQrParseResult

    /** Not a self-pay order code. */
    data object NotMatched : SelfPayOrderQrParseResult
}

/** Receives plain scanner input, as scanned. */
fun interface CoreScannerInputListener {
    fun onScan(raw: String)
}

/** Receives self-pay order codes, valid or not. */
fun interface CoreOrderQrScanListener {
    fun onOrderQrScan(result: SelfPayOrderQrParseResult)
}
