package com.selvero.xyxpos.core.data.order

/**
 * 订单口味/规格快照读取异常。
 *
 * 用于区分"订单确实没有选项"和"选项存在但解析失败"两种状态，
 * 后者以本异常抛出，而不是被当成"无口味"静默吞掉。
 */
class OrderOptionReadException : IllegalArgumentException {
    /**
     * @param message 失败原因。
     * @param cause 原始解析异常。
     */
    constructor(message: String, cause: Throwable?) : super(message, cause)

    /**
     * For failures that have no underlying exception to attach as the cause.
     */
    constructor(message: String?) : super(message)
}
