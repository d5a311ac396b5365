/*
 * Holds one manager and one config captured at creation, and runs one of three things by kind.
 * Kind 0 and every kind above 2 throw DEVICE_SCOPE_CHANGED if the manager's current profile no
 * longer has the captured shop id, environment and serial. Kinds 1 and 2 fetch business or control
 * transport security for the captured shop.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.model.SyncInitConfig

// Bundles several manager/config lambdas; kind selects which body runs.
class MasterSlaveSyncConfigFunction(
    val manager: MasterSlaveSyncManager,
    val config: SyncInitConfig,
    val kind: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Kind 0 compares against manager.requireConfig(), whereas the last branch reads
                // localConfig directly and treats a null config or profile as a scope change.
                val localProfile = manager.requireConfig().localProfile
                if (localProfile.shopId != config.localProfile.shopId || localProfile.environment != config.localProfile.environment || localProfile.sn != config.localProfile.sn) {
                    throw IllegalStateException("DEVICE_SCOPE_CHANGED")
                }
                return Unit
            }
            // Both providers are keyed by the shop id captured in config, not by the manager's
            // current one.
            1 -> return manager.businessSecurityProvider.invoke(config.localProfile.shopId) as BusinessDataTransportSecurity
            2 -> return manager.controlSecurityProvider.invoke(config.localProfile.shopId) as BusinessDataTransportSecurity
            else -> {
                val localConfig = manager.localConfig
                if (localConfig != null) {
                    val localProfile = localConfig.localProfile
                    // Any difference in shop, environment or serial ends in the
                    // DEVICE_SCOPE_CHANGED exception below.
                    if (localProfile != null && localProfile.shopId == config.localProfile.shopId && localProfile.environment == config.localProfile.environment && localConfig.localProfile.sn == config.localProfile.sn) {
                        return Unit
                    }
                }
                throw IllegalStateException("DEVICE_SCOPE_CHANGED")
            }
        }
    }
}
