/*
 * Watches activity lifecycle callbacks to follow the app's foreground state. It keeps a count of
 * started activities on PosApplication and calls OrderSyncTaskService when the app returns to the
 * foreground. It also holds a weak reference to the activity most recently resumed.
 */
package com.selvero.xyxpos.ordersystem

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ForegroundActivityTracker(
    private val posApplication: PosApplication,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        // The check runs before the increment, so only the 0→1 change notifies. Count 0 notifies;
        // count 2 becoming 3 does not.
        val shouldNotify = posApplication.startedActivityCount == 0
        posApplication.startedActivityCount++
        if (shouldNotify) {
            // Runs on IO so the lifecycle callback does not wait for the sync work.
            posApplication.applicationScope.launch(Dispatchers.IO) {
                OrderSyncTaskService.onApplicationForeground()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // A weak reference keeps this field from holding a finished activity in memory.
        posApplication.foregroundActivityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Identity check: only clear the reference if this activity still owns it, so a newer
        // resumed activity keeps its reference.
        if (posApplication.foregroundActivityRef?.get() === activity) {
            posApplication.foregroundActivityRef = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so surplus stops cannot make the count negative, which would stop the
        // next start from seeing 0 and notifying.
        posApplication.startedActivityCount = (posApplication.startedActivityCount - 1).coerceAtLeast(0)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        if (posApplication.foregroundActivityRef?.get() === activity) {
            posApplication.foregroundActivityRef = null
        }
    }
}
