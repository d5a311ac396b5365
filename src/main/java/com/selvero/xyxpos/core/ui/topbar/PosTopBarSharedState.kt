/*
 * Holds the avatar text, an optional avatar URL and the status items; data class equality compares
 * all three, list contents included.
 */
package com.selvero.xyxpos.core.ui.topbar

public data class PosTopBarSharedState(
    public val avatarText: String,
    public val avatarUrl: String?,
    public val statusItems: List<PosTopBarStatusUiState>,
)
