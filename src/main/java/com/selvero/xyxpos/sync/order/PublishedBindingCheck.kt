package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/** Fails if the coroutine is cancelled or the shop binding for [token] is no longer published. */
internal class PublishedBindingCheck(
    private val context: CoroutineContext,
    private val token: ShopDataScopeToken,
) : () -> Unit {
    override fun invoke() {
        // Cancellation is checked first, so a cancelled coroutine throws CancellationException
        // before the binding is ever consulted.
        context.ensureActive()
        ShopDataScope.requirePublishedBinding(token)
    }
}
