/*
 * Generates 64-bit snowflake-style ids. The millisecond offset from PAYMENT_EPOCH_MS is shifted
 * left 22, followed by 5-bit dataCenterId, 5-bit workerId and a 12-bit per-millisecond sequence.
 * nextId is synchronized, so lastTimestamp and sequence change together.
 */
package com.selvero.xyxpos.core.util

class CateringXPaymentSequence(
    private val dataCenterId: Long,
    private val workerId: Long,
) {
    private val clock: () -> Long = System::currentTimeMillis
    private var lastTimestamp = -1L
    private var sequence = 0L

    init {
        require(dataCenterId in 0..31 && workerId in 0..31)
    }

    @Synchronized
    @Throws(InterruptedException::class)
    fun nextId(): Long {
        var timestamp = clock()
        require(timestamp >= PAYMENT_EPOCH_MS && timestamp - PAYMENT_EPOCH_MS <= MAX_TIMESTAMP) {
            "支付雪花时间戳超出后台范围"
        }
        check(timestamp >= lastTimestamp) {
            "支付雪花时钟回拨 last=$lastTimestamp actual=$timestamp"
        }
        val nextSequence = if (timestamp == lastTimestamp) {
            (sequence + 1L) and MAX_SEQUENCE
        } else {
            0L
        }
        // When the sequence wraps from 4095 to 0 in one millisecond, the call sleeps in 1 ms steps
        // for up to 5 ms until the clock advances, and throws otherwise.
        if (timestamp == lastTimestamp && nextSequence == 0L) {
            val deadline = System.nanoTime() + 5_000_000L
            do {
                check(System.nanoTime() < deadline) { "支付雪花同毫秒序号已耗尽，等待下次操作" }
                Thread.sleep(1L)
                timestamp = clock()
            } while (timestamp <= lastTimestamp)
            require(timestamp - PAYMENT_EPOCH_MS <= MAX_TIMESTAMP) {
                "支付雪花时间戳超出后台范围"
            }
        }
        sequence = nextSequence
        lastTimestamp = timestamp
        // Offset 1, dataCenterId 1, workerId 1 and sequence 0 give 4194304 + 131072 + 4096 =
        // 4329472.
        return ((timestamp - PAYMENT_EPOCH_MS) shl 22) or
            (dataCenterId shl 17) or
            (workerId shl 12) or
            nextSequence
    }

    private companion object {
        const val PAYMENT_EPOCH_MS = 1288834974657L
        const val MAX_TIMESTAMP = 2199023255551L
        const val MAX_SEQUENCE = 0xfffL
    }
}
