package com.selvero.xyxpos.core.data.order

/**
 * Holds links, boundaries, tasks and backend acknowledgements in one value; each defaults to
 * empty.
 */
data class OrderProcessPersistenceSnapshot(
    val links: List<OrderProcessOrderLinkEntity> = emptyList(),
    val boundaries: List<OrderProcessUploadBoundaryEntity> = emptyList(),
    val tasks: List<OrderProcessUploadTaskEntity> = emptyList(),
    val backendAcknowledgements: List<OrderBackendAcknowledgementEntity> = emptyList()
)
