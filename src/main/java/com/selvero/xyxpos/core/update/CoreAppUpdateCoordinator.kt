package com.selvero.xyxpos.core.update

import android.content.Intent
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Hands installer results to the confirmation flow on the main thread.
 */
internal object CoreAppUpdateCoordinator {
    /** Keeps the system's confirmation screen for [record] and lets the authority show it. */
    fun requestConfirm(record: CoreAppInstallRecord, confirm: Intent?) {
        if (confirm == null) {
            CoreLogger.w("CoreAppUpdate", "系统安装确认缺少界面 record=${record.json()}")
            return
        }
        CoreAppUpdateManager.confirmation = record to confirm
        CoreAppInstallConfirmationAuthority.refresh()
    }

    /** Ends the live attempt of [record]. */
    fun finish(record: CoreAppInstallRecord) {
        CoreAppUpdateManager.finish(record.attempt, record.sessionId)
    }
}
