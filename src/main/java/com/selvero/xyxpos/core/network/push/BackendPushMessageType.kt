package com.selvero.xyxpos.core.network.push

/**
 * Kind of a backend push: a data change routed by its api, or any other message.
 */
enum class BackendPushMessageType {
    DATA,
    UNKNOWN;

    companion object {
        @JvmStatic
        fun from(value: String?): BackendPushMessageType =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: UNKNOWN
    }
}
