/*
 * Holds one progress state: phase, byte counts and remaining seconds.
 */
package com.selvero.xyxpos.core.update

internal data class CoreAppUpdateProgressSnapshot(
    val phase: CoreAppUpdatePhase = CoreAppUpdatePhase.REQUIRED,
    val downloaded: Long = 0,
    val total: Long = 0,
    val remainingSeconds: Int = 0
)
