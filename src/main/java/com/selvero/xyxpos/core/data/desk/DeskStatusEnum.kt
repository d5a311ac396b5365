package com.selvero.xyxpos.core.data.desk

/** A desk's use status as the backend names it in desk_info.useStatus. */
enum class DeskStatusEnum(val remoteValue: String, val lifecycleStatus: DeskLifecycleStatus) {
    EMPTY("EMPTY", DeskLifecycleStatus.EMPTY),
    USING("USING", DeskLifecycleStatus.USING),
    DINING("DINING", DeskLifecycleStatus.DINING),
    TO_BE_CLEANED("TO_BE_CLEANED", DeskLifecycleStatus.TO_BE_CLEANED);

    companion object {
        /** Trimmed and matched ignoring case; a missing or unknown value reads as EMPTY. */
        @JvmStatic
        fun fromValue(value: String?): DeskStatusEnum {
            val normalized = value?.trim().orEmpty()
            return entries.firstOrNull { it.remoteValue.equals(normalized, ignoreCase = true) } ?: EMPTY
        }

        /** A missing lifecycle status reads as EMPTY. */
        @JvmStatic
        fun fromLifecycleStatus(status: DeskLifecycleStatus?): DeskStatusEnum =
            entries.firstOrNull { it.lifecycleStatus == status } ?: EMPTY
    }
}
