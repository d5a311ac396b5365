/*
 * Holds the suspended state of OrderSyncTaskService.ensureManager: the resume label, the value
 * delivered on resumption, and saved context, config, manager and mutex references. Each time it
 * is resumed, it calls ensureManager again and passes itself.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

/**
 * ensureManager 挂起时保存的局部状态。
 */
class EnsureManagerContinuation(
    private val service: OrderSyncTaskService,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    var savedContext: Context? = null
    var savedConfig: SyncLocalDeviceConfig? = null
    var savedManager: MasterSlaveSyncManager? = null
    var savedMutex: Mutex? = null
    var savedObject1: Any? = null
    var i0: Int = 0
    var i1: Int = 0
    var j0: Long = 0L
    var j1: Long = 0L
    var i2: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit while keeping the existing label bits, then hands this same object
        // back to ensureManager.
        label = label or Int.MIN_VALUE
        return service.ensureManager(this)
    }
}
