package com.selvero.xyxpos.core.data.desk

/** Where a desk stands in its open-order-clean cycle, as stored in desk_record.deskFlowStatus. */
enum class DeskLifecycleStatus(val storageValue: String) {
    EMPTY("EMPTY"),
    USING("USING"),
    DINING("DINING"),
    TO_BE_CLEANED("TO_BE_CLEANED"),
}
