/*
 * Maps an order's creation instant to a billing date using a shop's business-time segments,
 * comparing everything as wall-clock values. The instant is first rendered in the shop's time
 * zone. That text and every segment bound are then parsed in UTC, so each comparison runs on one
 * linear scale with no DST shifts.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 按门店营业时间 detail 把订单的创建时间映射为订单计费日期。
 *
 * 决策表：
 * 1. 无任何 detail → 成交时刻的自然日期
 * 2. 命中某条 detail 的 [startTime, endTime+1s) → 该 detail.businessDate
 * 3. 未命中 → 早于首段起点时以首段、否则以末段为参照：成交时刻（时分秒）不早于参照段起点时刻
 *    → 成交时刻的自然日期，否则 → 前一天
 */
internal object OrderBillingDateCalculator {
    private val WALL_CLOCK_ZONE: TimeZone = TimeZone.getTimeZone("UTC")

    /**
     * 根据订单成交时间和营业时间片段计算归属日期。
     *
     * 营业时间详情字段（`startTime` / `endTime`）是不带时区语义的墙钟字符串。
     * 成交时间先按 [timeZone] 格式化为墙钟字符串，之后所有比较值都在同一个 UTC 锚点下解析和比较。
     */
    fun calculate(createdAtMillis: Long, details: List<ShopBusinessTimeDetailSnapshot>, timeZone: TimeZone): String {
        // "墙钟字符串"形态：毫秒级 "yyyy-MM-dd HH:mm:ss.SSS"——决策一律在该锚点完成。
        val createdWallClock = CoreDateTimeFormatter.formatInTimeZone(
            Date(createdAtMillis),
            "yyyy-MM-dd HH:mm:ss.SSS",
            timeZone,
            Locale.US,
            false,
        )
        // An unparsable value throws IllegalArgumentException from parseWallClock.
        val createdTs = parseWallClock(createdWallClock, "yyyy-MM-dd HH:mm:ss.SSS")

        // Sorting these fixed-format strings orders segments chronologically, so first and last
        // are the earliest and latest starts.
        val sortedDetails = details.sortedBy { it.startTime }

        // 无任何 detail → 按零点切换订单计费日期。
        val firstDetail = sortedDetails.firstOrNull()
        if (firstDetail == null) {
            // The first ten characters are the creation date in the shop's zone.
            return createdWallClock.take(DEFAULT_BYTEL_OF_RULE)
        }

        // ---- 阶段 1：在各 detail 的 [startTs, endTs+1s) 区间命中？ ----
        // 命中区间判断用同一 UTC 锚点下的墙钟时间戳比较。
        for (detail in sortedDetails) {
            val startTs = parseWallClock(detail.startTime, "yyyy-MM-dd HH:mm:ss")
            // Adding one second makes endTime inclusive, e.g. 02:00:00.999 still falls in a
            // segment ending 02:00:00.
            val endTs = parseWallClock(detail.endTime, "yyyy-MM-dd HH:mm:ss") + 1000L
            if (createdTs >= startTs && createdTs < endTs) return detail.businessDate
        }

        // Plain string comparison works because both values share the yyyy-MM-dd HH:mm:ss prefix.
        val anchor = if (createdWallClock.compareTo(sortedDetails.first().startTime) < 0) {
            sortedDetails.first()
        } else {
            sortedDetails.last()
        }

        val createdTod = createdWallClock.substring(11)
        val anchorStartTod = anchor.startTime.substring(11)
        // Time-of-day strings are compared directly: an order at 03:00 against an anchor starting
        // at 06:00 falls through to the previous day, while an order at 07:00 keeps its own date.
        if (createdTod >= anchorStartTod) return createdWallClock.take(DEFAULT_BYTEL_OF_RULE)

        // The day is subtracted from the UTC-parsed timestamp and formatted back in UTC, so the
        // result stays on the wall-clock date.
        val calendar = Calendar.getInstance(WALL_CLOCK_ZONE, Locale.US).apply {
            timeInMillis = createdTs
            add(Calendar.DAY_OF_MONTH, -1)
        }
        return CoreDateTimeFormatter.formatInTimeZone(calendar.time, "yyyy-MM-dd", WALL_CLOCK_ZONE, Locale.US, false)
    }

    /**
     * 解析无时区墙钟字符串。
     *
     * 使用 UTC 仅作为稳定线性刻度；解析和输出使用同一个时区，墙钟值取消往返链路中
     * 原本不存在的进程默认时区和夏令时转换。
     */
    private fun parseWallClock(value: String, format: String): Long =
        requireNotNull(
            CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
                value = value,
                patterns = listOf(format),
                timeZone = WALL_CLOCK_ZONE,
                locale = Locale.US,
            ),
        ) { "营业时间结算时间无法解析 value=$value" }.time

    /**
     * "yyyy-MM-dd" 日期前缀的长度。
     */
    private const val DEFAULT_BYTEL_OF_RULE = 10
}
