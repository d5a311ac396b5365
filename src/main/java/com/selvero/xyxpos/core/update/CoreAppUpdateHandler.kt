package com.selvero.xyxpos.core.update

import android.content.Context

/**
 * Installer session control of a self-install attempt.
 */
internal object CoreAppUpdateHandler {
    /** Abandons the record's installer session if it is still open; true when one was. */
    fun cancel(context: Context, record: CoreAppInstallRecord): Boolean {
        if (record.sessionId < 0) return false
        val installer = context.packageManager.packageInstaller
        if (installer.getSessionInfo(record.sessionId) == null) return false
        installer.abandonSession(record.sessionId)
        return true
    }
}
