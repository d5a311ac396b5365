/*
 * Commits a desk opening either by editing the desk locally, when this device holds the
 * order-mutation authority, or by asking the remote leader to commit it and projecting the
 * returned result into the local database. The sync manager instance and its role coordinator
 * token are captured once at the start as a leader fence. That fence, together with coroutine
 * cancellation and the shop scope binding, is checked again between the steps, so a leader change
 * aborts the commit partway. On the remote path the response is checked against the command, its
 * records and desk states are applied with a snapshot version, a receipt is stored, and the
 * committed record is read back. A callable class adapts the commit to a suspend function type,
 * and a second function writes a string set to shared preferences under a timeout.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.pickup.read
import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.DeskOpeningRejectedException
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.device.foreignSns
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.executeDeskEditing
import com.selvero.xyxpos.ordersystem.device.DeviceTypePendingBatch
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

// Fails when the coroutine was cancelled or the sync manager / leader fence captured at the start is no longer current.
private fun validateLeaderFence(
    coroutineContext: CoroutineContext,
    scopeToken: ShopDataScopeToken,
    expectedProjectionBrokerOwner: MasterSlaveSyncManager,
    expectedFence: SyncLeaderFenceToken
) {
    coroutineContext.ensureActive()
    ShopDataScope.requirePublishedBinding(scopeToken)
    // The manager is compared by identity, so a replacement manager fails the check even if it
    // carries an equal token; a failed check throws IllegalStateException.
    check(
        OrderSyncTaskService.syncManager === expectedProjectionBrokerOwner &&
            expectedProjectionBrokerOwner.currentRoleCoordinatorToken() == expectedFence
    )
}

suspend fun OrderSyncTaskService.commitDeskOpening(
    coreDatabase: CoreRoomDatabase,
    command: DeskOpeningCommand,
    scopeToken: ShopDataScopeToken,
): DeskRecordEntity? {
    ShopDataScope.requirePublishedBinding(scopeToken)
    // With no manager or no current token, requireNotNull throws IllegalArgumentException carrying
    // "MASTER_UNAVAILABLE"; every later fence check compares against these two captured values.
    val expectedProjectionBrokerOwner = requireNotNull(syncManager) { "MASTER_UNAVAILABLE" }
    val expectedFence = requireNotNull(
        expectedProjectionBrokerOwner.currentRoleCoordinatorToken()
    ) { "MASTER_UNAVAILABLE" }
    // The context is captured here so the non-suspending fence lambdas can still call ensureActive
    // from inside blocking database code.
    val coroutineContext = currentCoroutineContext()
    // Ordinal 0 means local authority and 1 means a remote leader; any other value fails with
    // "MASTER_UNAVAILABLE".
    return when (resolveOrderMutationAuthority(scopeToken).ordinal) {
        // This device is the master: edit the desk locally.
        0 -> try {
            OrderUtil.executeDeskEditing(command, scopeToken, coreDatabase) {
                validateLeaderFence(
                    coroutineContext,
                    scopeToken,
                    expectedProjectionBrokerOwner,
                    expectedFence
                )
            }
        } catch (_: DeskOpeningRejectedException) {
            // A rejected local opening returns null, the same result as an uncommitted remote
            // response.
            null
        }

        // A remote master commits the desk opening; its result is projected locally.
        1 -> {
            // The request targets the leader serial number recorded in the captured fence, not
            // whichever leader is current when the request is sent.
            val response = requestDeviceControl(
                sn = expectedFence.leaderSn,
                action = "OPEN_DESK",
                payload = command.encode(),
                requestContext = requireControlRequestContext(expectedProjectionBrokerOwner, scopeToken)
            )
            // Leadership may have changed while the request was suspended, so the fence is checked
            // before the response is trusted.
            validateLeaderFence(
                coroutineContext,
                scopeToken,
                expectedProjectionBrokerOwner,
                expectedFence
            )
            // The response must echo the command's id and record id; a mismatch throws before any
            // local write.
            check(
                response.getString("commandId") == command.commandId &&
                    response.getLong("recordId") == command.recordId
            )
            // An uncommitted response returns before the try block, so no projection happens and
            // no view publication is requested.
            if (!response.getBoolean("committed")) return null

            val expectedPayload = command.encode()
            // For example, shopId 7, sourceSn "A1" and commandId "c9" give the key
            // "desk_open_receipt:7:A1:c9".
            val expectedReceiptKey = "desk_open_receipt:${command.shopId}:${command.sourceSn}:" +
                "${command.commandId}"
            val requestedIds = setOf(command.recordId)
            val expectedDeskIds = setOf(command.deskId)
            val expectedResponseRecordId = command.recordId
            val result = response.getJSONObject("result")
            val validateFence = {
                validateLeaderFence(
                    coroutineContext,
                    scopeToken,
                    expectedProjectionBrokerOwner,
                    expectedFence
                )
            }
            validateFence()
            ShopDataScope.requirePublishedBinding(scopeToken)
            val shopId = scopeToken.shopId
            // Both sides are re-parsed from their string form, so the echoed command is compared
            // structurally with the locally encoded payload, and the payload must belong to the
            // scoped shop.
            require(
                expectedPayload.getLong("shopId") == shopId &&
                    JSON.parseObject(result.getJSONObject("command").toString()) ==
                    JSON.parseObject(expectedPayload.toString())
            )
            // Each record must parse into an entity; a null parse throws, so one bad record
            // rejects the whole response.
            val records = JSON.parseArray(result.getJSONArray("records").toString())
                .map { record -> requireNotNull(DeskPayloadParser.parseDeskRecordEntity(record)) }
            val ids = records.map { record -> requireNotNull(record.id).toLong() }
            // Duplicate ids fail the check: ids [5, 5] have size 2 but only 1 distinct value. The
            // requested record id must also be among the ids.
            require(
                ids.size == ids.distinct().size && ids.containsAll(requestedIds) &&
                    expectedResponseRecordId in requestedIds
            )
            require(records.all { record ->
                record.deptId == shopId && record.deskId in expectedDeskIds
            })
            val states = result.getJSONObject("deskStates")
            // The state keys must equal exactly the desk id as strings; deskId 12 requires the key
            // set {"12"}, with no extra desks.
            require(states.keys().asSequence().toSet() == expectedDeskIds.map(Long::toString).toSet())
            val expectedPayloadJson = expectedPayload.toString()
            // An existing receipt for the same command must carry the same payload.
            val storedPayloadJson = coreDatabase.coreKeyValueDao().getByKey(expectedReceiptKey)?.value
            // A receipt already stored under this key must hold an identical payload, so replaying
            // the same command id with different content is refused.
            require(storedPayloadJson == null || storedPayloadJson == expectedPayloadJson)
            try {
                val mutations = records.map { record ->
                    DeskInfoUtil.RemoteDeskStatusMutation(record = record, statusByDeskId = emptyMap())
                }
                val targetStates = expectedDeskIds.associateWith { deskId ->
                    DeskStatusEnum.fromValue(states.getString(deskId.toString()))
                }
                val authority = result.getJSONObject("authority")
                val authoritySnapshot = TableStatusSnapshotAuthority(
                    shopId = authority.getLong("shopId"),
                    epoch = authority.getLong("epoch"),
                    leaderSn = authority.getString("leaderSn"),
                    leaseId = authority.getString("leaseId"),
                )
                // The leader's authority fields and this sequence together form the version
                // attached to the projected desk state.
                val snapshotSequence = result.getLong("snapshotSequence")
                // The fence is passed as ensureActive so the leader check runs again before each
                // read and write of the projected desk state.
                val projectionCommit = DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
                    database = coreDatabase,
                    mutations = mutations,
                    forcedStatuses = targetStates,
                    expectedScope = scopeToken,
                    onBatchApplied = {},
                    ensureActive = validateFence,
                    version = TableStatusSnapshotVersion(
                        authority = authoritySnapshot,
                        sequence = snapshotSequence
                    )
                )
                // The first failure becomes the cause and the remaining ones are attached as
                // suppressed exceptions, so none are lost.
                @Suppress("UNCHECKED_CAST") val failures = projectionCommit.failures as List<Throwable>
                if (failures.isNotEmpty()) {
                    throw SyncIsolatedRecordsException(
                        "同步存在未完成的独立记录 count=${failures.size}",
                        failures.first()
                    ).apply {
                        failures.drop(1).forEach { failure -> addSuppressed(failure) }
                    }
                }
                // Stores the commit receipt inside a shop transaction.
                CoreAppUpdateBusinessWork.track("shop-transaction token=${scopeToken} database=${System.identityHashCode(coreDatabase)}") {
                    // The fence is checked inside the transaction, so a failed check throws there
                    // and the receipt upsert does not run.
                    coreDatabase.runInTransaction {
                        validateFence()
                        ShopDataScope.requirePublishedBinding(scopeToken)
                        coreDatabase.coreKeyValueDao().upsert(
                            CoreKeyValueEntity(expectedReceiptKey, expectedPayloadJson)
                        )
                    }
                }
                validateFence()
                ShopDataScope.requirePublishedBinding(scopeToken)
                // The committed record is read back from the local database, filtered by shop; if
                // it is missing, requireNotNull throws instead of returning null.
                val committedRecord = requireNotNull(
                    coreDatabase.deskRecordDao().getById(
                        id = expectedResponseRecordId,
                        shopId = shopId,
                    )
                )
                validateFence()
                ShopDataScope.requirePublishedBinding(scopeToken)
                committedRecord
            } finally {
                // Publication is requested whether projection succeeded or threw, once the remote
                // result has passed validation.
                DeskViewPublicationStore.request(coreDatabase, scopeToken)
            }
        }

        else -> error("MASTER_UNAVAILABLE")
    }
}

/** The desk-opening endpoint wired into the order layer's Toaster.submit at the service's start. */
class OrderSyncTaskServiceInitialize30(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
) : suspend (CoreRoomDatabase, DeskOpeningCommand, ShopDataScopeToken) -> DeskRecordEntity? {
    /**
     * Delegates directly to commitDeskOpening; the constructor values are not read.
     */
    override suspend fun invoke(
        coreDatabase: CoreRoomDatabase,
        command: DeskOpeningCommand,
        scopeToken: ShopDataScopeToken,
    ): DeskRecordEntity? = OrderSyncTaskService.commitDeskOpening(coreDatabase, command, scopeToken)
}

suspend fun OrderSyncTaskService.syncForeignSettings(
    context: Context,
    sharedPreferences: SharedPreferences,
    key: String,
    value: () -> Unit,
    scopeToken: ShopDataScopeToken,
    newValue: Set<String>
) {
    // The serial numbers are computed for the scoped shop id.
    val sns = context.foreignSns(scopeToken.shopId)
    val editor = sharedPreferences.edit()
    // The callback runs before the new set is written.
    value.invoke()

    // The write is bounded by a 10,000 ms timeout; SharedPreferences.apply only queues the write
    // to disk, so the block returns once the in-memory value has changed.
    withTimeout(10000L) {
        editor.putStringSet(key, newValue)
            .apply()
    }
}
