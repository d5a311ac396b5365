package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * What the startup data channel waits on before it touches the database: the background
 * database start (CoreFlowTraceRun2, PosApplication id 4) opening the database.
 */
internal object PislSurfaceStartupRuntime {
    /** How long the data channel waits for the database (a value the code does not tell; chosen). */
    private const val DB_INITIALIZATION_TIMEOUT_MILLIS = 30_000L

    private const val DB_INITIALIZATION_POLL_MILLIS = 100L

    /**
     * Returns once the database is open; throws IllegalStateException (not a cancellation, so the
     * caller logs it and goes on) when it is not open within the timeout.
     */
    suspend fun awaitDbInitializationCompletedOrTimeout() {
        withTimeoutOrNull(DB_INITIALIZATION_TIMEOUT_MILLIS) {
            while (!CoreDatabaseManager.isInitialized) {
                delay(DB_INITIALIZATION_POLL_MILLIS)
            }
        } ?: throw IllegalStateException("DB_INITIALIZATION_TIMEOUT")
    }
}
