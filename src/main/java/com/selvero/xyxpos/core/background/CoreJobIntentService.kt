/*
 * Base for job intent services that wraps the application context below Android O, so refused
 * service starts throw; from O on, the plain context is returned.
 */
package com.selvero.xyxpos.core.background

import android.content.Context
import android.os.Build

import androidx.core.app.JobIntentService

abstract class CoreJobIntentService : JobIntentService() {
    override fun getApplicationContext(): Context {
        val context = super.getApplicationContext()
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CheckedServiceLaunchContext(context!!)
        } else {
            context!!
        }
    }
}
