/*
 * Reconciles this device's stored shop binding with the backend's record of the device. It does
 * this in four ways: fresh activation, refreshing the current binding, cleaning up data after a
 * rebind, and preparing a pending device purpose. Before any write, each path requires the remote
 * record to be explicitly bound, to carry a positive device id and shop id, and to name the same
 * serial as the local hardware. Binding writes go through DeviceBindingStore with an expected
 * binding generation, and the returned token is adopted so later steps run against the generation
 * just written. clearOldShopDataIfRebound is shared by the refresh and pending-purpose paths; the
 * small functions at the end read the stored binding and purpose and decide whether the purpose
 * still applies.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.sync.core.Trace
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository
import com.selvero.xyxpos.sync.model.SyncDeviceType
import retrofit2.SyncLocalConfigPrefs
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * No fields are held here, so calls coordinate only through the binding generations and shop scope
 * tokens that the shared stores hand back.
 */
internal object DeviceShopBindingReconciler {
    /**
     * Moves the device onto a new remote shop in a fixed order. It saves the old binding as a
     * local copy, stops printing, clears the old shop's queue and printer caches (or drains sync
     * runtimes when there was no old shop), and clears the bound shop. It then saves the target as
     * local, switches shop, records switch-ready, saves the target as remote, marks the switch and
     * returns the new scope token.
     */
    suspend fun prepareFreshActivation(
        expectedGeneration: Long,
        context: Context,
        remoteInfo: DeviceRemoteInfo,
    ): ShopDataScopeToken {
        val appContext = context.applicationContext
        // Each store call below runs inside activation.commit or activation.publish; publish
        // blocks end by adopting the returned token, so the next expectedGeneration is the one
        // just written.
        val activation = DeviceFreshActivationScope(expectedGeneration)

        return try {
            // This guard runs before the remote record is examined, so a failure here also goes
            // through the rollback in the catch.
            activation.commit {
                DeviceRemoteStore.requireLocalModeRequiredLocked()
            }

            // bind must be exactly true, so a null bind counts as unconfirmed; a record marked
            // local is rejected too.
            check(remoteInfo.bind == true && !remoteInfo.isLocal) {
                "fresh activation missing explicit remote binding confirmation"
            }
            val remoteDeviceId = remoteInfo.id
            val remoteSn = remoteInfo.sn
            check(remoteDeviceId != null && remoteDeviceId > 0L) {
                "fresh activation missing complete remote device identity"
            }
            // Both serials are trimmed before comparing, so a remote " SN1 " matches hardware
            // "SN1", but a blank hardware serial fails even when the remote one is also blank.
            val hardwareSn = DeviceIdentifierUtils.getDeviceSn(appContext).trim()
            check(
                hardwareSn.isNotBlank() &&
                    remoteSn.isNotBlank() &&
                    remoteSn.trim() == hardwareSn,
            ) { "fresh activation device identity does not match local hardware" }
            // takeIf turns a zero or negative deptId into null, so it fails with the same message
            // as a missing one.
            val nextDeptId = requireNotNull(remoteInfo.deptId?.takeIf { it > 0L }) {
                "fresh activation missing remote shop id"
            }
            activation.commit {
                DeviceRemoteStore.requireLocalMode(appContext)
            }

            // The previous binding is read before any write because its shop id decides which
            // cleanup branch runs below.
            val previous = DeviceBindingStore.load(appContext)
            val previousShopId = previous?.deptId?.takeIf { it > 0L }
            // Only a previous record that is bound and has a positive shop id is rewritten, as a
            // local copy with its type cleared, using forceWrite and rebindAllowed.
            if (previous != null && previous.bind == true && previousShopId != null) {
                activation.publish {
                    val pending = previous.copy(type = "")
                    activation.binding.adopt(
                        DeviceBindingStore.save(
                            appContext,
                            pending,
                            isLocal = true,
                            forceWrite = true,
                            rebindAllowed = true,
                            expectedGeneration = activation.binding.generation,
                            beforeCommit = activation::requireAssignmentUnchanged,
                        ),
                    )
                    // Checked again after adopt, so a reassignment made during the save stops the
                    // activation here.
                    activation.requireAssignmentUnchanged()
                }
            }

            // Taken after the optional save, so the drain and clear calls below are tied to the
            // binding as it now stands.
            val pendingGeneration = activation.binding.generation
            withContext(Dispatchers.IO) {
                OrderPrintRunner.cancelAndDrainDevicePrintRunner()
            }

            // With no old shop there is no queue or printer cache to clear, so only the sync
            // runtimes are drained.
            if (previousShopId == null) {
                withContext(Dispatchers.IO) {
                    OrderSyncTaskService.drainAllRuntimesForCleanup(
                        context = appContext,
                        expectedBindingGeneration = pendingGeneration,
                        onDrained = activation::requireAssignmentUnchanged,
                    )
                }
            } else {
                activation.commit {
                    // A false result from clearing the old shop's report queue fails the
                    // activation and triggers the rollback.
                    check(OrderReportQueue.clearForDeviceUnbind(previousShopId)) {
                        "fresh activation failed to clear old order report queue"
                    }
                }
                withContext(Dispatchers.IO) {
                    OrderSyncTaskService.clearAllPrinterCachesForShop(
                        context = appContext,
                        shopId = previousShopId,
                        expectedBindingGeneration = pendingGeneration,
                        onCleared = activation::requireAssignmentUnchanged,
                    )
                }
            }

            // The result is used only in the log line below, as syncConfigCleared.
            val shouldArmRemoteInitialSync = activation.commit {
                DeviceBootstrapStore.detectRemoteSwitch(appContext, true)
            }
            // The bound shop is cleared before the target is written. The target is then saved
            // twice: first as local with skipShopCheck, around the shop switch, then as remote
            // once switch-ready is recorded.
            activation.publish {
                activation.binding.adopt(
                    DeviceBindingStore.clearBoundShop(
                        appContext,
                        expectedGeneration = activation.binding.generation,
                        assignmentGuard = activation::requireAssignmentUnchanged,
                    ),
                )
                activation.requireAssignmentUnchanged()
            }

            val explicitName = remoteInfo.name
            // The copy blanks type, replaces deptId with the validated positive id and sets
            // isLocal for the first save; the remote save below uses a plain copy of this same
            // target.
            val target = remoteInfo.copy(
                name = explicitName,
                type = "",
                deptId = nextDeptId,
                isLocal = true,
            )
            activation.publish {
                activation.binding.adopt(
                    DeviceBindingStore.save(
                        appContext,
                        target,
                        isLocal = true,
                        skipShopCheck = true,
                        forceWrite = true,
                        rebindAllowed = true,
                        expectedGeneration = activation.binding.generation,
                        beforeCommit = activation::requireAssignmentUnchanged,
                    ),
                )
                activation.requireAssignmentUnchanged()
            }
            activation.commit {
                ShopInfoManager.switchToShopUntil(shopId = nextDeptId)
            }
            // Switch-ready is written through the cleanup database for the current binding
            // generation, and the guard aborts it if the assignment changed mid-write.
            ShopScopedDataManager.withCleanupDatabase(activation.binding.generation) {
                DeviceShopStartupRecord.writeSwitchReady(
                    shopId = nextDeptId,
                    assignmentGuard = activation::requireAssignmentUnchanged,
                )
            }
            activation.publish {
                activation.binding.adopt(
                    DeviceBindingStore.save(
                        appContext,
                        target.copy(),
                        isLocal = false,
                        rebindAllowed = true,
                        expectedGeneration = activation.binding.generation,
                        beforeCommit = activation::requireAssignmentUnchanged,
                    ),
                )
                activation.requireAssignmentUnchanged()
            }
            activation.commit {
                DeviceBootstrapStore.markShopSwitched(appContext)
            }
            CoreLogger.i(
                "ShopContext",
                "fresh activation prepared newDeptId=$nextDeptId sn=${target.sn} " +
                    "syncConfigCleared=$shouldArmRemoteInitialSync",
            )
            // The token is captured after the final remote save and shop switch, and it is the
            // value returned to the caller.
            activation.commit {
                ShopDataScope.captureToken()
            } as ShopDataScopeToken
        } catch (error: CancellationException) {
            // Cancellation is rethrown untouched and skips the rollback below.
            throw error
        } catch (error: Throwable) {
            // The rollback repeats the local-mode guard, then clears the bound shop and the
            // switched flag before rethrowing the original error.
            activation.commit {
                DeviceRemoteStore.requireLocalModeRequiredLocked()
            }
            try {
                activation.publish {
                    activation.binding.adopt(
                        DeviceBindingStore.clearBoundShop(
                            appContext,
                            expectedGeneration = activation.binding.generation,
                            assignmentGuard = activation::requireAssignmentUnchanged,
                        ),
                    )
                    activation.requireAssignmentUnchanged()
                }
            } catch (rollbackFailure: CancellationException) {
                throw rollbackFailure
            } catch (rollbackFailure: Exception) {
                // A failed rollback is attached to the original error and logged, so the caller
                // still receives the first failure.
                error.addSuppressed(rollbackFailure)
                CoreLogger.e(
                    "ShopContext",
                    "fresh activation rollback failed generation=${activation.binding.generation}",
                    rollbackFailure,
                )
            }
            activation.commit {
                DeviceBootstrapStore.clearShopSwitched(appContext)
            }
            throw error
        }
    }

    /**
     * Validates the backend snapshot and runs old-shop cleanup when the shop changed. It then
     * saves the merged record as remote and, when only the shop name differs, updates the stored
     * shop row.
     */
    suspend fun refreshCurrentBinding(
        context: Context,
        remoteInfo: ConnectionPool,
    ): DeviceShopBindingRefreshResult {
        val appContext = context.applicationContext
        // The scope token is captured before the snapshot is built and checked afterwards, so a
        // snapshot read while the shop scope moved is rejected.
        val tokenBeforeRead = ShopDataScope.captureToken()
        val snapshot = remoteInfo.toLocalBindingInfo()
        val backendId = snapshot.id
        val backendBind = snapshot.bind
        val backendSn = snapshot.sn
        ShopDataScope.requireUnchanged(tokenBeforeRead)
        val nextDeptId = snapshot.deptId?.takeIf { it > 0L }

        // An unbound record raises the authoritative-unbound error; a bound record missing its
        // shop or identity raises a contract violation with code 0.
        if (backendBind != true) {
            throw DeviceAuthoritativeUnboundException(
                "当前设备未明确绑定：bind=$backendBind",
            )
        }
        if (nextDeptId == null) {
            throw DeviceContractViolationException(0, "当前已绑定设备缺少有效店铺编号")
        }
        if (backendId == null || backendId <= 0L || backendSn.isBlank()) {
            throw DeviceContractViolationException(0, "当前已绑定设备身份不完整")
        }

        val previousInfo = DeviceBindingStore.load(appContext)
        // The stored names are only reused when the stored binding is the same device and shop.
        val matchedPrevious = previousInfo?.takeIf {
            it.bind == true && it.deptId == nextDeptId && it.id == backendId && it.sn == backendSn
        }
        // The hardware check runs before any cleanup or write, so a mismatched serial changes
        // nothing.
        val hardwareSn = DeviceIdentifierUtils.getDeviceSn(appContext).trim()
        if (hardwareSn.isBlank() || backendSn.trim() != hardwareSn) {
            throw DeviceContractViolationException(
                0,
                "当前 token 设备与本机硬件不一致：backend=$backendSn, hardware=$hardwareSn",
            )
        }

        // The visible shop info is read before cleanup so its name can be compared with the
        // backend's shop name below.
        val visibleShopInfo = ShopInfoManager.peekShopInfo()
        // Cleanup is tied to the generation of the token captured at the start; plan.changed is
        // true only when a rebind cleanup ran.
        val plan = clearOldShopDataIfRebound(
            context = appContext,
            remoteInfo = snapshot,
            expectedGeneration = tokenBeforeRead.generation,
        )
        val shopChanged = plan.changed
        // The backend device id is what goes into the target's id field.
        val nextShopId = backendId
        val nextSn = snapshot.sn
        // Blank backend names fall back to stored ones only when matchedPrevious exists. The shop
        // name also skips the fallback on a shop change; for example, shopName "" with shopChanged
        // true stays "".
        val nextName = snapshot.name.ifBlank { matchedPrevious?.name.orEmpty() }
        val nextType = snapshot.type
        val nextRemoteShopName = snapshot.shopName.ifBlank {
            if (shopChanged) "" else matchedPrevious?.shopName.orEmpty()
        }
        val nextHost = snapshot.host
        val target = snapshot.copy(
            id = nextShopId,
            sn = nextSn,
            name = nextName,
            type = nextType,
            deptId = nextDeptId,
            shopName = nextRemoteShopName,
            host = nextHost,
            isLocal = false,
        )
        // This is set only when the shop did not change and the non-blank backend name differs
        // from the visible one after trimming; a missing visible shop counts as "", so any
        // non-blank name then counts as changed.
        val identityChanged = !shopChanged && target.shopName.isNotBlank() && (
            visibleShopInfo?.name.orEmpty().trim() != target.shopName.trim()
            )
        // skipShopCheck and rebindAllowed are set only after a rebind, and plan.token ties the
        // save to the scope left by cleanup.
        val committedBinding = DeviceBindingStore.save(
            context = appContext,
            info = target,
            isLocal = false,
            skipShopCheck = shopChanged,
            rebindAllowed = shopChanged,
            token = plan.token,
        )
        // After a rebind, the in-memory shop cache is reloaded from the database.
        if (shopChanged) {
            ShopInfoManager.refreshCacheFromDatabase(CoreDatabaseManager.getDatabase())
        }
        // For a name change, the print runner is stopped and the committed binding confirmed
        // current before the stored shop row is touched.
        if (identityChanged) {
            withContext(Dispatchers.IO) {
                OrderPrintRunner.cancelAndDrainDevicePrintRunner()
            }
            ShopDataScope.requireUnchanged(committedBinding)
            val shopId = target.deptId?.takeIf { it > 0L }
            val newShopName = target.shopName.trim().ifBlank { null }
            if (shopId != null && newShopName != null) {
                val database = CoreDatabaseManager.getDatabase()
                val storedShop = database.shopInfoDao().getById(shopId)
                // A missing shop row is left alone, and the row is updated only when its trimmed
                // name differs.
                if (storedShop != null) {
                    val oldName = storedShop.name
                    if (oldName.orEmpty().trim() != newShopName) {
                        database.shopInfoDao().update(storedShop.copy(name = newShopName))
                        ShopInfoManager.refreshCacheFromDatabase(database)
                        CoreLogger.i(
                            "ShopContext",
                            "shop_identity_update shopId=$shopId oldName=${oldName.orEmpty()} " +
                                "newName=$newShopName source=device_binding",
                        )
                    }
                }
            }
        }
        CoreLogger.i(
            "ShopContext",
            "binding_remote_refresh shopChanged=$shopChanged " +
                "nameChanged=$identityChanged oldDeptId=${previousInfo?.deptId} " +
                "newDeptId=$nextDeptId sn=${target.sn}",
        )
        // oldShopId comes from the record loaded before cleanup, so it still names the previous
        // shop after a rebind.
        return DeviceShopBindingRefreshResult(
            shopBindingChanged = shopChanged,
            shopNameChanged = identityChanged,
            oldShopId = previousInfo?.deptId,
            newShopId = nextDeptId,
            shopToken = committedBinding,
        )
    }

    /**
     * Returns changed=false with the current token, which may be null, when bind is unconfirmed,
     * the shop id is missing, or nothing needs cleaning. Otherwise it records intent, rebinds,
     * drains runtimes, cleans each pending shop and returns changed=true with the rebind token.
     */
    suspend fun clearOldShopDataIfRebound(
        context: Context,
        remoteInfo: DeviceRemoteInfo,
        expectedGeneration: Long,
    ): DeviceShopBindingTransition {
        val plan = DeviceDeactivationScope(expectedGeneration)
        val token = ShopDataScope.withActiveBindingGeneration(expectedGeneration) {
            ShopDataScope.captureTokenOrNull()
        }
        val remoteBind = remoteInfo.bind
        val remoteSn = remoteInfo.sn

        if (remoteBind != true) {
            CoreLogger.w(
                "ShopContext",
                "shop binding change ignored sn=$remoteSn reason=unconfirmed_bind value=$remoteBind",
            )
            return DeviceShopBindingTransition(changed = false, token = token)
        }
        val newDeptId = remoteInfo.deptId?.takeIf { it > 0L } ?: run {
            CoreLogger.i(
                "ShopContext",
                "shop binding change ignored sn=$remoteSn reason=missing_remote_shop_id",
            )
            return DeviceShopBindingTransition(changed = false, token = token)
        }

        val appContext = context.applicationContext
        val oldInfo = ShopDataScope.withActiveBindingGeneration(plan.generation) {
            DeviceBindingStore.load(appContext)
        }
        // The old shop id comes from the stored binding, or from the scope token when there is
        // none; if both are null, shopChanged is false.
        val oldDeptId = oldInfo?.deptId ?: token?.shopId
        val shopChanged = oldDeptId != null && oldDeptId != newDeptId
        val pendingCleanupBefore = DeviceBindingStore.pendingRebindCleanupShops(
            context = appContext,
            expectedBindingGeneration = plan.generation,
        )
        // Pending cleanup alone forces the full path. For example, old 7, new 7 with shop 3
        // pending still runs, and the result reports changed=true.
        if (!shopChanged && pendingCleanupBefore.isEmpty()) {
            plan.requireCurrent()
            CoreLogger.i(
                "ShopContext",
                "shop binding cleanup unnecessary oldDeptId=$oldDeptId newDeptId=$newDeptId",
            )
            return DeviceShopBindingTransition(changed = false, token = token)
        }
        CoreLogger.i(
            "ShopContext",
            "shop binding cleanup prepare oldDeptId=$oldDeptId newDeptId=$newDeptId " +
                "pending=$pendingCleanupBefore",
        )
        // The deactivation intent is recorded with the current time before the rebind is
        // published.
        ShopDataScope.withActiveBindingGeneration(plan.generation) {
            DeviceBindingStore.recordDeactivationIntent(
                context = appContext,
                shopChanged = shopChanged,
                oldShopId = oldDeptId,
                newShopId = newDeptId,
                deactivatedAtMs = System.currentTimeMillis(),
            )
        }

        // The published token is cast and adopted, so the drains and cleanup steps below run under
        // the rebind generation.
        val rebindToken = plan.publish {
            DeviceBindingStore.rebindShopForCleanup(
                context = appContext,
                remoteInfo = remoteInfo,
                shopChanged = shopChanged,
                oldShopId = oldDeptId,
                expectedGeneration = plan.generation,
                assignmentGuard = plan::requireCurrent,
            )
        } as ShopDataScopeToken
        plan.adopt(rebindToken)

        // Sync runtimes are drained before the print runner, and the assignment is checked once
        // both have stopped.
        withContext(Dispatchers.IO) {
            OrderSyncTaskService.drainAllRuntimesForCleanup(
                context = appContext,
                expectedBindingGeneration = rebindToken.generation,
                onDrained = {},
            )
        }
        withContext(Dispatchers.IO) {
            OrderPrintRunner.cancelAndDrainDevicePrintRunner()
        }
        plan.requireCurrent()

        // The pending list is read again after the rebind and sorted, so shops are cleaned in
        // ascending id order.
        val debtShops = DeviceBindingStore.pendingRebindCleanupShops(
            context = appContext,
            expectedBindingGeneration = plan.generation,
        ).sorted()
        // One cleanup step per shop still recorded as pending rebind cleanup.
        Trace.runIndependentSyncSteps(
            debtShops.map { shopId ->
                "shop:$shopId" to {
                    plan.requireCurrent()
                    ShopScopedDataManager.cleanupBoundShopMutationLocked(
                        context = appContext,
                        shopId = shopId,
                        expectedBindingGeneration = plan.generation,
                    )
                    plan.requireCurrent()
                }
            },
        ) { _, _ ->
            // A failed shop stays recorded for the next cleanup; a reassignment stops the rest.
            plan.requireCurrent()
        }
        CoreLogger.i("ShopContext", "shop binding cleanup completed newDeptId=$newDeptId")
        // A reassignment during the last step or the log call still fails here, before
        // changed=true is returned.
        plan.requireCurrent()

        return DeviceShopBindingTransition(changed = true, token = rebindToken)
    }

    /**
     * Runs cleanup when needed and saves the remote record as the non-local binding. The
     * local-mode guard is required before the save and again afterwards, under the generation the
     * save returned.
     */
    suspend fun preparePendingDevicePurpose(
        expectedGeneration: Long,
        context: Context,
        remoteInfo: DeviceRemoteInfo,
    ): ShopDataScopeToken = coroutineScope {
        ShopDataScope.withActiveBindingGeneration(expectedGeneration) {
            DeviceRemoteStore.requireLocalModeRequiredLocked()
        }
        val appContext = context.applicationContext
        // The remote serial is compared untrimmed against the trimmed hardware serial, so a remote
        // serial carrying spaces fails here.
        val currentSn = DeviceIdentifierUtils.getDeviceSn(appContext).trim()
        if (
            remoteInfo.bind != true || remoteInfo.isLocal ||
            remoteInfo.id == null ||
            remoteInfo.id <= 0L ||
            remoteInfo.deptId == null ||
            remoteInfo.deptId <= 0L ||
            currentSn.isBlank() ||
            remoteInfo.sn != currentSn
        ) {
            throw IllegalStateException("当前设备绑定身份不完整")
        }
        val plan = clearOldShopDataIfRebound(
            context = appContext,
            remoteInfo = remoteInfo,
            expectedGeneration = expectedGeneration,
        )
        // When cleanup returns no token, the caller's expectedGeneration is used.
        val committedGeneration = plan.token?.generation ?: expectedGeneration
        // A rebind already drained the sync runtimes; an unchanged shop still has to.
        if (!plan.changed) {
            withContext(Dispatchers.IO) {
                OrderSyncTaskService.drainAllRuntimesForCleanup(
                    context = appContext,
                    expectedBindingGeneration = committedGeneration,
                    onDrained = {},
                )
            }
        }
        ShopDataScope.withActiveBindingGeneration(committedGeneration) {
            DeviceRemoteStore.requireLocalMode(appContext)
        }
        // remoteInfo is saved as given; skipShopCheck is set only after a rebind, and
        // rebindAllowed is always set.
        val pendingToken = DeviceBindingStore.save(
            context = appContext,
            info = remoteInfo,
            isLocal = false,
            skipShopCheck = plan.changed,
            rebindAllowed = true,
            token = plan.token,
            expectedGeneration = committedGeneration,
        )
        ShopDataScope.withActiveBindingGeneration(pendingToken.generation) {
            DeviceRemoteStore.requireLocalMode(appContext)
        }
        pendingToken
    }

    /**
     * True when the binding stored on this device is the backend's record of it: bound, not local,
     * and the same device id, shop and serial number, read under [bindingGeneration].
     */
    fun matchesLocalBinding(context: Context, bindingGeneration: Long, remoteInfo: DeviceRemoteInfo): Boolean =
        ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
            val local = DeviceBindingStore.load(context.applicationContext)
            local != null && local.bind == true && !local.isLocal &&
                local.id == remoteInfo.id && local.deptId == remoteInfo.deptId && local.sn == remoteInfo.sn
        }

    /** The binding stored on this device, or null when there is none. */
    fun readLocalDeviceInfo(context: Context): DeviceRemoteInfo? = DeviceBindingStore.load(context.applicationContext)

    /** The device purpose assigned on this device for the current shop, or null when none is accepted. */
    fun readLocalDeviceType(context: Context): SyncDeviceType? =
        ActivationRepository.loadLocalAssignedDeviceType(context)

    /**
     * The assigned purpose is kept only while the stored binding is still the backend's record of
     * this device; a missing or different binding gives null, so the purpose is assigned again.
     */
    fun reconcileLocalDeviceType(
        context: Context,
        localDeviceInfo: DeviceRemoteInfo?,
        remoteInfo: DeviceRemoteInfo,
    ): SyncDeviceType? {
        val local = localDeviceInfo ?: return null
        // These are the same fields matchesLocalBinding compares, here checked against the record
        // passed in rather than one loaded under a generation.
        if (local.bind != true || local.isLocal || local.id != remoteInfo.id ||
            local.deptId != remoteInfo.deptId || local.sn != remoteInfo.sn
        ) {
            return null
        }
        return readLocalDeviceType(context)
    }

    /**
     * Resumes the purpose this device already holds for the verified binding: the stored config
     * with its device type under the current shop scope; null when no purpose is assigned.
     */
    fun resumeLocalAssignment(context: Context, verifiedBinding: ConnectionPool): DeviceAssignmentCompletion? {
        val appContext = context.applicationContext
        val token = ShopDataScope.captureToken()
        // The verified binding's shop id must equal the scope token's shop id, and a mismatch
        // throws before any local read.
        check(verifiedBinding.toLocalBindingInfo().deptId == token.shopId) { "当前设备绑定店铺已变化" }
        val deviceType = readLocalDeviceType(appContext) ?: return null
        // The stored config is loaded with the default display name as its argument, and its
        // deviceType is replaced by the stored purpose.
        val config = SyncLocalConfigPrefs(appContext).load(DeviceIdentifierUtils.defaultDeviceDisplayName())
        return DeviceAssignmentCompletion(config.copy(deviceType = deviceType), deviceType, token)
    }
}
