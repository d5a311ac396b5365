/*
 * Builds update functions that take the current pickup config or top-bar state and return a
 * changed copy, for callers to apply to whatever holds that state. Each pickup function sets one
 * flag from its argument. The server-push function puts exactly one "server_push" status item into
 * the copied list.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedState
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusUiState

internal fun pickupRoastEnabledUpdate(enabled: Boolean): (PickupScreenConfig) -> PickupScreenConfig =
    { it.copy(isRoastEnabled = enabled) }

internal fun pickupLineEnabledUpdate(enabled: Boolean): (PickupScreenConfig) -> PickupScreenConfig =
    { it.copy(isLineEnabled = enabled) }

/**
 * 开关传入的是“隐藏”语义，所以这里取反后写入。
 */
internal fun pickupLineHiddenUpdate(hidden: Boolean): (PickupScreenConfig) -> PickupScreenConfig =
    { it.copy(isLineEnabled = !hidden) }

/**
 * 顶栏 server_push 状态：已有则原位替换，没有则追加到末尾。
 */
internal fun serverPushStatusUpdate(enabled: Boolean): (PosTopBarSharedState) -> PosTopBarSharedState =
    { current ->
        val statusItems = current.statusItems
        val index = statusItems.indexOfFirst { item -> item.statusKey == "server_push" }
        val nextState = PosTopBarStatusUiState("server_push", enabled)
        val nextItems = statusItems.toMutableList()
        if (index >= 0) {
            // A match is replaced where it stands, so [a, server_push, b] becomes [a, new
            // server_push, b]; later duplicates are left unchanged.
            nextItems[index] = nextState
        } else {
            // With no match, indexOfFirst returned -1 and the new item goes last.
            nextItems.add(nextState)
        }
        current.copy(statusItems = nextItems)
    }
