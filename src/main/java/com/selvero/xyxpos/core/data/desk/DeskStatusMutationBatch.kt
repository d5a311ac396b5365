package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.util.DeskInfoUtil

/**
 * Holds the mutations together with the desk statuses forced per desk id.
 */
data class DeskStatusMutationBatch(
    val mutations: List<DeskInfoUtil.RemoteDeskStatusMutation>,
    val forcedStatuses: Map<Long, DeskStatusEnum>
)
