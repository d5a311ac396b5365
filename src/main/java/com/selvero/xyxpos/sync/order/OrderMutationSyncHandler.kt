/*
 * Routes two order mutations, desk cleaning and backend payment, either to local execution or to a
 * device-control request sent to the leader device, based on the mutation authority resolved for
 * the shop scope token. Both methods capture the sync manager and its role coordinator token
 * first, and after the work they verify that the shop scope, the manager and the coordinator token
 * are unchanged. On the remote desk-cleaning path, the leader's response is validated, applied
 * locally as desk status mutations carrying the leader's snapshot version, and then confirmed by a
 * stored receipt. A desk view publication is requested once the apply step starts, whether it
 * succeeds or fails.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningRecordChangedException
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.DeskInfoUtil
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

object OrderMutationSyncHandler {
    /**
     * The scope token must be unchanged on entry; a missing sync manager or coordinator token
     * fails with IllegalArgumentException before any routing.
     */
    suspend fun deskCleaning(database: CoreRoomDatabase, command: DeskCleaningCommand, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)

        val manager = OrderSyncTaskService.syncManager
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")

        // Captured before the request so the post-request comparison can detect a leadership
        // change in the meantime.
        val sourceToken = manager.currentRoleCoordinatorToken()
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        // Only the leader branch assigns this: the local branch returns early and the else branch
        // throws, so the final call always runs the remote apply.
        val sourceOperation: suspend () -> Unit
        // 0: this device executes the mutation itself, 1: the leader executes it on request
        when(OrderSyncTaskService.resolveOrderMutationAuthority(token).ordinal){
            0 -> {
                return OrderSyncTaskService.executeDeskCleaning(database, command, token)
            }

            1 ->{
                val source = sourceToken.leaderSn
                val commandPayload= command.encode()
                val context = OrderSyncTaskService.requireControlRequestContext(manager,token)
                val result = OrderSyncTaskService.requestDeviceControl(source,"CLEAN_DESK",commandPayload,context)
                ShopDataScope.requireUnchanged(token)
                // A response is only applied if the same manager instance and an equal coordinator
                // token are still current; otherwise check(false) throws IllegalStateException
                // before any local write.
                if(OrderSyncTaskService.syncManager!== manager || manager.currentRoleCoordinatorToken()!=sourceToken){
                    check(false)
                }
                // The leader's recordChanged flag is raised as DeskCleaningRecordChangedException
                // before any validation or write.
                if(result.optBoolean("recordChanged")){
                    throw DeskCleaningRecordChangedException()
                }
                // The coroutine context is captured here so the non-suspending check below can
                // still call ensureActive.
                val pendingToken = coroutineContext
                // Aborts local writes once the caller is cancelled or the shop scope has changed
                val ensureStillValid: () -> Unit = {
                    pendingToken.ensureActive()
                    ShopDataScope.requireUnchanged(token)
                }
                val deskId = command.deskId
                val shopId = token.shopId

                // Validation runs before the try block, so a rejected response throws without
                // requesting a desk view publication.
                sourceOperation={
                    ensureStillValid()
                    ShopDataScope.requireUnchanged(token)
                    val returnedCommand = DeskCleaningCommand.decode(result.getJSONObject("command"))
                    require(returnedCommand==command&&command.shopId==shopId){
                        "Failed requirement."
                    }

                val records = JSON.parseArray(result.getJSONArray("records").toString()).map {
                        // Each raw record must parse; a single unparseable record fails the whole
                        // command through requireNotNull.
                        rawRecord ->
                    requireNotNull(DeskPayloadParser.parseDeskRecordEntity(rawRecord))
                }
                require(records.isEmpty()|| records.all { it.deptId==shopId && it.deskId==deskId }){
                    "Failed requirement."
                }
                val receiptKey = "desk_clean_receipt:${command.shopId}:${command.sourceSn}:${ command.commandId }"
                val encodeCommand = command.encode().toString()
                val receipt = database.coreKeyValueDao().getByKey(receiptKey)
                    ?.value
                if(receipt!==null){
                    // A repeated command id for the same shop and source is accepted only if its
                    // encoded payload matches the stored receipt exactly; a reused id with a
                    // different desk fails here.
                    require(receipt==encodeCommand){
                        "Failed requirement."
                    }
                }
                    var durableRecords:List<DeskInfoUtil.RemoteDeskStatusMutation>
                    try {
                        // Every record is wrapped with an empty map as its second argument.
                        durableRecords = records.map { record ->
                            DeskInfoUtil.RemoteDeskStatusMutation(record, emptyMap())
                        }
                        // Only the command's desk gets the leader's useStatus, the abort check is
                        // passed in, and the snapshot version comes from the authority object and
                        // snapshotSequence; any missing key throws JSONException.
                        val failures = DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
                            database,
                            durableRecords,
                            mapOf(deskId to DeskStatusEnum.fromValue(result.getString("useStatus"))),
                            token,
                            { System.currentTimeMillis() },
                            ensureStillValid,
                            result.run {
                                val authorityJson = getJSONObject("authority")
                                TableStatusSnapshotVersion(
                                    TableStatusSnapshotAuthority(
                                        shopId = authorityJson.getLong("shopId"),
                                        leaderSn = authorityJson.getString("leaderSn"),
                                        epoch = authorityJson.getLong("epoch"),
                                        leaseId = authorityJson.getString("leaseId")
                                    ),
                                    getLong("snapshotSequence")
                                )
                            }
                        ).failures.map { it as Throwable }
                        // With three failures, the thrown exception reports count=3, uses the
                        // first failure as its cause and attaches the other two as suppressed, and
                        // no receipt is written.
                        failures.firstOrNull()?.let { firstFailure ->
                            throw SyncIsolatedRecordsException("同步存在未完成的独立记录 count=${failures.size}", firstFailure).apply {
                                failures.drop(1).forEach { addSuppressed(it) }
                            }
                        }
                        // Stores the receipt so a repeated command id must carry the same payload
                        val writeReceipt: () -> Unit = {
                            database.coreKeyValueDao().upsert(CoreKeyValueEntity(receiptKey, encodeCommand))
                        }
                        // The receipt write is tracked under a label that includes the token and
                        // the database identity hash.
                        CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}") {
                            database.runInTransaction {
                                // The check is repeated inside the transaction, so a cancelled
                                // caller or a changed scope stops the receipt from being written.
                                ensureStillValid()
                                ShopDataScope.requireUnchanged(token)
                                writeReceipt()
                            }
                        }
                    }finally {
                        // This runs after a successful apply and after any failure from the
                        // mapping step onward.
                        DeskViewPublicationStore.request(database, token)
                    }
                }
            }
            else -> {
                error("MASTER_UNAVAILABLE")
            }

        }
        sourceOperation()
    }

    /**
     * Returns the result JSON either from local execution under this device's serial or from the
     * leader, passing the request through unchanged.
     */
    suspend fun paymentBackend(database: CoreRoomDatabase, token: ShopDataScopeToken, request: JSONObject): JSONObject {
        ShopDataScope.requireUnchanged(token)

        val manager = OrderSyncTaskService.syncManager
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")

        val sourceToken = manager.currentRoleCoordinatorToken()
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")

        // 0: this device executes the mutation itself, 1: the leader executes it on request
        val result = when (OrderSyncTaskService.resolveOrderMutationAuthority(token).ordinal) {
            0 ->
                OrderSyncTaskService.executePaymentBackend(database, token, OrderSyncTaskService.currentLocalSn(), request)

            1 -> {
                val originContext = OrderSyncTaskService.requireControlRequestContext(manager, token)
                OrderSyncTaskService.requestDeviceControl(
                    sourceToken.leaderSn,
                    "PAYMENT_BACKEND",
                    request,
                    originContext
                )
            }

            else -> error("MASTER_UNAVAILABLE")
        }

        ShopDataScope.requireUnchanged(token)
        // Unlike deskCleaning, this check also runs after local execution, so a leadership change
        // during a local payment fails with MASTER_CHANGED.
        check(OrderSyncTaskService.syncManager === manager && manager.currentRoleCoordinatorToken() == sourceToken) {
            "MASTER_CHANGED"
        }

        return result
    }
}
