package com.selvero.xyxpos.core.data.order

/**
 * Holds links, boundaries and tasks in one value. Acknowledgements are untyped and default to
 * empty.
 */
data class OrderProcessPersistenceSnapshot(
    val links: List<OrderProcessOrderLinkEntity>,
    val boundaries: List<OrderProcessSyncBoundaryEntity>,
    val tasks: List<OrderProcessSyncTaskEntity>,
    val backendAcknowledgements: List<Any> = emptyList()
)
