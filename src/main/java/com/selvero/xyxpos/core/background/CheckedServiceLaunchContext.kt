/*
 * Wraps a context so that a service start the system refuses throws instead of returning null.
 */
package com.selvero.xyxpos.core.background

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

class CheckedServiceLaunchContext(base: Context?) : ContextWrapper(base) {
    /**
     * Returning the wrapper keeps callers that fetch the application context going through the
     * checked startService.
     */
    override fun getApplicationContext(): Context = this

    // Fails loudly when the system refuses to start the service
    override fun startService(service: Intent): ComponentName {
        return checkNotNull(super.startService(service)) {
            "系统未启动后台服务 component=${service.component}"
        }
    }
}
