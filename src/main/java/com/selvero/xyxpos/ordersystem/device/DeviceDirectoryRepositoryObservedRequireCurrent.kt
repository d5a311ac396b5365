/*
 * Wraps requireCurrent and its four captured arguments as a no-argument function, so the same
 * currency check can be handed around and rerun on demand.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

class DeviceDirectoryRepositoryObservedRequireCurrent(
    private val readingContext: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val directory: DeviceDirectoryReadContext,
    private val validateOrigin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        requireCurrent(readingContext, token, directory, validateOrigin)
    }
}
