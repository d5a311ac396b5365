/*
 * Carries a recovery identity plus a validation callback that requireCurrent runs. forExecution
 * builds a new source whose publishedSource is the root of the chain: either the existing
 * publishedSource or the receiver itself. Its validation calls
 * orderApprovalPublishCoordinator.requireScopeResponseForExecution with the identity, the given
 * context and the receiver as activeSource.
 */
package com.selvero.xyxpos.core.data.order

import kotlin.coroutines.CoroutineContext

class BackendOrderRecoverySource(
    val identity: BackendOrderRecoveryIdentity,
    internal val publishedSource: BackendOrderRecoverySource?,
    private val validatePublishedSource: () -> Unit,
) {
    /** 生成绑定给定协程上下文的执行来源，发布来源沿用原链路。 */
    fun forExecution(context: CoroutineContext): BackendOrderRecoverySource =
        BackendOrderRecoverySource(
            identity = identity,
            publishedSource = publishedSource ?: this,
            validatePublishedSource = {
                orderApprovalPublishCoordinator.requireScopeResponseForExecution(
                    key = identity,
                    context = context,
                    activeSource = this,
                )
            },
        )

    /** 执行发布来源校验。 */
    fun requireCurrent() {
        // Runs the callback given at construction and passes on any exception it throws.
        validatePublishedSource()
    }
}
