/*
 * Accepts an upgrade start only for the identity that is currently pending. It compares with
 * data-class equality, so all four fields must match. On a match it records the identity as
 * authorized, cancels any countdown, sets the CHECKING phase and increments changes so revision
 * observers see a new value. start never assigns pending, so it does nothing while pending is
 * null.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 只有与当前待启动候选完全一致的身份才会被接受并开始升级 */
internal object CoreAppUpdateStartGate {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineName("CoreAppUpdateStart"))
    val changes = MutableStateFlow(0L)
    val revision: StateFlow<Long> = changes.asStateFlow()

    var pending: CoreAppUpdateStartIdentity? = null
    var authorized: CoreAppUpdateStartIdentity? = null
    var countdown: Job? = null

    fun start(identity: CoreAppUpdateStartIdentity) {
        if (pending != identity) return
        authorized = identity
        countdown?.cancel()
        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.CHECKING)
        CoreLogger.i("CoreAppUpdate", "升级按钮或倒计时已接受 identity=$identity")
        changes.value = changes.value + 1L
    }
}
