package com.selvero.xyxpos.core.ui.topbar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object PosTopBarSharedStateStore {
    // 这里保存的是共享的 TopBar 结构状态。
    internal val _state = MutableStateFlow(createDefaultState())
    val state = _state.asStateFlow()

    /**
     * The transform gets the current state, and its result replaces it.
     */
    fun update(transform: (PosTopBarSharedState) -> PosTopBarSharedState) {
        _state.value = transform(_state.value)
    }

    /**
     * No account shown yet. The one item without a source of its own is "power": its chip reads the
     * battery itself; the other sources add their items (the network one from the top bar).
     */
    private fun createDefaultState(): PosTopBarSharedState =
        PosTopBarSharedState(avatarText = "", avatarUrl = null, statusItems = listOf(PosTopBarStatusUiState(statusKey = "power")))

}
