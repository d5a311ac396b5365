/*
 * Two thin wrappers that forward a role-change recovery step to OrderSyncTaskService with fixed
 * arguments.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

/** Recovers the pending order task outbox after a role change. */
internal suspend fun recoverOrderTaskOutboxAfterRoleChange(
    database: CoreRoomDatabase,
    context: DeviceControlRequestContext,
) {
    // The third argument is passed positionally as false.
    OrderSyncTaskService.recoverOrderTaskOutbox(
        database = database,
        requestContext = context,
        false,
    )
}

internal suspend fun recoverOrderSyncMarkersAfterRoleChange(
    database: CoreRoomDatabase,
    context: DeviceControlRequestContext,
) {
    // No error handler is supplied for the marker recovery.
    OrderSyncTaskService.recoverOrderSyncRequiredMarkers(
        database = database,
        requestContext = context,
        handleError = null,
    )
}
