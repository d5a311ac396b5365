package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Checks, for a backend order recovery source bound to an execution, that the execution is still
 * running, that the shop scope is the one the source was published for, and that the source it
 * was derived from still answers for that scope.
 */
internal class OrderApprovalPublishCoordinator {
    fun requireScopeResponseForExecution(
        key: BackendOrderRecoveryIdentity,
        context: CoroutineContext,
        activeSource: BackendOrderRecoverySource,
    ) {
        context.ensureActive()
        ShopDataScope.requireUnchanged(key.token)
        check(activeSource.identity == key) {
            "后台订单恢复来源已变化 expected=$key actual=${activeSource.identity}"
        }
        activeSource.requireCurrent()
    }
}

internal val orderApprovalPublishCoordinator = OrderApprovalPublishCoordinator()
