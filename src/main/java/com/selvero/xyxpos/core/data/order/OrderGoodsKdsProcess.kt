package com.selvero.xyxpos.core.data.order

/**
 * The kitchen stage of an order goods row, stored in kds_process: garnish, cooking, pass, then
 * completed.
 */
enum class OrderGoodsKdsProcess(val storageValue: String) {
    WAIT_GARNISH("wait_garnish"),
    WAIT_COOKING("wait_cooking"),
    WAIT_PASS("wait_pass"),
    COMPLETED("completed");

    companion object {
        /** An unknown stored value counts as the first stage. */
        @JvmStatic
        fun fromStorageValue(value: String?): OrderGoodsKdsProcess =
            entries.firstOrNull { it.storageValue == value } ?: WAIT_GARNISH
    }
}
