/*
 * Holds process-wide update state: a supervisor scope on the default dispatcher, so a failing
 * child does not cancel its sibling, plus role counters. start launches receiver registration and
 * the trigger pipeline as two independent coroutines.
 */
package com.selvero.xyxpos.core.update

import android.app.Application
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object CoreAppUpdateMonitor {

    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("CoreAppUpdate")
    )
    val started = AtomicBoolean()
    val roleRevision = MutableStateFlow(0L)
    val roleSequence = AtomicLong()

    fun start(application: Application) {
        scope.launch { application.registerTimeTickReceiver() }
        scope.launch { application.runTriggerPipeline() }
    }
}
