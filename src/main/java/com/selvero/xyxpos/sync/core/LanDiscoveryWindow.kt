/*
 * Tracks one discovery receive window. It holds a half-timeout point at which a single subnet
 * re-probe may fire, and a deadline that bounds each receive timeout. A confirmed master cancels
 * the re-probe and pulls the deadline in.
 */
package com.selvero.xyxpos.sync.core

/**
 * 一次搜索窗口内的接收超时与子网补扫时机；补扫最多进行一次。
 */
internal class LanDiscoveryWindow(
    start: Long,
    timeout: Long
) {
    private val nextProbe = start + (timeout / 2).coerceAtLeast(1)
    var deadline = start + timeout.coerceAtLeast(1)
        private set
    private var probedAgain = false

    /** 确认为主机后不再补扫，并把截止时间收紧到200ms以内。 */
    fun confirmedMaster(now: Long, result: Boolean?) {
        if (result != true) return
        probedAgain = true
        deadline = minOf(deadline, now + 200)
    }

    /**
     * 返回下一次接收的超时毫秒数，最少为1，最多为250。
     */
    fun receiveTimeout(now: Long): Int {
        val nextProbeDelay = if (probedAgain) Long.MAX_VALUE else (nextProbe - now).coerceAtLeast(1)
        val deadlineDelay = (deadline - now).coerceAtLeast(0)
        // For example, with start 0, timeout 1000 and now 100, the probe delay is 400 and the
        // deadline delay is 900, so 250 is returned.
        return minOf(deadlineDelay, nextProbeDelay, 250L).coerceAtLeast(1).toInt()
    }

    fun shouldProbeAgain(now: Long): Boolean {
        if (probedAgain || now < nextProbe || (deadline - now).coerceAtLeast(0) == 0L) return false
        probedAgain = true
        return true
    }
}
