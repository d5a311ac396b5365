package com.selvero.xyxpos.core.update

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * The on-the-hour update trigger: on the TIME_TICK of minute 0 a regular update check runs.
 */
internal class LocaleChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_TIME_TICK) return
        if (Calendar.getInstance().get(Calendar.MINUTE) != 0) return
        val application = context.applicationContext as? Application ?: return
        application.runUpdateCheck(force = false)
    }
}
