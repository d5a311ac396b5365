package com.selvero.xyxpos.core.network

/**
 * The last known backend API availability with the reply or failure that set it.
 */
data class CoreApiAvailabilityState(
    val availability: CoreApiAvailability = CoreApiAvailability.UNKNOWN,
    val lastHttpCode: Int? = null,
    val lastError: String? = null,
    val lastPath: String? = null,
    val updatedAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * The form the availability interceptor calls; a null argument takes its default and the
     * update time is now.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        availability: CoreApiAvailability?,
        lastHttpCode: Int?,
        lastError: String?,
        lastPath: String?,
        defaultsMask: Int,
    ) : this(availability ?: CoreApiAvailability.UNKNOWN, lastHttpCode, lastError, lastPath, System.currentTimeMillis())
}
