package com.selvero.xyxpos.ordersystem.realdata

/**
 * The queued form of a master-data refresh origin (project code the shrinker had merged into
 * RxJava's RxJavaPlugins): the request's shop token and manager instance, and the local and master
 * identity of the role that the origin captured, the same fields that
 * [MasterDataRefreshOrigin.validate] compares.
 */
internal object RxJavaPlugins {
    fun capture(origin: MasterDataRefreshOrigin, requestId: String): QueuedMasterDataRefresh {
        val local = origin.role.localProfile
        val master = origin.role.selectedMasterPeer?.profile
        return QueuedMasterDataRefresh(
            requestId = requestId,
            token = origin.request.token,
            managerInstanceId = origin.request.runtimeInstanceId,
            localSn = local.sn,
            isHost = origin.isHost,
            deviceType = local.deviceType,
            localTerm = local.masterSinceMillis,
            masterSn = master?.sn,
            masterTerm = master?.masterSinceMillis ?: 0L,
        )
    }
}
