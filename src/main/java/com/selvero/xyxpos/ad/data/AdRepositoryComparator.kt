/*
 * Orders ad playlist items or dining queue tickets, choosing by classId and reading extra values
 * from an untyped map.
 */
package com.selvero.xyxpos.ad.data

import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.ad.bean.AdFileConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

import kotlin.comparisons.compareValues

/**
 * 广告内容排序策略。
 *
 * 通过 classId 区分：0 = 播放项按文件配置的 sort 升序排序，其他值 = 排队取号单按关闭/取号时间倒序排序。
 */
internal class AdRepositoryComparator(
    private val fileConfigs: LinkedHashMap<*, *>,
    private val classId: Int
) : Comparator<Any> {

    override fun compare(o1: Any, o2: Any): Int {
        return when (classId) {
            0 -> {
                // Entries are cast per branch, so a value of the wrong type throws
                // ClassCastException. Names without a config sort last.
                val config1 = fileConfigs[(o1 as AdDisplayItemUiState).name] as AdFileConfig?
                val config2 = fileConfigs[(o2 as AdDisplayItemUiState).name] as AdFileConfig?
                compareValues(config1?.sort ?: Int.MAX_VALUE, config2?.sort ?: Int.MAX_VALUE)
            }
            else -> {
                val ticket1 = o1 as DiningQueueTicket
                val ticket2 = o2 as DiningQueueTicket
                // The closing time is used first, then the map entry for the ticket id, then the
                // issue time. The swapped arguments give newest first, e.g. 200 before 100.
                val time1 = ticket1.closedAt ?: fileConfigs[ticket1.id] as Long? ?: ticket1.issuedAt
                val time2 = ticket2.closedAt ?: fileConfigs[ticket2.id] as Long? ?: ticket2.issuedAt
                compareValues(time2, time1)
            }
        }
    }
}
