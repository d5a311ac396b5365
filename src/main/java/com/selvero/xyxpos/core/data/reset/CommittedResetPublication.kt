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
