package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

/**
 * The request id of each task; LinkedHashMap keeps task insertion order. Equality compares the map and roleRequestId.
 */
data class ManualStoreItems(val tasks: LinkedHashMap<RealDataSyncTask, String>, val roleRequestId: String?)
