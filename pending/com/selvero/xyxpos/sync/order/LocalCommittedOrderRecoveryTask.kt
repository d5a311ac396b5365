/*
 * Bundles everything a committed-order recovery needs and, when invoked, passes each value
 * unchanged to recoverCommittedOrder. The caller suspends until that call returns.
 */
package com.selvero.xyxpos.sync.order

import androidx.compose.ui.node.NodeChain
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalCommittedOrderRecoveryTask(
    private val validateRecovery: () -> Unit,
    private val source: NodeChain,
    private val envelope: OrderMutationEnvelope,
    private val receipt: OrderMutationCommitResult,
    private val notifyNewApproval: Boolean,
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
) {
    suspend operator fun invoke() {
        // withContext moves the call onto the IO dispatcher. The caller's thread, for example the
        // main thread, is not held while the recovery runs.
        withContext(Dispatchers.IO) {
            recoverCommittedOrder(
                validateRecovery = validateRecovery,
                source = source,
                envelope = envelope,
                receipt = receipt,
                notifyNewApproval = notifyNewApproval,
                database = database,
                token = token,
            )
        }
    }
}
