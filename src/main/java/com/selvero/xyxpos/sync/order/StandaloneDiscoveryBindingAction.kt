/*
 * Runs inside ShopDataScope.withUnchanged for the given token. Returns whether it published the
 * responder, config and token into OrderSyncTaskService; false means none of the three was
 * written.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.LanDiscoveryResponder
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import retrofit2.SyncLocalConfigPrefs

// Publishes the standalone discovery responder only while no config is saved and the loaded config still matches.
class StandaloneDiscoveryBindingAction(
    private val token: ShopDataScopeToken,
    private val context: CoroutineContext,
    private val prefs: SyncLocalConfigPrefs,
    private val config: SyncLocalDeviceConfig,
    private val responder: LanDiscoveryResponder
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        return ShopDataScope.withUnchanged(token) {
            // The cancellation check runs inside the unchanged-scope block, before the prefs are
            // read.
            context.ensureActive()
            // Both conditions must hold. Any saved config blocks standalone publishing, and
            // reloading with the config's displayName must return an equal config. A config that
            // changed after it was loaded is therefore not published.
            if (!prefs.hasSavedConfig() && prefs.load(config.displayName) == config) {
                OrderSyncTaskService.standaloneDiscoveryResponder = responder
                OrderSyncTaskService.standaloneDiscoveryConfig = config
                OrderSyncTaskService.standaloneDiscoveryShopToken = token
                true
            } else {
                false
            }
        }
    }
}
