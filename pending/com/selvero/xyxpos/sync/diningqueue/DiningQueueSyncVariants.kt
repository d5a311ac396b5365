/*
 * Answers dining-queue requests from peer devices in the master-slave sync. handle maps an action
 * string to one of five paths: reading the queue view, running a queue command and then
 * broadcasting it to peers, opening a desk through openDesk, listing the shop's
 * advertising-display screens, or saving their configs. openDesk checks that the decoded command
 * belongs to the sender and the scoped shop, narrows what a dining-queue device may send, and
 * requires an unchanged leader fence for ticket-linked commands. saveScreens validates through
 * listScreens, so only display peers known at that moment can be saved. The scope token and the
 * dataChanged callback pass through to the repository calls.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.sync.pickup.read
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.device.`DeviceUnbindUploader$flush$6`
import com.selvero.xyxpos.ordersystem.device.toDeviceRemoteInfo
import com.selvero.xyxpos.sync.DeviceRoleCoordinatorService
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderApprovalPublicationCoordinator
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseState
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.NodeCoordinator
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.DeskOpeningRejectedException
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * Spare: DiningQueueSync's request handler as the first commit had it (openDesk, listScreens,
 * saveScreens, handle). Nothing in this build calls it, and it is written for another version of the
 * dining-queue and device APIs (DiningQueueRepository.read/applyCommand/screenConfigs,
 * SyncPayloadKeys, DiningQueueSaveCommand, OrderUtil.executeDeskEditing are not in this build).
 */
internal object DiningQueueSyncVariants {
    /**
     * Returns commandId and recordId in every reply, with committed telling whether the desk edit
     * went through; a rejected opening is a normal reply, and any other failure propagates to the
     * caller.
     */
    suspend fun openDesk(
        sync: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        db: CoreRoomDatabase,
        sender: String,
        expectedLeaderFence: SyncLeaderFenceToken?,
        payload: JSONObject,
        dataChanged: () -> Unit
    ): JSONObject {
        val command = DeskOpeningCommand.decode(payload)
        // A command whose sourceSn differs from the sending device, or whose shopId differs from
        // the scope, fails with IllegalArgumentException before any peer lookup.
        require(command.sourceSn == sender && command.shopId == token.shopId)
        // singleOrNull yields null when no business peer has this sn or when several do; a null
        // profile skips the dining-queue restriction below but makes any ticket-linked command
        // fail.
        val profile = sync.businessPeers.singleOrNull { it.profile.sn == sender }?.profile
        // A dining-queue device may only send a ticket-linked opening with no operator, member,
        // staff text or remark, so it cannot set those fields itself.
        if (profile?.deviceType == SyncDeviceType.DINING_QUEUE) require(
            command.diningQueueTicketId != null && command.operatorId == null && command.operatorName == null && command.memberId == null &&
                command.memberText.isEmpty() && command.serviceStaffText.isEmpty() && command.remark.isEmpty()
        )
        // Ticket-linked commands need a known sender in this shop that is a POS or dining-queue
        // device.
        if (command.diningQueueTicketId != null) {
            require(
                profile != null && profile.shopId == token.shopId &&
                    (profile.deviceType == SyncDeviceType.POS || profile.deviceType == SyncDeviceType.DINING_QUEUE)
            )
            // check throws IllegalStateException when no fence was expected or the local leader
            // fence has moved on since the request was accepted, so the edit never runs under a
            // different leader.
            check(expectedLeaderFence != null && sync.currentLocalLeaderFenceToken() == expectedLeaderFence)
        }
        // runCatching also catches CancellationException, but only DeskOpeningRejectedException
        // becomes false; every other throwable is rethrown unchanged.
        val committed = runCatching {
            OrderUtil.executeDeskEditing(command, token, db, dataChanged)
            true
        }.getOrElse { error ->
            if (error is DeskOpeningRejectedException) false else throw error
        }
        return JSONObject().put("commandId", command.commandId).put("recordId", command.recordId).put("committed", committed).apply {
            if (committed) {
                // The result is built only after a successful commit, on the IO dispatcher.
                put("result", withContext(Dispatchers.IO) { OrderUtil.buildOpenDeskCommandResult(db, command, token, dataChanged) })
            }
        }
    }

    /**
     * Peers from both lists are kept only when they are AD_DISPLAY devices of this shop.
     * distinctBy keeps the first entry per sn, which is the known-peers entry when both lists hold
     * it. Screens sort by display name, then sn. For example, two screens named "Hall" with sn "b"
     * and "a" come out as a, b. A screen with no stored config gets a default PickupScreenConfig,
     * and every entry takes the peer's current display name.
     */
    suspend fun listScreens(sync: MasterSlaveSyncManager, token: ShopDataScopeToken): List<PickupScreenConfig> {
        val configured = withContext(Dispatchers.IO) { DiningQueueRepository.screenConfigs(token) }
        return (sync.getKnownPeers() + sync.businessPeers).map { it.profile }
            .filter { it.shopId == token.shopId && it.deviceType == SyncDeviceType.AD_DISPLAY }.distinctBy { it.sn }
            .sortedWith(compareBy({ it.displayName }, { it.sn })).map {
                (configured[it.sn] ?: PickupScreenConfig(it.sn)).copy(name = it.displayName)
            }
    }

    suspend fun saveScreens(
        sync: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        screens: List<PickupScreenConfig>,
        dataChanged: () -> Unit
    ) {
        // Listing the screens first limits saving to display peers that are present now.
        val peers = listScreens(sync, token).associateBy { it.sn }
        // Duplicate sns are refused: two entries for sn "X" give a distinct size of 1 against a
        // list size of 2, and require throws.
        require(screens.map { it.sn }.distinct().size == screens.size)
        val accepted = screens.map {
            // The language must equal an AppLanguage entry name exactly, case included.
            require(AppLanguage.entries.any { language -> language.name == it.language })
            // An unknown sn fails requireNotNull. The client's name is replaced by the peer's
            // name. Every entry is checked before the write below, so one bad entry means nothing
            // is written.
            it.copy(name = requireNotNull(peers[it.sn]).name)
        }
        // The whole accepted list goes to the repository in one write call.
        DiningQueueRepository.write(token, dataChanged) { dao -> DiningQueueRepository.saveScreens(token, dao, accepted) }
    }

    /**
     * The whole dispatch runs on the IO dispatcher. An unrecognised action throws
     * IllegalArgumentException.
     */
    suspend fun handle(
        sync: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        expectedLeaderFence: SyncLeaderFenceToken?,
        action: String,
        sender: String,
        payload: JSONObject,
        dataChanged: () -> Unit
    ): JSONObject = withContext(Dispatchers.IO) {
        when (action) {
            "DINING_QUEUE_READ" -> JSON.parseObject(payload.getString("shopId")).toShopInfo().let { shop ->
                require(shop.shopId == token.shopId && shop.timeZone.isNotBlank())
                // The payload's shopId field holds a JSON shop object. It must match the scoped
                // shop and carry a non-blank time zone, and a null view from the repository fails
                // requireNotNull.
                JSONObject().put(SyncPayloadKeys.DINING_QUEUE_VIEW, encode(withContext(Dispatchers.IO) {
                    requireNotNull(DiningQueueRepository.read(token, shop, dataChanged))
                }))
            }

            "DINING_QUEUE_EXECUTE" -> {
                // The command must target the scoped shop.
                val command = DiningQueueSaveCommand.fromJson(payload)
                require(command.shopId == token.shopId)
                // The fence is checked before the command is applied and is handed to the
                // repository again with it.
                check(expectedLeaderFence != null && sync.currentLocalLeaderFenceToken() == expectedLeaderFence)
                withContext(Dispatchers.IO) {
                    DiningQueueRepository.applyCommand(token, expectedLeaderFence, dataChanged, command)
                }
                // The broadcast goes out only after applyCommand returns, so a failed apply
                // reaches no peer. The caller gets an empty object.
                sync.broadcastBusinessMessage(SyncMessageType.DINING_QUEUE_APPLY_ACTION, token.shopId, JSONObject().put(SyncPayloadKeys.DINING_QUEUE_COMMAND, JSON.toJSONString(command)))
                JSONObject()
            }

            "DINING_QUEUE_BOARD" -> {
                // Boarding is accepted only from this device or from the current master.
                require(sender == token.selfSn || sender == sync.masterSnFlow.value)
                // This path takes the database from OrderUtil.getDb() rather than a
                // caller-supplied one.
                openDesk(sync, token, OrderUtil.getDb(), sender, expectedLeaderFence, payload, dataChanged)
            }

            "DINING_QUEUE_SCREENS" -> JSONObject().put(
                SyncPayloadKeys.PICKUP_SCREEN_CONFIGS,
                JSON.toJSONString(listScreens(sync, token))
            )

            "DINING_QUEUE_SAVE_SCREENS" -> {
                // The screen list arrives as a JSON array string under the screen-config key.
                // saveScreens validates it as a whole.
                val screens = JSON.parseArray(payload.getString(SyncPayloadKeys.PICKUP_SCREEN_CONFIGS), PickupScreenConfig::class.java)
                saveScreens(sync, token, screens, dataChanged)
                JSONObject()
            }

            else -> throw IllegalArgumentException("Unsupported action: $action")
        }
    }

}
