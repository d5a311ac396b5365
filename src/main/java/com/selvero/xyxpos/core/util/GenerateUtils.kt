/*
 * Packs a millisecond timestamp, a per-generator sequence and a small discriminator into a
 * non-negative Long, or a digit string for order SNs, using masks and shifts. Each generator holds
 * its own SequenceState lock while it calls nextTimestamp and then reads the sequence that call
 * just set, so both values come from one step. Take numbers use no state.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderType
import java.util.Locale

object GenerateUtils {
    internal data class SequenceState(
        var lastTimestamp: Long = 0L,
        var sequence: Int = 0,
        val lock: Any = Any()
    )

    private val orderIdState = SequenceState()
    private val orderProcessState = SequenceState()
    private val orderItemState = SequenceState()
    private val deskRecordState = SequenceState()
    internal val transactionIdState = SequenceState()
    private val orderSnState = SequenceState()

    fun generateTakeNo(orderType: OrderType, day: Long): String {
        val type: String = when (orderType) {
            OrderType.DINE_IN -> "D"
            OrderType.TAKE_OUT -> "T"
            OrderType.NO_TABLE_IN -> "D"
        }
        /**
         * Keeps the last five digits of day, left-padded with spaces: day 123456 gives "#D23456"
         * and day 42 gives "#D   42".
         */
        return "#${type}${(day % 100000).toString().padStart(5)}"
    }


    /**
     * 生成ID
     *
     * 时间戳,SourceSN,自增ID
     *
     */
    fun generateOrderId(deviceSn: String): Long {
        synchronized(orderIdState.lock) {
            // The layout is 40 timestamp bits at bit 24, 12 sign bits at bit 12 and 12 sequence
            // bits; a maxCount of 4095 keeps the sequence within 12 bits.
            val tsPart = nextTimestamp(orderIdState, 4095) and 0xFFFFFFFFFF
            val snSign = ((deviceSn.hashCode().toLong() and 0xFFFFFFFFL) * 31 + deviceSn.length) and 0xFFF
            val countPart = orderIdState.sequence.toLong() and 0xFFF
            val id = ((tsPart shl 24) or (snSign shl 12) or countPart)

            // Shifting 40 bits left by 24 can set bit 63; this mask clears it so the ID stays
            // positive.
            return id and 0x7FFFFFFFFFFFFFFF
        }

    }

    fun generateOrderItemId(shiftId: Int, day: Long): Long {
        synchronized(orderItemState.lock) {
            // Packs 28 day bits at bit 36, 20 timestamp bits at bit 16, 8 shift bits at bit 8 and
            // an 8-bit sequence that maxCount 255 keeps in range.
            val id =
                ((day and 0xFFFFFFF) shl 36) or
                        ((nextTimestamp(orderItemState, 255) and 0xFFFFF) shl 16) or
                        ((shiftId.toLong() and 0xFF) shl 8) or
                        (orderItemState.sequence.toLong() and 0xFF)
            return id and 0x7FFFFFFFFFFFFFFF
        }
    }


    fun generateOrderProcessId(orderId: Long?): Long {
        synchronized(orderProcessState.lock) {
            val tsPart = nextTimestamp(orderProcessState, 4095) and 0xFFFFFFFFFF
            // A null orderId contributes 0, and only its low 12 bits are kept.
            val idPart = ((orderId ?: 0L) and 0xFFF)
            val countPart = orderProcessState.sequence.toLong() and 0xFFF
            val id = ((tsPart shl 24) or (idPart shl 12) or countPart)
            return id and 0x7FFFFFFFFFFFFFFF // 保证非负
        }
    }

    fun generateDeskRecordId(deviceSn: String): Long {
        synchronized(deskRecordState.lock) {
            val tsPart = nextTimestamp(deskRecordState, 4095) and 0xFFFFFFFFFF
            val snSign = ((deviceSn.hashCode().toLong() and 0xFFFFFFFFL) * 31 + deviceSn.length) and 0xFFF
            val countPart = deskRecordState.sequence.toLong() and 0xFFF
            val id = ((tsPart shl 24) or (snSign shl 12) or countPart)
            return id and 0x7FFFFFFFFFFFFFFF
        }
    }

    fun generateOrderSn():String{
        synchronized(orderSnState.lock) {
            val currentTimestamp=nextTimestamp(orderSnState ,9999)
            // Folds the sequence into the last four timestamp digits: a timestamp ending in 9998
            // with sequence 3 gives (9998+3)%10000 = 1, which prints as 0001.
            val sequence=((currentTimestamp %10000) + orderSnState.sequence) %10000

            return "00%013d%04d".format(Locale.US, currentTimestamp,sequence)
        }
    }



    /**
     * 返回当前时间戳；同一毫秒内递增序号，序号超过上限时等待下一毫秒
     *
     */
    internal fun nextTimestamp(state: SequenceState, maxCount: Int): Long {
        var nowU = System.currentTimeMillis() and 0xFFFFFFFFFFFFFFF
        // A repeat of the same millisecond bumps the count; any other reading, including a clock
        // that went backwards, resets it to 0.
        if (nowU == state.lastTimestamp) {
            state.sequence++
            if (state.sequence > maxCount) {
                nowU = System.currentTimeMillis() and 0xFFFFFFFFFFFFFFF
                var interrupted = false
                // The count overflowed, so this sleeps 1 ms at a time until the clock passes the
                // last timestamp; with maxCount 4095 that allows 4096 values per millisecond.
                while (nowU <= state.lastTimestamp) {
                    try {
                        Thread.sleep(1)
                    } catch (ignored: InterruptedException) {
                        interrupted = true
                    }
                    nowU = System.currentTimeMillis() and 0xFFFFFFFFFFFFFFF
                }
                // Sleep clears the interrupt flag, so it is set again for the caller.
                if (interrupted) Thread.currentThread().interrupt()
                state.sequence = 0
            }
        } else {
            state.sequence = 0
        }
        state.lastTimestamp = nowU
        return nowU
    }

}
