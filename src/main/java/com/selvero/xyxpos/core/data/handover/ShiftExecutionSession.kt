/*
 * Carries a shop data scope token together with a callback that validates the published origin.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class ShiftExecutionSession(
    val token: ShopDataScopeToken,
    val validatePublishedOrigin: () -> Unit
)
