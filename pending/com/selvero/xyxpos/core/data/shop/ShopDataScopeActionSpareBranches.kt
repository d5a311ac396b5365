/*
 * Maps an integer kind to one action or value, chosen afresh on each invoke through a when over
 * classId. Some kinds build an API service through CoreNetwork.createService against the default
 * base URL. Others return a constant flag, Unit, a random UUID string or a settlement revision
 * pair. The rest log a warning, refresh desk and order snapshot caches, notify OrderSyncBridge,
 * publish confirmed role permissions, or clear in-memory caches and registries under the locks
 * those holders expose. Nothing is kept between calls, so every invocation repeats its work.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderCloseRemoteRepository
import com.selvero.xyxpos.core.data.order.OrderDetailAuditApiService
import com.selvero.xyxpos.core.data.order.OrderPatchRemoteRepository
import com.selvero.xyxpos.core.data.order.OrderReportApiService
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.PaymentApiService
import com.selvero.xyxpos.core.data.permission.ConfirmedRolePermissions
import com.selvero.xyxpos.core.data.permission.PosRolePermissionStore
import com.selvero.xyxpos.core.data.realdata.RealDataApiService
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import java.util.UUID
import java.util.concurrent.Callable

/**
 * Spare copy of ShopDataScopeAction as the first commit merged it (all kinds). ShopDataScopeAction in
 * src/main keeps kind 19, the only kind constructed (ShopRuntimeConfigManager.settlementConfig).
 *
 * classId selects the action, and any value outside 0..28, including negatives, falls to the else
 * branch. Service branches create a new service on every invocation.
 */
class ShopDataScopeActionSpareBranches(private val classId: Int) : Function0<Any> {
    /**
     * The result type depends on the kind, so a caller must cast it to what its kind yields: for
     * example, kind 9 yields a String, kind 14 a Boolean true, and kind 19 a SettlementRevision.
     */
    override fun invoke(): Any =
        when (classId) {
            0 -> Unit
            1 -> CoreNetwork.createService(
                OrderDetailAuditApiService::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            2 -> false
            3 -> CoreNetwork.createService(
                OrderCloseRemoteRepository.Api::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            4 -> CoreNetwork.createService(
                OrderPatchRemoteRepository.Api::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            5 -> true
            6 -> CoreNetwork.createService(
                OrderReportApiService::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            7 -> Unit
            8 -> Unit
            9 -> UUID.randomUUID().toString()
            10 -> CoreNetwork.createService(
                PaymentApiService::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            11 -> Unit
            12 -> Unit
            13 -> {
                CoreLogger.w("PosRolePermission", "权限发布本轮结束，待下次真实恢复继续")
                Unit
            }
            14 -> {
                // The shop id is resolved before the lock is taken, so on an unbound device
                // requireCurrentShopId throws and neither refresh runs.
                val shopId = ShopDataScope.requireCurrentShopId()
                synchronized(DeskInfoUtil.cacheLock) {
                    DeskInfoUtil.refreshDeskQueryCacheLocked(shopId)
                }
                // The snapshot refresh runs after cacheLock is released. Kind 24 repeats these
                // same steps but returns Unit instead of true.
                OrderUtil.refreshSnapshotCache()
                true
            }
            15 -> {
                OrderSyncBridge.notifyRemoteHandoverChanged()
                true
            }
            16 -> {
                OrderSyncBridge.notifyInventoryChanged()
                true
            }
            17 -> CoreNetwork.createService(
                RealDataApiService::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            18 -> Unit
            // Pairs the master data revision with the settlement config revision, reading each
            // with its own get().
            19 -> ShopRuntimeConfigManager.SettlementRevision(
                OrderSyncBridge.masterDataRevision.get(),
                OrderSyncBridge.settlementConfigRevision.get()
            )
            20 -> {
                ShopBusinessTimeRepository.clearMemoryCache()
                Unit
            }
            21 -> {
                ShiftCashStore.clearMemoryCache()
                Unit
            }
            22 -> {
                PosShiftSession.shiftRecordsCache.clear()
                Unit
            }
            23 -> {
                // The token fixes the shop and generation before anything is read. The transaction
                // reads permissions for that token, and withUnchanged then checks the token's shop
                // again before publishing. A shop switch between the read and the publish
                // therefore throws instead of publishing permissions read for the previous shop.
                val token = ShopDataScope.captureToken()
                // 在事务内读取已确认的角色权限，再在绑定身份不变时发布
                val permissions: ConfirmedRolePermissions = CoreDatabaseManager.getDatabase()
                    .runInTransaction(Callable { PosRolePermissionStore.readConfirmedRolePermissions(token) })
                val roles = permissions.roles
                val confirmedRoleIds = permissions.confirmedRoleIds
                // The publish runs after the read transaction has returned, not inside it.
                ShopDataScope.withUnchanged(token) {
                    PosRolePermissionStore.publishConfirmed(token, roles, confirmedRoleIds)
                }
                Unit
            }
            24 -> {
                val shopId = ShopDataScope.requireCurrentShopId()
                synchronized(DeskInfoUtil.cacheLock) {
                    DeskInfoUtil.refreshDeskQueryCacheLocked(shopId)
                }
                OrderUtil.refreshSnapshotCache()
                Unit
            }
            25 -> {
                ShopPayeeBillLogoStore.deleteAll()
                Unit
            }
            26 -> {
                ShopPayeeBillLogoStore.deleteAll()
                Unit
            }
            27 -> {
                PosStaffSession.clearCurrentLoginSessionCache()
                Unit
            }
            28 -> {
                synchronized(StaffLoginSessionRegistry.registryLock) {
                    // The generation is incremented rather than reset, so it differs from any
                    // value captured before this reset. All six fields change under registryLock,
                    // so a reader holding that lock sees either the old registry or the fully
                    // cleared one.
                    StaffLoginSessionRegistry.initializationGeneration += 1L
                    StaffLoginSessionRegistry.sessionsBySn = emptyMap()
                    StaffLoginSessionRegistry.removedSessionIds = emptyMap()
                    StaffLoginSessionRegistry.initialized = false
                    StaffLoginSessionRegistry.initializedShopId = null
                    StaffLoginSessionRegistry.restoredScopeToken = null
                }
                Unit
            }
            else -> {
                // The flag, the shop id and the queue contents are all reset under initializeLock,
                // so the queue is already empty when the lock is released.
                synchronized(OrderApproveQueueManager.initializeLock) {
                    OrderApproveQueueManager.initialized = false
                    OrderApproveQueueManager.initializedShopId = null
                    OrderApproveQueueManager.clearQueue()
                }
                Unit
            }
        }
}
