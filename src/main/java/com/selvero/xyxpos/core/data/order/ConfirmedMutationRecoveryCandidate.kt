/*
 * Pairs a saved journal plan with its storage key and a resumability flag.
 */
package com.selvero.xyxpos.core.data.order

data class ConfirmedMutationRecoveryCandidate(
    val storageKey: String,
    val journal: MutationSqlPlan,
    val canResume: Boolean,
)
