/*
 * Runs one of many small no-argument actions, chosen by classId, on two captured values (first and
 * second) that each branch casts to the types it expects. Two constructors fix the kind: an intent
 * and envelope give kind 13, and a table list with a fallback gives kind 7. A third constructor
 * takes any kind. The branches close LAN discovery and transport sockets, refresh master-data
 * caches, build distribution metric descriptors, finish master-data transfers, check device role
 * and credentials, and persist pickup data. Any classId without its own branch, 20 included, falls
 * through to the final pickup-rules branch.
 */
package com.selvero.xyxpos.sync.pickup

import android.content.Context
import androidx.compose.ui.node.NodeChain
import com.selvero.xyxpos.core.util.DpKt.readableForSelection
import androidx.startup.StartupException
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupRules
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.sync.CredentialReceipt
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanDiscoveryResponder
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.core.LanTcpFrameRouter
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSnapshotTemplateProviderRegistry
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.masterdata.MasterDataTableSnapshot
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.metrics.SyncDistributionCategory
import com.selvero.xyxpos.sync.metrics.SyncDistributionGranularity
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricDescriptor
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricKey
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.MasterDataTransferIntent
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.OrderTaskImportAck
import com.selvero.xyxpos.sync.order.OrderTaskImportAckRegistry
import com.selvero.xyxpos.sync.order.ShopSettingsOrigin
import com.selvero.xyxpos.sync.order.TableClearSettingsSync
import com.selvero.xyxpos.sync.task.SyncDataTaskMeta
import com.selvero.xyxpos.sync.task.SyncDataTaskResult
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext
import com.selvero.xyxpos.sync.pickup.save
import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody
import okhttp3.internal.cache.CacheStrategy
import okio._Util
import retrofit2.SyncLocalConfigPrefs
import java.net.DatagramSocket
import java.net.ServerSocket
import java.nio.channels.DatagramChannel
import java.nio.channels.Selector
import java.util.IdentityHashMap

/**
 * Spare copy of PickupSyncLambda (PickupSyncLambda1.kt) as the first commit merged it. PickupSyncLambda
 * keeps kind 20 (the order-task import ACK that OrderSyncTaskListener checks); the other kinds stand
 * here: nothing in this build constructs them.
 */
class PickupSyncLambdaSpareBranches : () -> Any? {
    /**
     * Fixed at construction, so an instance runs the same branch on every call. A kind whose
     * captures do not match its casts fails with ClassCastException only when invoked.
     */
    val classId: Int
    /**
     * The type of first depends on the kind. For example, it is the fallback function for kind 7
     * and the transfer intent for kind 13.
     */
    val first: Any?
    val second: Any?

    constructor(
        intent: MasterDataTransferIntent,
        envelope: MasterDataSyncEnvelope
    ) {
        // Kind 13 turns this intent and envelope into a distribution metric descriptor when
        // invoked.
        classId = 13
        first = intent
        second = envelope
    }

    /**
     * Callers of this constructor must pass first and second in the types the chosen kind casts
     * to. Nothing is checked here.
     */
    constructor(
        first: Any?,
        classId: Int,
        second: Any?
    ) {
        this.classId = classId
        this.first = first
        this.second = second
    }

    constructor(
        tables: List<*>,
        fallback: () -> Any?
    ) {
        // The tables go into second and the fallback into first, the reverse of the parameter
        // order. Branch 7 reads them in that layout.
        classId = 7
        second = tables
        first = fallback
    }

    /**
     * Generic casts such as the function types and Ref.ObjectRef<String?> are checked only against
     * the raw class at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (classId) {
        // Kind 0 saves the given notices under the pickup screen purpose for the origin's database
        // and token.
        0 -> {
            val origin = first as PickupSync.Origin
            val notices = second as List<*>
            save(origin.db, origin.token, CdsScreenPurpose.PICKUP, notices)
            Unit
        }
        // Kind 1 closes the socket while holding the responder's socket lock. It clears
        // responder.socket only if the field still holds this exact socket, so a socket installed
        // after this one is kept. A null socket skips the close.
        1 -> {
            val responder = first as LanDiscoveryResponder
            val socket = second as DatagramSocket?
            synchronized(responder.socketIoLock) {
                socket?.close()
                if (responder.socket === socket) {
                    responder.socket = null
                }
            }
            Unit
        }
        // Kind 2 is the same compare-and-clear as kind 1, applied to the responder's datagram
        // channel.
        2 -> {
            val responder = first as LanDiscoveryResponder
            val channel = second as DatagramChannel?
            synchronized(responder.socketIoLock) {
                channel?.close()
                if (responder.channel === channel) {
                    responder.channel = null
                }
            }
            Unit
        }
        // Kind 3 wakes the selector before closing it, so a thread blocked in select returns. It
        // detaches the router from the transport only if the transport still points at it. No lock
        // is taken here.
        3 -> {
            val router = first as LanTcpFrameRouter
            val transport = second as LanSyncTransport
            val selector = router.selector
            selector.wakeup()
            selector.close()
            if (transport.tcpFrameRouter === router) {
                transport.tcpFrameRouter = null
            }
            Unit
        }
        // Kind 4 closes the TCP server socket and clears the transport field only when it still
        // refers to this socket.
        4 -> {
            val socket = first as ServerSocket
            val transport = second as LanSyncTransport
            socket.close()
            if (transport.tcpServerSocket === socket) {
                transport.tcpServerSocket = null
            }
            Unit
        }
        // Kind 5 wakes and closes the UDP selector, then clears transport.udpSelector only if it
        // is still this selector.
        5 -> {
            val selector = first as Selector
            val transport = second as LanSyncTransport
            selector.wakeup()
            selector.close()
            if (transport.udpSelector === selector) {
                transport.udpSelector = null
            }
            Unit
        }
        // Kind 6 closes the socket under udpIoLock, but the identity check and clearing of
        // udpSocket run after the lock is released.
        6 -> {
            val transport = first as LanSyncTransport
            val socket = second as DatagramSocket
            synchronized(transport.udpIoLock) {
                socket.close()
            }
            if (transport.udpSocket === socket) {
                transport.udpSocket = null
            }
            Unit
        }
        // Kind 7 groups ad_plan rows by their id. The fallback is invoked only when the given
        // tables hold no ad_plan snapshot, and no snapshot at all gives an empty map.
        7 -> {
            val tables = second as List<*>
            val fallback = first as () -> Any?
            // Prefer the ad plan table from the given snapshots, else ask the fallback source.
            val snapshot = tables.firstOrNull { (it as MasterDataTableSnapshot).tableName == "ad_plan" } as MasterDataTableSnapshot?
                ?: (fallback.invoke() as Iterable<*>).firstOrNull { (it as MasterDataTableSnapshot).tableName == "ad_plan" } as MasterDataTableSnapshot?
            val rows: List<*> = snapshot?.rows ?: emptyList<Any?>()
            // A LinkedHashMap keeps ids in first-seen order and allows a null key. For example,
            // rows with ids 1, 2, 1 give {1=[row1, row3], 2=[row2]}.
            val rowsById = LinkedHashMap<Long?, MutableList<Any?>>()
            for (row in rows) {
                val id = readableForSelection("id", row as Map<String, Any?>)
                rowsById.getOrPut(id) { ArrayList() }.add(row)
            }
            rowsById
        }
        // Kind 8 returns whatever the registry's factory builds for the distribution scope.
        8 -> {
            val registry = first as MasterDataSnapshotTemplateProviderRegistry
            val scope = second as MasterDataDistributionScope
            registry.factory.invoke(scope)
        }
        // Kind 9 refreshes the master-data caches only for the named tables.
        9 -> {
            val tableNames = first as LinkedHashSet<String>
            val database = second as CoreRoomDatabase
            ShopScopedDataManager.refreshMasterDataCachesForTables(tableNames, database)
            Unit
        }
        // Kind 10 picks the cache refresh by the position of syncMode in its enum, so it depends
        // on that declaration order. Any position beyond 3 throws StartupException.
        10 -> {
            val envelope = first as MasterDataSyncEnvelope
            val database = second as CoreRoomDatabase
            when (envelope.syncMode.ordinal) {
                0 -> ShopScopedDataManager.refreshMasterDataCaches(database)
                1 -> ShopInfoManager.refreshCacheFromDatabase(database)
                2 -> ADManagerUtil.`refreshCache$default`(database)
                3 -> {
                    // A LinkedHashSet keeps each table name once, in envelope order, even when
                    // several snapshots share a name.
                    val tableNames = LinkedHashSet<String>()
                    for (snapshot in envelope.tables) {
                        tableNames.add(snapshot.tableName)
                    }
                    ShopScopedDataManager.refreshMasterDataCachesForTables(tableNames, database)
                }
                else -> throw StartupException(false)
            }
            Unit
        }
        // Kind 11 passes the message to the manager's requireReceivedRuntime.
        11 -> {
            (first as BusinessMessageManager).requireReceivedRuntime(second as BusinessMessage)
            Unit
        }
        // Kind 12 passes the saved prefs and device config to requireCommittedRuntimeConfig.
        12 -> {
            OrderSyncTaskService.requireCommittedRuntimeConfig(first as SyncLocalConfigPrefs, second as SyncLocalDeviceConfig)
            Unit
        }
        // Kind 13 builds the metric descriptor for an initial master-data transfer from the intent
        // and the rows it carries.
        13 -> {
            var totalRows = 0L
            val intent = first as MasterDataTransferIntent
            val tables = (second as MasterDataSyncEnvelope).tables
            val distributionScope = intent.distributionScope
            val syncMode = intent.syncMode
            val fullDistributionReason = intent.fullDistributionReason
            // Granularity is FULL_MASTER_DATA when a full-distribution reason is set or the mode
            // is FULL_FOR_BUSINESS_DEVICE. Otherwise it is ENTITY_SNAPSHOT when the scope has row
            // selectors, and DOMAIN_SNAPSHOT when the scope has none or is null.
            val granularity = if (fullDistributionReason == null && syncMode != MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE) {
                if (distributionScope?.rowSelectors.isNullOrEmpty()) {
                    SyncDistributionGranularity.DOMAIN_SNAPSHOT
                } else {
                    SyncDistributionGranularity.ENTITY_SNAPSHOT
                }
            } else {
                SyncDistributionGranularity.FULL_MASTER_DATA
            }
            // The domain label also follows the enum position. Position 3 splits into table-level
            // or entity-level depending on the row selectors, and an unknown position throws
            // StartupException.
            val domain = when (syncMode.ordinal) {
                0 -> "master_data_all"
                1 -> "settlement"
                2 -> "advertisement"
                3 -> if (distributionScope?.rowSelectors.isNullOrEmpty()) "master_data_tables" else "master_data_entity"
                else -> throw StartupException(false)
            }
            // Rows are summed as a Long, so totals from many large tables cannot wrap around.
            for (table in tables) {
                totalRows += table.rows.size.toLong()
            }
            // The total is clamped to fit an Int. For example, 3,000,000,000 rows are reported as
            // 2,147,483,647.
            val rowCount = (if (totalRows <= Int.MAX_VALUE.toLong()) totalRows else Int.MAX_VALUE.toLong()).toInt()
            // In ADVERTISEMENT_ONLY mode the table count is reported as 2, whatever tables.size
            // is.
            val tableCount = if (syncMode != MasterDataSyncMode.ADVERTISEMENT_ONLY) tables.size else 2
            // A missing full-distribution reason becomes an empty string in the key.
            val key = SyncDistributionMetricKey(
                intent.key.shopToken.shopId,
                SyncDistributionCategory.DATA_TASK,
                "master_data_initial_sync",
                domain,
                granularity,
                fullDistributionReason?.wireValue ?: "",
                intent.purpose.wireValue
            )
            // The last argument is true exactly when the scope carries at least one row selector.
            SyncDistributionMetricDescriptor(key, rowCount, tableCount, !distributionScope?.rowSelectors.isNullOrEmpty())
        }
        // Kind 14 cleans up after a master-data transfer. If a task id was assigned, its pending
        // target is dropped and its ack-timeout job is removed and cancelled.
        14 -> {
            val taskIdRef = first as Ref.ObjectRef<String?>
            val key = (second as MasterDataTransferIntent).key
            try {
                val taskId = taskIdRef.element
                if (taskId != null) {
                    OrderSyncTaskService.pendingMasterDataTaskTargets.remove(taskId)
                    OrderSyncTaskService.masterDataAckTimeoutJobs.remove(taskId)?.cancel(null)
                }
            } finally {
                // This runs in finally, so the transfer is finished even when the removals throw.
                // A finished transfer may then yield a follow-up that is queued again.
                val transfer = OrderSyncTaskService.finishMasterDataTransfer(key, taskIdRef.element, false)
                if (transfer != null) {
                    val followUp = _Util.resolveMasterDataFailureFollowUp(transfer.intent, transfer.queuedLatest, true)
                    if (followUp != null) {
                        OrderSyncTaskService.enqueueQueuedMasterDataTransfer(followUp)
                    }
                }
            }
            Unit
        }
        // Kind 15 checks the context first. ensureActive throws CancellationException when the
        // context's job is cancelled, so the chain head is not run after cancellation.
        15 -> {
            val context = first as CoroutineContext
            val chain = second as NodeChain
            context.ensureActive()
            (chain.head as () -> Any?).invoke()
            Unit
        }
        // Kind 16 stores the message body under "replica_reset_pending:" plus the shop id.
        // insertOrReplace means a later message for the same shop overwrites the earlier one.
        16 -> {
            val token = first as ShopDataScopeToken
            val message = second as BusinessMessage
            val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
            dao.insertOrReplace(CoreKeyValueEntity("replica_reset_pending:" + token.shopId, message.body))
            Unit
        }
        // Kind 17 returns the result of signing the frozen intent with the leader fence token.
        17 -> {
            OrderSyncTaskService.signFrozenOrderSyncIntent(
                first as SyncLeaderFenceToken,
                second as OrderSyncTaskService.FrozenOrderSyncIntent
            )
        }
        // Kind 18 always runs before first, then returns the result of check.
        18 -> {
            val before = first as () -> Any?
            val check = second as () -> Boolean
            before.invoke()
            check.invoke()
        }
        // Kind 19 returns the given descriptor unchanged when present. Otherwise it returns null
        // when no shop is current, or derives a descriptor from the task's content type.
        19 -> {
            val descriptor = first as SyncDistributionMetricDescriptor?
            val strategy = second as CacheStrategy
            if (descriptor != null) {
                descriptor
            } else {
                val shopId = ShopDataScope.currentShopIdOrNull()
                if (shopId == null) {
                    null
                } else {
                    val contentType = (strategy.networkRequest as SyncDataTaskMeta).contentType
                    // For example, "order_mutation_v1" gives INCREMENTAL with domain "order", and
                    // "master_data_initial_sync" gives DOMAIN_SNAPSHOT with domain "master_data".
                    val granularity = when (contentType) {
                        "order_mutation_v1" -> SyncDistributionGranularity.INCREMENTAL
                        "order_sync" -> SyncDistributionGranularity.ENTITY_SNAPSHOT
                        else -> SyncDistributionGranularity.DOMAIN_SNAPSHOT
                    }
                    val domain = when (contentType) {
                        "order_mutation_v1", "order_sync" -> "order"
                        "master_data_initial_sync" -> "master_data"
                        else -> "other"
                    }
                    val key = SyncDistributionMetricKey(
                        shopId,
                        SyncDistributionCategory.DATA_TASK,
                        contentType,
                        domain,
                        granularity,
                        "",
                        "task_transport"
                    )
                    // Only incremental and entity-snapshot granularities count as scoped, so
                    // "order_sync" is scoped and unknown content types are not.
                    val scoped = granularity == SyncDistributionGranularity.INCREMENTAL ||
                        granularity == SyncDistributionGranularity.ENTITY_SNAPSHOT
                    SyncDistributionMetricDescriptor(key, scoped, 6)
                }
            }
        }
        // kind 20 stands in PickupSyncLambda.
        21 -> {
            // Kind 21 removes the local device, by its serial number, from the KDS notice data.
            KdsNotice.removeDevice(first as Context, (second as SyncLocalDeviceConfig).sn)
            Unit
        }
        // Kind 22's check throws IllegalStateException with the message below unless two things
        // hold. The purpose snapshot must be absent or current, and the local device type must be
        // SUB_DEVICE.
        22 -> {
            val snapshot = first as CoreDevicePurposeSnapshot?
            val config = second as SyncLocalDeviceConfig
            check(
                (snapshot == null || snapshot.isCurrent()) &&
                    OrderSyncTaskService.currentLocalDeviceType() == SyncDeviceType.SUB_DEVICE
            ) {
                "\u672c\u673a\u5df2\u79bb\u5f00\u53a8\u623f\u7528\u9014 sn=" + config.sn + " purpose=" + snapshot
            }
            Unit
        }
        // Kind 23 checks that the request context is still current before it validates the
        // credential receipt.
        23 -> {
            val context = first as DeviceControlRequestContext
            val receipt = second as CredentialReceipt
            context.requireCurrent()
            context.manager.requireCredentialReceipt(receipt)
            Unit
        }
        // Kind 24 validates the master for the request context and the multipart builder.
        24 -> {
            OrderSyncTaskService.`copyAuthoritativeDatabaseFromMaster$validateMaster`(
                first as DeviceControlRequestContext,
                second as MultipartBody.Builder
            )
            Unit
        }
        // Kind 25 returns the addresses of every known route location for the peer.
        25 -> {
            val manager = first as MasterSlaveSyncManager
            val peer = second as SyncPeer
            manager.peerConnectionRoutes.locations(peer).map { it.address }
        }
        // Kind 26 throws IllegalStateException when the manager's current role-coordinator token
        // differs from the fence recorded in the settings origin.
        26 -> {
            val context = first as DeviceControlRequestContext
            val origin = second as ShopSettingsOrigin
            check(context.manager.currentRoleCoordinatorToken() == origin.fence) {
                "\u95e8\u5e97\u914d\u7f6e\u539f\u4e3b\u673a\u4efb\u671f\u5df2\u53d8\u5316 fence=" + origin.fence
            }
            Unit
        }
        // Kind 27 reads a callback from the builder's boundary and an identity map from its parts.
        // It runs the callback on the item, which must be non-null or !! throws, and then removes
        // that exact item. If the callback throws, the item stays in the map.
        27 -> {
            val builder = first as MultipartBody.Builder
            val item = second
            val callback = builder.boundary as Function1<Any, Any?>
            callback.invoke(item!!)
            (builder.parts as IdentityHashMap<Any?, Any?>).remove(item)
            Unit
        }
        // Kind 28 checks for cancellation before requiring the origin's host.
        28 -> {
            val context = first as CoroutineContext
            val origin = second as ShopSettingsOrigin
            context.ensureActive()
            TableClearSettingsSync.requireHost(origin)
            Unit
        }
        else -> {
            // Any other classId lands here. Rules equal to the stored ones return false with no
            // write. Otherwise the JSON goes to the local key-value table and to
            // PickupSync.persist under "pickup_rules:" plus the shop id, and the branch returns
            // true.
            val origin = first as PickupSync.Origin
            val rules = second as PickupRules
            val db = origin.db
            val token = origin.token
            val currentRules = XLog.rules(db, token)
            val shopId = token.shopId
            if (currentRules == rules) {
                false
            } else {
                val json = JSON.toJSONString(rules)
                db.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity("pickup_rules:" + shopId, json))
                PickupSync.persist(origin, "pickup_rules:" + shopId, json)
                true
            }
        }
    }
}
