/*
 * Runs the named publish steps in list order and validates the execution before each one.
 * committedPublicationStep gets a failure handler that reports the error with its step name.
 */
@file:JvmName("MathKt")

package com.selvero.xyxpos.core.data.reset


suspend fun publishCommittedResetSteps(
    steps: List<Pair<String, suspend () -> Unit>>,
    validateExecution: () -> Unit,
    onStepFailure: (String, Throwable) -> Unit,
) {
    for ((stepName, publish) in steps) {
        committedPublicationStep(
            { error: Throwable -> onStepFailure(stepName, error) },
        ) {
            validateExecution()
            publish()
        }
    }
}
