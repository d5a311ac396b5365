package com.selvero.xyxpos.core.data.desk

/**
 * Holds the mutations together with lifecycle statuses forced per string key.
 */
data class DeskStatusMutationBatch(
    val mutations: List<DeskStatusMutation>,
    val forcedStatuses: Map<String, DeskLifecycleStatus>
)
