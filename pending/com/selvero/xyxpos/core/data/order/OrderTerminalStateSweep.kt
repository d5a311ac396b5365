package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.BusinessPublicationRecovery
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.delay

class OrderTerminalStateSweep {
    private suspend fun waitBeforeRun(delayMillis: Long) {
        delay(delayMillis)
    }

    private suspend fun tokenRenewalLog(remainingMillis: Long) {
        CoreLogger.i("TokenRenewal", "设备凭据提前续签已调度 remainingMillis=$remainingMillis")
        delay(remainingMillis)
    }

    /**
     * The remote fetch is passed as the loader for the request keyed by shop and member.
     */
    private suspend fun loadMemberProfile(memberId: Long) =
        ShopDataScope.requireCurrentShopId().let { shopId ->
            MemberRemoteRepository.memberProfileRequests.load(shopId, memberId) {
                MemberRemoteRepository.fetchMemberProfileRemote(shopId, memberId)
            }
        }

    private suspend fun runSweepLoop() {
        // Zero makes the first pass after startup always run the recovery scan.
        var lastRecoveryScanAtMs = 0L
        delay(5_000L)
        while (true) {
            val manager = OrderSyncTaskService.ensureManager()
            val appContext = OrderSyncTaskService.applicationContext
            // Nothing runs until both the manager and the application context exist; the loop
            // polls every 5 s.
            if (manager == null || appContext == null) {
                delay(5_000L)
                continue
            }
            // Wall-clock time: if the clock moves back, the difference stays below 15 s and
            // recovery scans pause until it catches up.
            val nowMs = System.currentTimeMillis()
            if (nowMs - lastRecoveryScanAtMs >= 15_000L) {
                OrderSyncTaskService.scheduleInitializedRoleRecovery(manager)
                // The timestamp is set before the token check, so a round that bails out still
                // waits the full 15 s before the next scan.
                lastRecoveryScanAtMs = nowMs
                val recoveryToken = ShopDataScope.captureTokenOrNull()
                val decision = recoveryToken?.let { manager.latestRoleDecision }
                if (recoveryToken == null || decision == null) {
                    // Without a shop scope or a role decision this round also skips the heartbeats.
                    delay(5_000L)
                    continue
                }
                // Steps run under one convergence key derived from the role decision. Business
                // publication steps come first, ahead of reset cleanup, reset publication and peer
                // discovery.
                val recoverySteps = arrayOf<Pair<String, suspend () -> Unit>>(
                    *BusinessPublicationRecovery.steps(
                        recoveryToken,
                        decision.localProfile.deviceType
                    ).toTypedArray(),
                    "resetCleanup" to suspend {
                        OrderSyncTaskService.runResetCleanup(recoveryToken)
                    },
                    "resetPublication" to suspend {
                        OrderSyncTaskService.publishResetState(recoveryToken)
                    },
                    "peerDiscovery" to suspend {
                        OrderSyncTaskService.discoverPeers(manager, recoveryToken, appContext)
                    },
                )
                OrderSyncTaskService.scheduleRecoverySteps(
                    manager,
                    recoveryToken,
                    recoverySteps,
                    OrderSyncTaskService.roleDataConvergenceKey(decision)
                )
            }
            val localRoleDecision = manager.latestRoleDecision
            val localProfile = localRoleDecision?.localProfile
            if (localRoleDecision != null && localProfile != null) {
                val peers = manager.getBusinessPeers()
                val heartbeatTracker = OrderSyncTaskService.deviceHeartbeatTracker
                // Tracker entries are limited to the serial numbers of the current business peers.
                heartbeatTracker.retainDevices(
                    peers.mapTo(LinkedHashSet<String>()) { it.profile.sn },
                )
                val presenceSnapshot = if (localProfile.isHost == true) {
                    val communicationConfirmedSns =
                        OrderSyncTaskService.deviceHeartbeatTracker.communicationConfirmedSns()
                    // The host itself plus every peer whose communication has been confirmed.
                    val onlineSns = buildSet {
                        add(localProfile.sn)
                        manager.getBusinessPeers().asSequence()
                            .map { it.profile.sn }
                            .filter { it in communicationConfirmedSns }
                            .forEach { add(it) }
                    }
                    // Null when the same online set was already published within the last 15 s.
                    OrderSyncTaskService.devicePresenceSnapshotPublisher.snapshotForRound(onlineSns, nowMs)
                } else {
                    // A non-host drops any earlier snapshot, so its heartbeats always carry a null
                    // presence snapshot.
                    OrderSyncTaskService.devicePresenceSnapshotPublisher.clearSnapshot()
                    null
                }
                peers.forEach { peer ->
                    val peerToken = ShopDataScope.captureTokenOrNull()
                    if (peerToken != null) {
                        val deviceControlRequestContext =
                            OrderSyncTaskService.requireControlRequestContext(
                                manager,
                                peerToken
                            )
                        // Keyed by serial number, so each peer gets its own heartbeat step.
                        val stepKey = "heartbeat:${peer.profile.sn}"
                        val heartbeatSteps = arrayOf<Pair<String, suspend () -> Unit>>(
                            stepKey to suspend {
                                deviceControlRequestContext.heartbeat(
                                    appContext,
                                    peer,
                                    presenceSnapshot,
                                )
                            }
                        )
                        // No convergence key is passed for heartbeat steps.
                        OrderSyncTaskService.scheduleRecoverySteps(
                            manager,
                            peerToken,
                            heartbeatSteps,
                            null
                        )
                    }
                }
            }
            delay(5_000L)
        }
    }
}
