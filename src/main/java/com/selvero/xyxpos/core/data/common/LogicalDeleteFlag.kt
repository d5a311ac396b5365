package com.selvero.xyxpos.core.data.common

/** The backend's soft-delete marker on a record (delFlag). */
enum class LogicalDeleteFlag(val value: String) {
    NORMAL("0"),
    DELETED("1");

    companion object {
        /** Exact match after trimming; null or unknown flags give null. */
        @JvmStatic
        fun fromValue(value: String?): LogicalDeleteFlag? {
            val normalized = value?.trim() ?: return null
            return entries.firstOrNull { it.value == normalized }
        }
    }
}
