package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.PosApplicationOnCreate29Sync
import kotlin.coroutines.Continuation

/**
 * The serving-master listener that PosApplication installs on the order sync bridge (a suspend
 * lambda the shrinker merged into AdMainActivity's onResume lambda class). Every change of the
 * local serving role reschedules the backend host report; a promotion to host also queues the
 * role-promotion master-data refresh.
 */
class AdMainActivityOnResume1(
    private val application: PosApplication,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(isHost: Boolean) {
        PosApplicationOnCreate29Sync(application, 3).invoke()
        if (isHost) {
            PosApplicationOnCreate29Sync(application, 4).invoke()
        }
    }
}
