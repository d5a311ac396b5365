package com.selvero.xyxpos.core.data.order

/**
 * The approval state of a self-order detail, stored by name in approve_status. INIT waits for a
 * decision; PASS, REFUSE and CANCEL are terminal, and only PASS approves.
 */
enum class OrderApprovalStatus {
    INIT,
    PASS,
    REFUSE,
    CANCEL;

    val isTerminal: Boolean
        get() = this != INIT

    val approved: Boolean
        get() = this == PASS

    companion object {
        /** Case-insensitive after trimming; null or unknown text gives null. */
        @JvmStatic
        fun fromValue(value: String?): OrderApprovalStatus? =
            entries.firstOrNull { it.name == value.orEmpty().trim().uppercase(java.util.Locale.ROOT) }
    }
}
