/*
 * Runs pending device unbind and purpose-type uploads on a shared background scope through three
 * recovery runners keyed by scope token. schedulePendingLocalDeviceUpload requests cleanup, then
 * unbind upload when asked, then type upload, and tags each request with a shopId:generation key.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask

/**
 * 设备本地上传调度入口。
 *
 * 按店铺范围依次调度解绑清理、解绑上传和设备类型上传。
 */
internal object DeviceLocalUploadManager {
    /**
     * SupervisorJob keeps one failed child from cancelling this scope or the other runners' work.
     */
    internal val uploadScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("DeviceLocalUploadManager")
    )
    private val typeUpload = CoalescingRecoveryTask<ShopDataScopeToken>(
        uploadScope,
        { },
        { }
    )
    private val unbindUpload = CoalescingRecoveryTask<ShopDataScopeToken>(
        uploadScope,
        { },
        { }
    )
    private val unbindCleanup = CoalescingRecoveryTask<ShopDataScopeToken>(
        uploadScope,
        { },
        { }
    )

    fun schedulePendingLocalDeviceUpload(
        context: Context,
        includeUnbind: Boolean = false,
        scope: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull()
    ) {
        // The queued lambdas capture the application context instead of the caller's context.
        val applicationContext = context.applicationContext
        // A null token, for example when captureTokenOrNull found no shop, returns without
        // requesting anything.
        if (scope == null) return
        // Lambda form of the key; shopId 42 at generation 3 gives "42:3".
        val key = { scope.synchronizationKey }
        try {
            // Unbind work is requested only when includeUnbind is true, with cleanup before
            // upload; type upload is always requested.
            if (includeUnbind) {
                unbindCleanup.request(scope, key) {
                    DeviceUnbindUploader.flushCleanup(applicationContext, scope)
                }
                unbindUpload.request(scope, key) {
                    DeviceUnbindUploader.flushRecover(applicationContext, scope)
                }
            }
            typeUpload.request(scope, key) {
                DeviceTypeUploader.flush(applicationContext, scope)
            }
        } catch (throwable: CancellationException) {
            // Only cancellation thrown while requesting is caught; it is logged with its stack
            // trace and not rethrown.
            CoreLogger.network(
                tag = "DeviceLocalUploadManager",
                message = "用途/解绑调度来源失效 token=$scope includeUnbind=$includeUnbind\n${throwable.stackTraceToString()}"
            )
        }
    }
}

/** The key the upload runners coalesce a shop scope's requests under. */
internal val ShopDataScopeToken.synchronizationKey: String
    get() = "$shopId:$generation"
