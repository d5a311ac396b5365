/*
 * Keeps the local state of CoreAppUpdateManager.install while it is suspended. The context,
 * install record, update source, installer, atomic session id holder, atomic flag and other values
 * are stored in fields between resumes. Each resume saves the incoming result and calls install
 * again with this same object. One instance belongs to a single install run, and label records the
 * step at which that run continues.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.core.update

import android.content.Context
import android.content.pm.PackageInstaller
import com.selvero.xyxpos.sync.order.`TableClearSettingsSync$save$3$2`
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/** CoreAppUpdateManager.install 挂起时保存的局部状态。 */
class CoreAppPackageInstallerInstallContinuation(
    val manager: CoreAppUpdateManager,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var context: Context? = null
    var record: CoreAppInstallRecord? = null
    var source: CoreAppUpdateSource? = null
    var command: `TableClearSettingsSync$save$3$2`? = null
    var installer: PackageInstaller? = null
    var ref: Ref.ObjectRef<Any?>? = null
    var sessionId: AtomicInteger? = null
    var ab: AtomicBoolean? = null
    var serializable: Serializable? = null
    var label: Int = 0
    var result: Any? = null

    /**
     * 记录恢复结果并重新进入 install。
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit and keeps the lower bits of label, so the step number still sits
        // beside the flag.
        this.label = this.label or Int.MIN_VALUE
        // All four arguments are null, so on this call only the continuation carries the run's
        // state.
        return manager.install(null, null, null, null, this)
    }
}
