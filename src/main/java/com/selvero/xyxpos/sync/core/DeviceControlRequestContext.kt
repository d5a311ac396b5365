package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncRoleDecision

/**
 * 设备控制请求上下文：每次读取前校验请求仍然有效。
 */
class DeviceControlRequestContext(
    val manager: MasterSlaveSyncManager,
    val token: ShopDataScopeToken,
    private val validate: () -> Any?,
    private val validateExecution: (() -> Any?)? = null,
) {
    val runtimeInstanceId: String
        get() {
            requireCurrent()
            return manager.runtimeInstanceId
        }

    /**
     * Any exception thrown by a validator propagates to the caller.
     */
    fun requireCurrent() {
        validate()
        validateExecution?.invoke()
    }

    /** As requireCurrent(), and the master fence is still fence (a changed leader fails with MASTER_CHANGED). */
    fun requireCurrent(fence: SyncLeaderFenceToken) {
        requireCurrent()
        check(manager.currentRoleCoordinatorToken() == fence) { "MASTER_CHANGED" }
    }

    /**
     * The check still includes the current execution check, which is then dropped.
     */
    fun forBackgroundPublication(): DeviceControlRequestContext {
        requireCurrent()
        // 后台发布不继承前台 execution 校验。
        return DeviceControlRequestContext(manager, token, validate)
    }

    /**
     * The new check runs once now, so a stale execution fails before any context is built.
     */
    fun withExecutionValidation(validateExecution: () -> Any?): DeviceControlRequestContext {
        requireCurrent()
        validateExecution()
        // The chained check runs earlier execution checks first, then the new one.
        return DeviceControlRequestContext(
            manager = manager,
            token = token,
            validate = validate,
            validateExecution = {
                this.validateExecution?.invoke()
                validateExecution()
            },
        )
    }

    fun readMasterFence(): SyncLeaderFenceToken? {
        requireCurrent()
        // Checking again after the read keeps a fence read while the request went stale from being
        // returned.
        val masterFence = manager.currentRoleCoordinatorToken()
        requireCurrent()
        return masterFence
    }

    fun readPublishedRole(): SyncRoleDecision? {
        requireCurrent()
        return manager.latestRoleDecision
    }

    companion object {
        /**
         * The origin of a business execution started under requestContext while role was the
         * published role decision: running it fails once the request is stale or the role
         * decision has changed (ROLE_CHANGED), so work begun for one role is not finished for
         * another.
         */
        fun captureBusinessExecutionOrigin(
            requestContext: DeviceControlRequestContext,
            role: SyncRoleDecision?,
        ): () -> Unit {
            val roleKey = role?.let(OrderSyncTaskService::roleDataConvergenceKey)
            return {
                requestContext.requireCurrent()
                check(requestContext.manager.latestRoleDecision?.let(OrderSyncTaskService::roleDataConvergenceKey) == roleKey) {
                    "ROLE_CHANGED"
                }
            }
        }

        /**
         * Validator of a control request sent for a caller: the caller's coroutine, the caller's
         * request context and recovery source, the shop scope, the sync manager instance and the
         * captured coordinator must all still be current.
         */
        fun externalControlCompletionHandler(
            actionContext: CoroutineContext,
            requestContext: DeviceControlRequestContext,
            recoverySource: BackendOrderRecoverySource?,
            syncManager: MasterSlaveSyncManager,
            coordinatorToken: SyncLeaderFenceToken,
            token: ShopDataScopeToken,
        ): () -> Any? = {
            actionContext.ensureActive()
            requestContext.requireCurrent()
            recoverySource?.requireCurrent()
            ShopDataScope.requireUnchanged(token)
            check(OrderSyncTaskService.syncManager === syncManager && syncManager.currentRoleCoordinatorToken() == coordinatorToken)
        }
    }
}
