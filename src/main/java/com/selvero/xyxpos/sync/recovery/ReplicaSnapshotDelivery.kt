/*
 * Keeps, per peer, the delivery session and the outbox event IDs a delivered snapshot already
 * covers, so later order-snapshot sends can be gated. begin opens a session and drops the old
 * ready entry; capture lists this shop's unfinished, covered outbox events with payload
 * fingerprints; confirmed publishes them through publishReady and then schedules
 * SnapshotDeliveryCleanup. canDeliverOrderSnapshot reads ready without locking, while clear, begin
 * and abortSession lock the object.
 */
package com.selvero.xyxpos.sync.recovery

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.toHexString

/** 管理对端快照投递的会话与就绪覆盖范围。 */
internal object ReplicaSnapshotDelivery {
    internal data class ReadySnapshot(
        val token: ShopDataScopeToken,
        val covered: Set<String>,
        val session: String,
    )

    /**
     * Peer to published snapshot; an absent entry means canDeliverOrderSnapshot falls back to the
     * device-type rule.
     */
    internal val ready = ConcurrentHashMap<String, ReadySnapshot>()
    /**
     * Peer to its current session ID, written by begin.
     */
    private val sessions = ConcurrentHashMap<String, String>()
    /**
     * Reset to null only by clear here; confirmed passes its current value to cleanup.
     */
    @Volatile internal var authorityKey: String? = null
    internal val coveredTypes = setOf(
        BusinessMessageType.PICKUP_FACT, BusinessMessageType.DINING_QUEUE_CHANGED,
        BusinessMessageType.TABLE_STATUS_CHANGED, BusinessMessageType.ORDER_REMARK_CHANGED,
        BusinessMessageType.INVENTORY_CHANGED, BusinessMessageType.GOODS_CHANGED,
        BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED, BusinessMessageType.HANDOVER_CHANGED,
        BusinessMessageType.ROLE_PERMISSIONS_CHANGED, BusinessMessageType.MEMBER_RECHARGE_CHANGED,
        BusinessMessageType.ORDER_AUDIT_REQUEST, BusinessMessageType.ORDER_AUDIT_RESULT,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED, BusinessMessageType.HELD_ORDER_DELETED,
        BusinessMessageType.BUSINESS_DATA_RESET, BusinessMessageType.KDS_ORDER_EVENT,
    )

    fun clear() = synchronized(this) { ready.clear(); sessions.clear(); authorityKey = null }
    fun begin(peer: String, session: String) = synchronized(this) {
        // Dropping the old snapshot first means nothing counts as covered until publishReady runs
        // for the new session.
        ready.remove(peer)
        sessions[peer] = session
    }
    fun abortSession(peer: String, session: String) = synchronized(this) {
        // The two-argument remove succeeds only if session is still current, so aborting a stale
        // session leaves a newer one's snapshot alone.
        if (sessions.remove(peer, session)) ready.remove(peer)
    }

    /** 无就绪快照时只允许子设备；有就绪快照时要求同一授权，且事件不在已覆盖范围内。 */
    fun canDeliverOrderSnapshot(
        peer: String,
        deviceType: SyncDeviceType,
        token: ShopDataScopeToken,
        eventId: String?,
    ): Boolean {
        // Example: covered {"e1"} with an equal token gives false for "e1" and true for "e2" or
        // null.
        val snapshot = ready[peer]
        return if (snapshot == null) {
            deviceType == SyncDeviceType.SUB_DEVICE
        } else {
            snapshot.token == token && (eventId == null || eventId !in snapshot.covered)
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun capture(token: ShopDataScopeToken): List<SnapshotCoveredEvent> {
        // Checked once here and again per row below, so the capture fails if the shop scope
        // changes partway through.
        ShopDataScope.requireUnchanged(token)
        val db = CoreDatabaseManager.database
        val ids = db.openHelper.readableDatabase.query(
            "SELECT event_id FROM sync_outbox_event WHERE shop_id=? AND state<>'COMPLETED' ORDER BY created_at,event_id",
            arrayOf(token.shopId),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        // 只保留属于当前门店且在覆盖矩阵内的未完成事件；payload 以 SHA-256 指纹代替。
        return ids.mapNotNull { id ->
            ShopDataScope.requireUnchanged(token)
            // A vanished row or a row from another shop maps to null and is left out.
            val outbox = db.syncLedgerDao().getOutbox(id)?.takeIf { it.shopId == token.shopId }
            try {
                outbox?.takeIf(::isCovered)?.let { e ->
                    SnapshotCoveredEvent(
                        e.eventId,e.shopId,e.eventType,e.sourceSn,e.aggregateId,e.targetSnsJson,
                        MessageDigest.getInstance("SHA-256").digest(e.payloadJson.toByteArray())
                            .toHexString(),
                    )
                }
            } catch (t: Exception) {
                // Parse failures in isCovered skip only this event, so one bad payload does not
                // abort the capture.
                CoreLogger.e("ReplicaSnapshot", "快照投递范围解析失败，保留原事件 event=$outbox", t)
                null
            }
        }
    }
    /**
     * publishReady runs while the arguments are evaluated, so the ready entry is written, or an
     * exception is thrown, before cleanup is scheduled.
     */
    fun confirmed(
        peer: String,
        token: ShopDataScopeToken,
        captured: List<SnapshotCoveredEvent>,
        session: String,
        cancelled: () -> Unit,
    ) = SnapshotDeliveryCleanup.schedule(
        CoreDatabaseManager.database,
        peer,
        token,
        captured,
        session,
        publishReady(peer, token, captured, session, cancelled).let { authorityKey },
        cancelled,
        ) { listOf(peer) }

    /** 校验门店绑定后，在门店范围不变时为该对端登记就绪快照的覆盖事件。 */
    fun publishReady(
        peer: String,
        token: ShopDataScopeToken,
        captured: List<SnapshotCoveredEvent>,
        session: String,
        cancelled: () -> Unit,
    ): String {
        // cancelled runs again inside the unchanged-scope block, so a cancellation between
        // validation and the write still stops publishing.
        cancelled()
        ShopDataScope.requirePublishedBinding(token)
        require(captured.all { it.shopId == token.shopId })
        // Only event IDs are kept, in a HashSet, because canDeliverOrderSnapshot needs only
        // membership checks.
        val snapshot = ReadySnapshot(token, captured.mapTo(HashSet(), SnapshotCoveredEvent::eventId), session)
        return ShopDataScope.withUnchanged(token) {
            cancelled()
            ready[peer] = snapshot
            session
        }
    }

    /** 判断事件是否属于快照覆盖范围。 */
    private fun isCovered(entity: SyncOutboxEntity): Boolean = when {
        // Task outbox rows count only when their payload's taskType is "order_sync".
        entity.eventType == "ORDER_SYNC_TASK_OUTBOX" ->
            JSON.parseObject(entity.payloadJson).getString("taskType") == "order_sync"
        // A missing provider gives null, so KDS state changes count only on a host.
        entity.eventType == "KDS_STATE_CHANGED" ->
            OrderSyncBridge.isHostProvider?.invoke() == true
        else -> coveredTypes.any { it.name == entity.eventType }
    }
}
