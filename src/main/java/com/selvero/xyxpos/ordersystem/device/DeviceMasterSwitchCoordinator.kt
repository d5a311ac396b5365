package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.PosApplicationLambda18
import com.selvero.xyxpos.setting.SettingActivityLambda0
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.download.RxJavaPlugins as DownloadMasterSource
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.update.CoreAppUpdateSource
import com.selvero.xyxpos.core.ui.image.CorePublicFileCache
import java.io.File
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object DeviceMasterSwitchCoordinator {
    internal val switchMutex = Mutex()
    internal lateinit var releases: MasterSwitchReleaseQueue
    internal lateinit var reservations: MasterSwitchReservationGate
    internal lateinit var context: Context

    /**
     * The device-control start-up the application runs once (the device part of the start step
     * kept in CoreFlowTraceLambda2SpareBranches kind 28): the master-switch reservations and
     * release queue, the context and public-resource cache the master serves from, and the
     * device directory's context and loader, the master-connection host's device-list action, the
     * update engine's source.
     */
    fun initialize(context: Context) {
        val applicationContext = context.applicationContext
        // The context is set first, because the lines below read it.
        this.context = applicationContext
        val reservations = MasterSwitchReservationGate(applicationContext)
        this.reservations = reservations
        releases = MasterSwitchReleaseQueue(reservations)
        // Business work is refused while the shop's stored switch reservation holds (kind 28's line).
        @Suppress("UNCHECKED_CAST")
        MasterBusinessHandoff.isReserved = SettingActivityLambda0(16) as () -> Boolean
        appContext = this.context.applicationContext
        fileCache = CorePublicFileCache(File(appContext.cacheDir, "master_public_resources"))
        com.selvero.xyxpos.ordersystem.device.context = this.context.applicationContext
        DeviceDirectoryRepository.context = this.context.applicationContext
        // The directory loader the device list reads (true asks the directory's leader, with the
        // backend names refreshed; false reads what is known locally).
        CoreDeviceDirectory.loader = { fetch -> DeviceDirectoryRepository.load(fetch, fetch) }
        // The directory hooks of the LAN sync (kind 28's lines): the revision a host's heartbeat
        // carries, the master's reported revision, the directory's addresses for discovery.
        @Suppress("UNCHECKED_CAST")
        CoreDeviceDirectory.heartbeatRevision = SettingActivityLambda0(11) as () -> String?
        CoreDeviceDirectory.onMasterHeartbeat = ::onMasterDirectoryRevision
        CoreDeviceDirectory.discoveryAddresses = ::directoryDiscoveryAddresses
        // The master-connection host's device-list action opens the settings' device list from
        // the activity in front.
        val application = context.applicationContext as? PosApplication
        CoreMasterConnection.openDeviceList = {
            application?.foregroundActivityRef?.get()?.let { PosApplicationLambda18(12).invoke(it) }
        }
        // The update engine's source (host: the backend manifest; replica: the master's offer)
        // and the identity of the master it comes from.
        @Suppress("UNCHECKED_CAST")
        CoreAppUpdateManager.sourceProvider = PosApplicationLambda18(4) as (Boolean) -> CoreAppUpdateSource
        CoreAppUpdateManager.sourceIdentityProvider = SettingActivityLambda0(8)
        // The download manager's master source (kind 28's lines): public resources are first read
        // from the master, and a bound replica has no HTTP fallback.
        @Suppress("UNCHECKED_CAST")
        DownloadMasterSource.open = PosApplicationLambda18(13) as (String) -> CorePublicResource?
        @Suppress("UNCHECKED_CAST")
        DownloadMasterSource.isBoundSlave = SettingActivityLambda0(17) as () -> Boolean
        // The handler of the device-control requests peers send (pos_control_v1).
        OrderSyncTaskService.deviceControlRequestHandler = `DeviceMasterSwitchCoordinator$initialize$5`(5, null)
    }

    suspend fun resumeHandoff(context: DeviceControlRequestContext): SyncLeaderFenceToken? {
        val session = reservations.handoff(context.token.shopId) ?: return null
        // Ask the previous leader which master it currently acknowledges.
        val confirmation =
                OrderSyncTaskService.requestDeviceControl(
                        session.previous.leaderSn,
                        "PING",
                        JSONObject(),
                        context,
                ).let { MasterSwitchConfirmation.decode(it, context.token.shopId) }
        return when (confirmation.master) {
            // The previous leader still acknowledges the old master, so the session is closed
            // without a commit and no fence is returned.
            session.previous -> {
                reservations.finishHandoff(session)
                null
            }
            session.next -> {
                // The previous leader must accept COMMIT_MASTER before the local commit. The
                // session is finished only after the commit returns, so a throw leaves it open for
                // a later resume.
                finalizeHandoff(session, context)
                OrderSyncTaskService.commitMasterSwitchInternal(
                        session.next.leaderSn,
                        context,
                        session.next,
                        false,
                ).also { reservations.finishHandoff(session) }
            }
            else -> throw IllegalStateException("MASTER_HANDOFF_SUPERSEDED session=$session reply=$confirmation")
        }
    }

    suspend fun activeMembers(): List<CoreDeviceRuntimeInfo> =
            DeviceRuntimeSnapshotRepository.load(context, true).masterSwitchParticipants()

    suspend fun verifyPreparedMembers(
            token: ShopDataScopeToken,
            members: List<CoreDeviceRuntimeInfo>,
    ) {
        // The scope is checked on both sides of the load, so a shop change during the load fails
        // instead of comparing members from another shop.
        ShopDataScope.requireUnchanged(token)
        val current = DeviceRuntimeSnapshotRepository.load(context, false).masterSwitchParticipants()
        ShopDataScope.requireUnchanged(token)
        requireMasterSwitchMembersUnchanged(members, current)
    }

    suspend fun validateMembers(targetSn: String) =
            withContext(Dispatchers.IO) { checkMembers(targetSn) }

    /** The active switch members and the remote ones among them that answer a direct link. */
    private suspend fun checkMembers(targetSn: String): Pair<List<CoreDeviceRuntimeInfo>, Set<String>> {
        val members = activeMembers()
        return members to verifyLinks(members, targetSn)
    }

    fun scheduleMemberConfirmation(
            members: List<CoreDeviceRuntimeInfo>,
            fence: SyncLeaderFenceToken,
            context: DeviceControlRequestContext,
    ) {
        // Only remote members need confirming. With none, nothing is scheduled.
        val remoteSns = members.filter { !it.isLocal }.map { it.sn }
        if (remoteSns.isNotEmpty()) {
            val confirmation: suspend () -> Unit = {
                OrderSyncTaskService.confirmMasterSwitchMembers(remoteSns, fence)
            }
            val request = context.forBackgroundPublication()
            val manager = request.manager
            // Without a role decision, nothing is scheduled.
            val decision = manager.latestRoleDecision ?: return
            val boundKey = OrderSyncTaskService.roleDataConvergenceKey(decision)
            // Only schedule while this device still holds the given leader fence.
            if (boundKey != null && manager.currentLocalLeaderFenceToken() == fence) {
                OrderSyncTaskService.scheduleRecoverySteps(
                        manager,
                        request.token,
                        arrayOf(
                                "masterSwitchMemberConfirmation" to suspend {
                                    // This step runs later, so the scope and the fence are checked
                                    // again. If the fence was lost, the confirmation is skipped
                                    // without error.
                                    ShopDataScope.requireUnchanged(request.token)
                                    if (manager.currentLocalLeaderFenceToken() == fence) confirmation()
                                },
                        ),
                        boundKey,
                )
            }
        }
    }

    suspend fun verifyLinks(
            members: List<CoreDeviceRuntimeInfo>,
            targetSn: String,
    ): Set<String> {
        // An empty list or a blank serial is treated as offline members.
        if (members.isEmpty() || members.any { it.sn.isBlank() }) {
            throw IllegalStateException("OFFLINE_MEMBERS_EXIST")
        }
        // Returns the serials of remote peers that answered the probe. The local device is never
        // probed or included.
        return members.filter { !it.isLocal }.mapNotNull { peer ->
            try {
                withContext(Dispatchers.IO) { OrderSyncTaskService.probeDirectLink(peer.sn) }
                peer.sn
            } catch (error: Exception) {
                // Cancellation is rethrown so it is not logged and swallowed as a link failure.
                if (error is CancellationException) throw error
                CoreLogger.e(
                        "DeviceMasterSwitch",
                        "切主直连检查失败 peer=$peer members=$members",
                        error,
                )
                // A failed link to the target itself aborts the switch.
                if (peer.sn == targetSn) throw error
                null
            }
        }.toSet()
    }

    internal suspend fun finalizeHandoff(
            session: MasterSwitchHandoffSession,
            context: DeviceControlRequestContext,
    ) {
        val body =
                OrderSyncTaskService.requestDeviceControl(
                        session.previous.leaderSn,
                        "COMMIT_MASTER",
                        session.encode(),
                        context,
                )
        val confirmation = MasterSwitchConfirmation.decode(body, context.token.shopId)
        // The reply must come from the previous leader and name the next master. Any other reply
        // aborts the handoff.
        check(confirmation.deviceSn == session.previous.leaderSn && confirmation.master == session.next) {
            "MASTER_HANDOFF_REPLY_MISMATCH session=$session body=$body"
        }
    }

}
