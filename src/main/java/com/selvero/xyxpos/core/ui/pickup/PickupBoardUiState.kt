/*
 * Holds the pickup board's waiting and ready order lists together.
 */
package com.selvero.xyxpos.core.ui.pickup

import com.selvero.xyxpos.core.pickup.PickupOrder

data class PickupBoardUiState(
    val waiting: List<PickupOrder>,
    val ready: List<PickupOrder>,
)
