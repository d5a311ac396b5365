package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

class OrderSyncLambda84(
    val classId: Int,
    val context: CoroutineContext,
) : () -> Any? {
    /**
     * classId is always 2 here, and only the context is kept (the predecessor, a core/network
     * dispatch object no file holds, is not read).
     */
    constructor(localHistoryScope: CoroutineContext, predecessor: Any?) : this(
        classId = 2,
        context = localHistoryScope,
    )

    override fun invoke(): Any? = when (classId) {
        2 -> {
            // Throws CancellationException when the context's Job is cancelled, before the ledger
            // is touched.
            context.ensureActive()
            // Reading the field makes sure SyncEventLedger is initialized.
            val lastCleanupAt: AtomicLong = SyncEventLedger.lastCleanupAt
            Unit
        }
        // Returns true only once a Job in the context is no longer active. It never throws.
        3 -> !context.isActive
        else -> context.ensureActive()
    }
}
