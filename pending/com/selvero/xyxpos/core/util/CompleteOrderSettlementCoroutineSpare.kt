@file:JvmName("CompleteOrderSettlementCoroutineSpareKt")

/*
 * The desk-clean coroutine and its permission fan-out helper from CompleteOrderSettlementCoroutine.kt:
 * nothing calls them, and they are written against another product version's database API
 * (masterDatabase, pendingSyncIntentDao, whenShopTransaction).
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.sync.encode

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningRecordChangedException
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.permission.PosRolePermissionApiService
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.core.data.order.Toaster
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@OptIn(ExperimentalStdlibApi::class)
suspend fun cleanDeskCoroutine(
    token: ShopDataScopeToken,
    deskId: Long,
    recordId: Long?,
    database: CoreRoomDatabase,
    validateExecution: () -> Unit,
) {
    ShopDataScope.requireUnchanged(token)
    // Captured once so the lambdas passed to the shop transactions below can check cancellation of
    // this call.
    val context = coroutineContext
    context.ensureActive()
    validateExecution()
    ShopDataScope.requirePublishedBinding(token)
    val record =
        LocalTableOrderRepository(database::masterDatabase).loadDeskRecordForCleaning(deskId, token)
    // Nullable ids are compared, so a missing record with a null recordId passes, while recordId=7
    // against a loaded id of 8, or against no record, aborts as "desk changed".
    if (record?.id != recordId) {
        throw CoreOperationException(
            CoreText.Resource(
                R.string.core_action_desk_changed,
                emptyList()
            ),
            null
        )
    }
    // Cancellation, caller validation and binding are checked again before every later side
    // effect, because the scope may change between stages.
    context.ensureActive()
    validateExecution()
    ShopDataScope.requirePublishedBinding(token)
    // A failed session read is logged and treated as "no session", so cleaning goes ahead without
    // staff details; cancellation is rethrown rather than swallowed.
    val session = try {
        withContext(Dispatchers.IO) {
            PosStaffSession.load(token, database::masterDatabase)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (error: Exception) {
        Toaster.logSyncFailure(
            "DeskCleaningCommand",
            "读取自动清台员工会话失败 token=$token deskId=$deskId recordId=$recordId",
            null,
            error
        )
        null
    }
    // Staff are attached only for a started session with a positive id; for example, staffId=12
    // with startedAtMillis=0 yields null, and a blank name becomes null.
    val optimisticStaff = session?.takeIf {
        it.startedAtMillis > 0L && it.staffId > 0L
    }?.let { session ->
        session.staffId to session.staffName.ifBlank { null }
    }
    context.ensureActive()
    validateExecution()
    ShopDataScope.requirePublishedBinding(token)
    val pendingCommand = DeskCleaningCommand(
        "pending",
        token.shopId,
        OrderSyncBridge.currentLocalSn(),
        deskId,
        recordId,
        true,
        optimisticStaff?.first,
        optimisticStaff?.second,
        false,
    )
    // The pending intent is keyed by a hash of the encoded command
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(pendingCommand.encode().toString().toByteArray(Charsets.UTF_8))
    // Identical command contents always hash to the same key, so re-saving an unchanged command
    // targets the same pending intent.
    val intentKey = "pending_desk_clean:${token.shopId}:${digest.toHexString()}"
    // The pending intent is stored before submission so that an interrupted submit still leaves a
    // record behind; the value returned here is what is later submitted, discarded or completed.
    val command = CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}")
    {
        database.whenShopTransaction(token, {
            context.ensureActive()
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
        }) {
            database.pendingSyncIntentDao().savePending(intentKey, pendingCommand)
        }
    }
    try {
        context.ensureActive()
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
        // If no submit function is registered, this throws before anything is sent, and the
        // pending intent stays saved.
        val submit = TableInfoKt.submit ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        submit(database, command, token)
    } catch (e: DeskCleaningRecordChangedException) {
        CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}")
        {
            database.whenShopTransaction(token, {
                context.ensureActive()
                validateExecution()
                ShopDataScope.requirePublishedBinding(token)
            }) {
                database.pendingSyncIntentDao().discard(intentKey, command)
            }
        }
        throw CoreOperationException(
            CoreText.Resource(
                R.string.core_action_desk_changed,
                emptyList()
            ),
            null
        )
    }
    // Reached only after a successful submit, and the clean already counts as confirmed, so a
    // failure to mark the intent complete is logged instead of thrown.
    try {
        CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}")
        {
            database.whenShopTransaction(token, {
                context.ensureActive()
                validateExecution()
                ShopDataScope.requirePublishedBinding(token)
            }) {
                database.pendingSyncIntentDao().complete(intentKey, command)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (error: Exception) {
        Toaster.logSyncFailure(
            "DeskCleaningCommand",
            "清台已确认，原意图清理未完成 token=$token key=$intentKey",
            command.encode().toString(),
            error
        )
    }
}
/**
 * Loads granted permissions for every element of existing and returns their union, with duplicates
 * removed by the final set.
 */
private suspend fun collectStaffSets(
    scope:CoroutineScope,
    existing: Set<Any>?,
    service: PosRolePermissionApiService,
    token: ShopDataScopeToken,
    abortFlag: AtomicBoolean,
    validateExecution: () -> Unit,
    orderId:Long,requestKey:String
):Set<Any> {
    val values = existing.orEmpty().iterator()
    // Guards the iterator shared by up to four workers
    val mutex = Any()
    // Starts min(4, size) workers, so a null or empty input starts none and yields an empty set;
    // awaitAll rethrows the first worker failure.
    return List(minOf(4, existing.orEmpty().size)) {
        scope.async {
            buildList {
                while (true) {
                    val next = synchronized(mutex) {
                        if (values.hasNext()) values.next() else null
                    } ?: break
                    // Runs before each lookup, so a validation failure stops that worker
                    // mid-stream.
                    validateExecution()
                    addAll(service.loadGrantedPermissions(token, orderId, requestKey, next, abortFlag))
                }
            }
        }
    }.awaitAll().flatten().toSet()
}
