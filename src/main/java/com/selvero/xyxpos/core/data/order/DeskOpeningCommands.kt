/*
 * Opens a desk through a pending command stored in the key-value table. Inside one database
 * transaction it either reuses the pending command kept under a key for this shop, source device
 * and desk, or builds, validates and stores a new one. It then passes that command to the order
 * endpoint. After submission it requires the returned record and the stored receipt to match the
 * command before it clears the pending entry. Cancellation, the shop binding and the caller's
 * source check are checked again before the transaction, inside it, and after submission.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.resolve
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.util.UUID
import java.util.concurrent.Callable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal object DeskOpeningCommands {

    suspend fun open(
        db: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        deskId: Long,
        dinerNumber: Int,
        diningQueueTicketId: String?,
        fromQueueTerminal: Boolean,
        execution: CoroutineContext,
        validateSource: () -> Unit,
    ): DeskRecordEntity {
        execution.ensureActive()
        ShopDataScope.requirePublishedBinding(shopToken)
        validateSource()
        if (fromQueueTerminal) {
            require(diningQueueTicketId != null)
            // A queue-terminal open needs a ticket, and the device's captured purpose token must
            // be this shop's token.
            check(CoreDevicePurposeLifecycle.capture()?.token == shopToken)
        }
        // With no submit function set, this fails with MASTER_UNAVAILABLE before any database
        // work.
        val orderEndpoint = requireNotNull(Toaster.submit) { "MASTER_UNAVAILABLE" }
        val sourceSn = OrderSyncBridge.currentLocalSn()
        require(sourceSn.isNotBlank()) { "开桌命令缺少来源设备" }
        // One pending command exists per shop, source device and desk, so a retry for the same
        // desk finds it. For example, shop 7, source A1 and desk 12 give
        // pending_desk_open:7:A1:12.
        val commandKey = "pending_desk_open:${shopToken.shopId}:$sourceSn:$deskId"
        // The entry checks run again inside the transaction because cancellation or rebinding can
        // happen while the transaction waits to start.
        val writeGuard = {
            execution.ensureActive()
            ShopDataScope.requirePublishedBinding(shopToken)
            validateSource()
        }
        val command = CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$shopToken database=${System.identityHashCode(db)}"
        ) {
            db.runInTransaction(Callable {
                writeGuard()
                // Returns the stored command, or null when there is none or it is stale. A stored
                // command with a different diner count, a member or a different ticket fails the
                // require, so an unconfirmed open is never silently replaced by a different one.
                fun current(): DeskOpeningCommand? {
                    val pendingValue = db.coreKeyValueDao().getByKey(commandKey)?.value ?: return null
                    val decoded = DeskOpeningCommand.decode(JSONObject(pendingValue))
                    require(decoded.shopId == shopToken.shopId && decoded.sourceSn == sourceSn && decoded.deskId == deskId)
                    val receiptMatches = db.coreKeyValueDao().getByKey(
                        "desk_open_receipt:${decoded.shopId}:${decoded.sourceSn}:${decoded.commandId}"
                    )?.value == decoded.encode().toString()
                    // An applied command whose record no longer holds the desk is stale and gets replaced.
                    val staleRecord = receiptMatches &&
                        db.deskRecordDao().getById(decoded.recordId, shopToken.shopId) != null &&
                        db.deskRecordDao().getActiveByDeskId(deskId, shopToken.shopId)?.id != decoded.recordId
                    if (staleRecord) {
                        return null
                    }
                    require(
                        decoded.dinerNumber == dinerNumber &&
                            decoded.memberId == null &&
                            decoded.diningQueueTicketId == diningQueueTicketId
                    ) {
                        "原开桌请求尚未确认，请先重试原操作"
                    }
                    return decoded
                }
                // Reusing the pending command keeps its commandId and recordId, so a resubmission
                // targets the same record.
                current()?.let { return@Callable it }
                // Opens from a queue terminal carry no user. Any other open needs a resolved user
                // whose first value is positive; a null result or a value of zero or less throws
                // the sign-in-again message.
                val signedInUser = if (fromQueueTerminal) {
                    null
                } else {
                    resolve(db, shopToken, null).also {
                        if ((it?.first ?: 0L) <= 0L) {
                            val context = CoreDatabaseManager.applicationContext
                                ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                            error(context.getString(R.string.core_request_sign_in_again))
                        }
                    }
                }
                val command = DeskOpeningCommand(
                    commandId = UUID.randomUUID().toString(),
                    shopId = shopToken.shopId,
                    sourceSn = sourceSn,
                    recordId = GenerateUtils.generateDeskRecordId(DeviceIdentifierUtils.cachedDeviceSn()),
                    deskId = deskId,
                    dinerNumber = dinerNumber,
                    memberId = null,
                    "",
                    "",
                    "",
                    signedInUser?.first,
                    signedInUser?.second,
                    diningQueueTicketId = diningQueueTicketId,
                )
                // The command is stored before it is submitted, so a failure after this point
                // leaves it in place for a later retry to find.
                command.requireValid()
                db.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(key = commandKey, value = command.encode().toString())
                )
                command
            })
        }
        val submitted = orderEndpoint(db, command, shopToken)
        execution.ensureActive()
        ShopDataScope.requirePublishedBinding(shopToken)
        validateSource()
        // A null result means the open was rejected, so the pending entry is cleared before the
        // exception is thrown.
        val record = submitted ?: run {
            XLog.clearPending(db, shopToken, commandKey, command.encode().toString())
            throw DeskOpeningRejectedException()
        }
        // The returned record must carry the command's record id, this shop and this desk.
        require(record.id == command.recordId && record.deptId == shopToken.shopId && record.deskId == deskId)
        val receipt = db.coreKeyValueDao().getByKey(
            "desk_open_receipt:${command.shopId}:${command.sourceSn}:${command.commandId}"
        )?.value
        // The receipt stored under the command id must equal the encoded command exactly.
        require(receipt == command.encode().toString())
        // The entry is cleared only after both checks pass; a failed check leaves the pending
        // command for a retry.
        XLog.clearPending(db, shopToken, commandKey, command.encode().toString())
        execution.ensureActive()
        ShopDataScope.requirePublishedBinding(shopToken)
        validateSource()
        return record
    }
}
