package com.selvero.xyxpos.core.data.order

/**
 * Holds links, boundaries and tasks in one value. Acknowledgements are untyped and default to
 * empty.
 */
data class OrderProcessPersistenceSnapshot(
    val links: List<OrderProcessOrderLinkEntity> = emptyList(),
    val boundaries: List<OrderProcessUploadBoundaryEntity> = emptyList(),
    val tasks: List<OrderProcessUploadTaskEntity> = emptyList(),
    val backendAcknowledgements: List<Any> = emptyList()
)
