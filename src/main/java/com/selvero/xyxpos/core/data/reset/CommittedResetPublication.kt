package com.selvero.xyxpos.core.data.reset

internal suspend fun runWithScopeValidation(
    validateScope: () -> Unit,
    publish: suspend () -> Unit,
) {
    validateScope()
    publish()
}

/**
 * The scope is checked again even if publish throws. An exception from that check replaces
 * publish's exception.
 */
internal suspend fun runWithScopeValidationFinally(
    validateScope: () -> Unit,
    publish: suspend () -> Unit,
) {
    validateScope()
    try {
        publish()
    } finally {
        validateScope()
    }
}

/**
 * Runs one publication step of a committed reset. A failure other than cancellation goes to
 * [onFailure] and the next step still runs; cancellation is rethrown.
 */
internal suspend fun committedPublicationStep(
    onFailure: (Throwable) -> Unit,
    publish: suspend () -> Unit,
) {
    try {
        publish()
    } catch (cancelled: kotlin.coroutines.cancellation.CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        onFailure(error)
    }
}
