package com.selvero.xyxpos.core.diningqueue

data class DiningQueueReceiptShopInfo(
    val shopId: Long,
    val name: String,
    val address: String?,
    val phone: String?,
    val closingTime: String?,
    val timeZone: String?,
) {
    companion object {
        // HH:mm in 24-hour form, optionally followed by ":00" seconds.
        @JvmField
        val shopHoursPattern = Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9](?::00)?")
    }
}
