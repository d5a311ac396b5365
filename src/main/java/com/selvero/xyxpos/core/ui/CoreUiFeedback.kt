package com.selvero.xyxpos.core.ui

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager

/**
 * Short feedback to the user, shown through the prominent notice of the active page.
 */
object CoreUiFeedback {
    fun toast(message: String) {
        CoreProminentNoticeManager.showWarning(message)
    }
}
