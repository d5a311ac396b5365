package com.selvero.xyxpos.ad.bean

/**
 * One time window of the ad schedule (`adConfig.txt`): from [startTime] to [endTime] ("HH:mm",
 * "24:00" is the end of the day) the [files] are played.
 */
data class AdScheduleConfig(
    val startTime: String,
    val endTime: String,
    val files: List<AdFileConfig>,
)
