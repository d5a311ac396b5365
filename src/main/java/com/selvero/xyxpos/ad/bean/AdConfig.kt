package com.selvero.xyxpos.ad.bean

/**
 * POJO/实体：adConfig。
 */
data class AdConfig(
    val mode: String,
    val schedules: List<AdScheduleConfig>,
)
