/*
 * Seats a queue ticket's party at a desk from the dining queue activity and can then move on to
 * the order page. The desk record is opened on the IO dispatcher. If the page still belongs to the
 * token afterwards, the prompt is cleared and a success notice is shown. Unless the caller
 * declined or this is a queue terminal, the activity then routes to the start-order page with the
 * desk id, record id and table name. It also passes a confirmed open-desk snapshot in a nested
 * bundle, but only when the binding and record checks all pass.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.DeskOpeningCommands
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.order.ConfirmedOpenDeskPageSnapshot
import com.selvero.xyxpos.pos.order.currentProcessIdentity
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

// The queue page's seat step (open the desk for the ticket's party, then the order page), which the
// shrinker had merged into AdRepositoryLoadPlaylist2.kt.

internal suspend fun DiningQueueActivity.seatQueueTicket(
    ticket: DiningQueueTicket,
    desk: DiningQueueDesk,
    openOrderPage: Boolean,
    token: ShopDataScopeToken
) {
    val deskId = desk.id
    val terminal = queueTerminal
    val origin = OrderSyncBridge.captureMutationOrigin(token)
    // Throws before any database work when the ticket belongs to another shop than the token's.
    require(ticket.shopId == token.shopId)
    val database = CoreDatabaseManager.getDatabase()
    // The captured origin is invoked here on the caller's context and also handed to the open
    // command.
    origin()
    val guests = ticket.guests
    val ticketId = ticket.id
    // The caller's coroutine context is read before switching to IO, so the open command receives
    // the original context rather than the IO one.
    val callerContext = coroutineContext
    val record = withContext(Dispatchers.IO) {
        DeskOpeningCommands.open(database, token, deskId, guests, ticketId, terminal, callerContext, origin)
    }
    // If the page no longer belongs to this token, the desk stays opened but no UI follows.
    if (!isCurrent(token)) return
    // Runs only after the open succeeded. An exception from the open skips the notice and
    // navigation.
    prompt = null
    CoreProminentNoticeManager.showSuccess(getString(R.string.queue_seated_at, ticket.number, desk.name))
    // A queue terminal never opens the order page, even when asked to.
    if (!openOrderPage || queueTerminal) return
    val recordDeskId = record.deskId
    val recordId = record.id
    // The generation is read once here and read again inside the check. With a token generation of
    // 7, a binding that moves from 7 to 8 between the two reads rejects the snapshot.
    val bindingGeneration = ShopDataScope.bindingGenerationState.value
    val boundShopId = ShopInfoManager.boundShopIdOrNull()
    // A record passes only while it has no order and no close time. With orderId null (taken as 0)
    // and a blank closeTime it passes, but orderId 12 fails.
    val shopId = token.shopId
    // The open-desk snapshot is only reused while the shop binding and the open record are still valid
    val snapshot = if (boundShopId != null && shopId == boundShopId &&
        token.generation == bindingGeneration && bindingGeneration == ShopDataScope.bindingGenerationState.value &&
        record.deptId == shopId && recordDeskId != null && recordDeskId > 0L &&
        recordId != null && recordId > 0L &&
        (record.orderId ?: 0L) <= 0L && record.closeTime.isNullOrBlank()
    ) {
        // The order revision is sampled now. Missing member, staff and remark texts become empty
        // strings, and the diner count becomes text.
        ConfirmedOpenDeskPageSnapshot(
            token,
            recordDeskId,
            recordId,
            OrderSyncBridge.orderRevision.get(),
            StartOrderOpenDeskInfoUiState(
                record.memberId,
                record.memberText ?: "",
                serviceStaffText = record.serviceStaffText ?: "",
                guestCountText = record.dinerNumber?.toString() ?: "",
                remarkText = record.openDeskRemarkText ?: ""
            ),
            currentProcessIdentity
        )
    } else {
        // The token and the whole record are logged so it can be seen which check rejected the
        // snapshot.
        CoreLogger.w("ConfirmedOpenDeskPage", "\u5f00\u53f0\u5feb\u7167\u4e0d\u53ef\u590d\u7528 scope=$token record=$record")
        null
    }
    val uri = Uri.parse("pos://start_order:8686/start_order")
    val bundle = Bundle()
    bundle.putLong("extra_desk_id", desk.id)
    // The record id is only put when present. A snapshot, by contrast, always carries a positive
    // one.
    if (recordId != null) {
        bundle.putLong("extra_desk_record_id", recordId)
    }
    bundle.putString("extra_table_name", desk.name)
    // Without a snapshot the extra_confirmed_open_desk_page key is absent altogether.
    if (snapshot != null) {
        val snapshotBundle = Bundle()
        val scope = snapshot.scope
        snapshotBundle.putLong("shopId", scope.shopId)
        snapshotBundle.putLong("generation", scope.generation)
        snapshotBundle.putLong("deskId", snapshot.deskId)
        snapshotBundle.putLong("recordId", snapshot.recordId)
        snapshotBundle.putLong("orderRevision", snapshot.orderRevision)
        snapshotBundle.putString("processIdentity", snapshot.processIdentity)
        val info = snapshot.info
        val memberId = info.memberId
        // memberId is only put when present, so readers must treat its absence as no member.
        if (memberId != null) {
            snapshotBundle.putLong("memberId", memberId)
        }
        snapshotBundle.putString("memberText", info.memberText)
        snapshotBundle.putString("staffText", info.serviceStaffText)
        snapshotBundle.putString("guests", info.guestCountText)
        snapshotBundle.putString("remark", info.remarkText)
        bundle.putBundle("extra_confirmed_open_desk_page", snapshotBundle)
    }
    // Only ROUTE_NOT_FOUND produces a warning. Other dispatch results are silent.
    if (JumpCenter.dispatchWithFlags(this, uri, bundle, Intent.FLAG_ACTIVITY_NO_ANIMATION) ==
        JumpDispatchResult.ROUTE_NOT_FOUND
    ) {
        // By this point the desk is already opened, so this warning only reports the failed
        // navigation.
        CoreProminentNoticeManager.showWarning(getString(R.string.queue_table_opened_navigation_failed))
    }
}
