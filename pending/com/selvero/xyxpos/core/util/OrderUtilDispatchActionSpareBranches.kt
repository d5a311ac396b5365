/*
 * Returns the result of one fixed action chosen by classId. Several branches only read a static
 * member, which forces its holder to initialize, then return a constant. Other branches create
 * instances, bump the shared image revision under its lock, or refresh caches. Ids with no branch
 * of their own run the else branch, so it also covers 5, 6, 12, 18, 21, 24 and 27 and any negative
 * id.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.update.appUpdateScope
import android.os.Process
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderProcessMemoryCache
import com.selvero.xyxpos.core.data.order.OrderProcessUploadQueue
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.coroutine.Trace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinator
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.LocalCoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.LocalCoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.core.update.CoreAppUpdateHostRecovery
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.update.CoreAppUpdateMonitor
import com.selvero.xyxpos.core.update.CoreAppUpdateProgress
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers

/**
 * Runs one of several fixed actions chosen by classId and returns its result; any id above 28
 * falls through to the last branch. Ids 5, 6, 12 and 18 (core.ui's composition-local defaults)
 * stand in core.ui.CoreUiDispatchAction.
 */
class OrderUtilDispatchActionSpareBranches(
    private val classId: Int
) : () -> Any? {
    /**
     * The result type depends on the id, so each caller must cast for the id it built.
     */
    override fun invoke(): Any? {
        return when (classId) {
            // Each call builds a new repository; nothing is cached here.
            0 -> LocalTableOrderRepository()
            1 -> {
                // The read value is discarded, and the result is always Unit.
                CoreSecretStorage.slots
                Unit
            }
            2 -> CorePrintCoordinator()
            3 -> {
                // Ids 3 and 4 touch the same member and differ only in returning true or null.
                AruzeSpeechManager
                true
            }
            4 -> {
                AruzeSpeechManager
                null
            }
            7 -> {
                CoreAuthorizedActionDispatcher.nextRequestId
                true
            }
            8 -> {
                CoreAuthorizedActionDispatcher.nextRequestId
                Unit
            }
            9 -> {
                LocalCoreAuthorizedActionDispatcher
                null
            }
            10 -> {
                LocalCoreAuthorizedActionDispatcher
                true
            }
            11 -> {
                LocalCoreAuthorizedOperation
                null
            }
            13 -> {
                // With no retry callback set, nothing runs and Unit is still returned.
                CoreAppUpdateProgress.retryFromMaster?.invoke()
                Unit
            }
            14 -> true
            // The monotonic clock is given in milliseconds, so 2_500_000_000 ns becomes 2500. It
            // is not wall-clock time.
            15 -> System.nanoTime() / 1_000_000
            16 -> {
                CoreTransferredImages.publicationLock
                false
            }
            // The increment and the read happen under one lock, so concurrent callers each get a
            // distinct value; revision 4 becomes 5 and 5 is returned.
            17 -> synchronized(CoreTransferredImages.publicationLock) {
                val state = CoreTransferredImages.state
                CoreTransferredImages.state = state.copy(revision = state.revision + 1)
                CoreTransferredImages.state.revision
            }
            19 -> {
                CoreAppUpdateHostRecovery.scope
                Unit
            }
            // This is null when no shop token is captured.
            20 -> ShopDataScope.captureTokenOrNull()?.let { appUpdateScope(it.shopId) }
            // 21 stands in OrderUtilDispatchAction.
            // The source provider is asked only when this device is the local host; otherwise the
            // result is null.
            22 -> if (OrderSyncBridge.localHostState.value == true) {
                // Both a non-host device and a missing provider yield null.
                CoreAppUpdateManager.sourceProvider?.invoke(true)
            } else {
                null
            }
            23 -> {
                ADManagerUtil.scopedCache = null
                Unit
            }
            // 24 stands in OrderUtilDispatchAction.
            25 -> {
                // The shop id is read before the lock is taken. The desk cache is refreshed under
                // DeskInfoUtil.cacheLock, and the snapshot refresh runs after that lock is
                // released.
                val shopId = ShopDataScope.requireCurrentShopId()
                synchronized(DeskInfoUtil.cacheLock) {
                    DeskInfoUtil.refreshDeskQueryCacheLocked(shopId)
                }
                OrderUtil.refreshSnapshotCache()
                Unit
            }
            26 -> Unit
            28 -> {
                OrderReportQueue
                Unit
            }
            else -> {
                // The in-memory process entries are cleared under the cache instance's lock, and
                // the upload queue is woken only after the lock is released.
                synchronized(OrderProcessMemoryCache.INSTANCE) {
                    OrderProcessMemoryCache.entries.clear()
                }
                OrderProcessUploadQueue.wakeUp()
                Unit
            }
        }
    }
}
