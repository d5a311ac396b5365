/*
 * Runs the validateOrigin check nested in MasterSlaveSyncManager.dispatchIncomingMessage by
 * looking up that static method through reflection and passing it the four constructor values. As
 * a no-argument function it can be stored and run later, and a failing check surfaces as the
 * exception the check itself threw.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncIncomingMessageDelivery
import com.selvero.xyxpos.sync.model.SyncInitConfig
import java.lang.reflect.InvocationTargetException

/**
 * 调用 dispatchIncomingMessage 内部的 validateOrigin 校验。
 */
internal class DispatchIncomingMessageValidator(
    private val config: SyncInitConfig,
    private val manager: MasterSlaveSyncManager,
    private val receivedListener: SyncEventListener?,
    private val delivery: SyncIncomingMessageDelivery,
) : () -> Unit {
    override fun invoke() {
        // validateOrigin 是局部函数，只能按编译后的静态方法名调用。
        try {
            // Name and parameter types must match the declared method exactly or getDeclaredMethod
            // throws NoSuchMethodException; the null receiver works only because the method is
            // static.
            MasterSlaveSyncManager::class.java
                .getDeclaredMethod(
                    "dispatchIncomingMessage\$validateOrigin",
                    SyncInitConfig::class.java,
                    MasterSlaveSyncManager::class.java,
                    SyncEventListener::class.java,
                    SyncIncomingMessageDelivery::class.java,
                )
                .apply { isAccessible = true }
                .invoke(null, config, manager, receivedListener, delivery)
        } catch (e: InvocationTargetException) {
            // Unwraps the reflection wrapper so callers see validateOrigin's own exception.
            throw e.targetException
        }
    }
}
