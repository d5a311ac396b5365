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

    /** No account shown yet and no status items; each status source adds its own item. */
    private fun createDefaultState(): PosTopBarSharedState =
        PosTopBarSharedState(avatarText = "", avatarUrl = null, statusItems = emptyList())

}
