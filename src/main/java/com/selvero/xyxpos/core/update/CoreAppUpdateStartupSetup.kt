package com.selvero.xyxpos.core.update

import android.app.Application

/** 安装主机恢复所需的上下文、来源与复查回调，并立即触发一次恢复检查。 */
internal fun Application.setupHostRecovery() {
    CoreAppUpdateHostRecovery.context = applicationContext
    // Host recovery resumes host install records, so it takes the manager's host source.
    CoreAppUpdateHostRecovery.sourceProvider = {
        CoreAppUpdateManager.sourceProvider?.invoke(true)
    }
    // The recheck takes the host source at the time it runs, and always reports failure.
    CoreAppUpdateHostRecovery.checkAnother = {
        CoreAppUpdateManager.checkRecoveredTarget(
            application = this,
            sourceProvider = { CoreAppUpdateHostRecovery.sourceProvider?.invoke() },
            showFailure = true
        )
    }
    // Runs one recovery check as soon as the callbacks are set.
    CoreAppUpdateHostRecovery.changed()
}

internal fun Application.runUpdateCheck(force: Boolean): Boolean =
    CoreAppUpdateManager.check(this, force)
