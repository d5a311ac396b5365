/*
 * Decides whether a dining-queue voice announcement may still play: true only while the captured
 * token is unchanged, the purpose is DINING_QUEUE and the current queue has voice on with the same
 * sn and language.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

internal class AdMainActivityVoiceGuard(
    private val activity: AdMainActivity,
    private val token: ShopDataScopeToken,
    private val queue: PickupScreenConfig
) {
    operator fun invoke(): Boolean {
        val currentQueue = activity.diningQueue?.config
        return ShopDataScope.captureTokenOrNull() == token &&
                activity.screenPurpose(token) == CdsScreenPurpose.DINING_QUEUE &&
                currentQueue != null &&
                currentQueue.voice &&
                currentQueue.sn == queue.sn &&
                currentQueue.language == queue.language
    }
}
