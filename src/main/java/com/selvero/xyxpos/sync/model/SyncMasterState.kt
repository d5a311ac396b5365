/*
 * Records which serial is master for a shop and since when; environment defaults to
 * CoreSyncEnvironment.current, which is read each time an instance is built without one.
 */
package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment

data class SyncMasterState(
    val shopId: Long,
    val sn: String,
    val masterSinceMillis: Long,
    val environment: String = CoreSyncEnvironment.current,
)
