package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.storage.CoreStorageSpaceWarning

/**
 * Dismisses this storage warning if it is still the one shown.
 */
internal fun CoreStorageSpaceWarning.onDismiss() {
    // The compare and the clear happen under warningLock, so a newer warning published between
    // the read and the write is never wiped out.
    synchronized(CoreStorageSpaceMonitor.warningLock) {
        val state = CoreStorageSpaceMonitor._warningState
        val value = state.value
        // Only clear the warning if it is still the one this callback was created for
        if (value != null && value.id == id) {
            state.value = null
        }
    }
}
