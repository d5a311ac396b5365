/*
 * Runs one desk mutation publication attempt on the "backend" channel, as a suspend lambda over a
 * CoroutineScope. invoke first builds a DeskMutationBackendPublishLambda from the constructor's
 * approval flag, database, expected shop token, detail and order ids, coroutine context, callback
 * and snapshot authority. It then passes that step, together with the key-value entity, to
 * DeskMutationPublicationStore.publishAttempt and returns its result unchanged. All inputs come
 * from the constructor; the scope argument is not read.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.DeskMutationBackendPublishLambda
import com.selvero.xyxpos.core.data.order.DeskMutationPublicationStore
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// A class of EnqueueApprovalResultLambda.kt of the first commit that nothing constructs, word for word;
// it calls DeskMutationBackendPublishLambda and DeskMutationPublicationStore.publishAttempt, which no
// file of this build holds (the backend step of a desk publication is DeskMutationPublicationStoreBackendLambda).


/**
 * 以 backend 通道执行一次桌台变更发布尝试。
 */
class DeskMutationBackendAttemptLambda(
    private val approved: Boolean,
    private val database: CoreRoomDatabase,
    private val expectedShopToken: ShopDataScopeToken,
    private val detailId: Long,
    private val orderId: Long?,
    private val context: CoroutineContext,
    private val block: () -> Unit,
    private val authority: TableStatusSnapshotAuthority,
    private val entity: CoreKeyValueEntity
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The same context, block and authority instances go into this backend step and into
        // publishAttempt below, so both see one callback and one snapshot authority.
        val backend = DeskMutationBackendPublishLambda(
            approved,
            database,
            expectedShopToken,
            detailId,
            orderId,
            context,
            block,
            authority
        )
        // The entity goes only to publishAttempt, not to the backend step. Whatever publishAttempt
        // returns, null included, becomes the lambda's result.
        return DeskMutationPublicationStore.publishAttempt(
            expectedShopToken,
            entity,
            context,
            block,
            authority,
            "backend",
            backend
        )
    }
}
