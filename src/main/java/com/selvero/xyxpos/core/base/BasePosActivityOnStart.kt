/*
 * Suspend start-up steps for the POS activity. Each display step waits for the first frame and an
 * idle page transition, then checks the lifecycle state before it touches the customer display.
 * Approval flows are collected only while the activity is resumed.
 */
package com.selvero.xyxpos.core.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import kotlinx.coroutines.flow.combine

internal suspend fun BasePosActivity.onStartAwaitFrameAndDisplay() {
    awaitActivityFirstFrame()
    CorePageTransitionGate.awaitTransitionIdle()
    // The waits can outlast the start, so an activity that is no longer started skips the display
    // init.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        return
    }
    CustomerDisplayManager.prepareAndInit(
        this,
        customerDisplayOwnerToken,
    )
}

/** 准备启动审批列表后，合并审批相关 Flow 并持续收集。 */
internal suspend fun BasePosActivity.onStartPrepareApprovalFlows() {
    // Runs before combine, so the startup list is prepared before any combined state is handled.
    prepareStartupApprovalList()
    combine(
        OrderApproveQueueManager.autoOpenEvent,
        OrderApproveQueueManager.count,
        BasePosActivity.defaultStartupApprovalListReady,
        BasePosActivityScreenContentCombine()::invoke,
    ).collect { state ->
        handleStartupApprovalState(state)
    }
}

/** 在 RESUMED 期间重复执行审批 Flow 的准备与收集。 */
internal suspend fun BasePosActivity.onStartRepeatOnResumed() {
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        onStartPrepareApprovalFlows()
    }
}

internal suspend fun BasePosActivity.onStartAwaitFrameAndDisplayOnMain() {
    awaitActivityFirstFrame()
    CorePageTransitionGate.awaitTransitionIdle()
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        return
    }
    // The token is read here and captured by the lambda for the main-thread replay.
    val owner = customerDisplayOwnerToken
    CustomerDisplayManager.runOnMain {
        CustomerDisplayManager.replayLastOrApply(owner)
    }
}
