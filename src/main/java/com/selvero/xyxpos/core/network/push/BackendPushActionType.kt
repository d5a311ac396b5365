package com.selvero.xyxpos.core.network.push

/**
 * What a backend push asks for. ADD, UPDATE, DELETE and REFRESH change data; UNKNOWN stands for
 * any other value sent.
 */
enum class BackendPushActionType {
    ADD,
    UPDATE,
    DELETE,
    REFRESH,
    UNKNOWN;

    companion object {
        @JvmStatic
        fun from(value: String?): BackendPushActionType =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: UNKNOWN
    }
}
