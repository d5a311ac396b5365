/*
 * Holds the values the top bar shows: search field, account avatar and status items.
 */
package com.selvero.xyxpos.core.ui.topbar

data class PosTopBarState(
    val searchVisible: Boolean,
    val searchHint: String,
    val accountAvatarVisible: Boolean,
    val avatarText: String,
    val avatarUrl: String?,
    val statusItems: List<PosTopBarStatusUiState>
)
