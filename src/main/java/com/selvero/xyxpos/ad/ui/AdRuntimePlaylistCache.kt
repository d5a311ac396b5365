package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState

/**
 * Holds the ScopedPlaylist type.
 */
class AdRuntimePlaylistCache {

    /** Playlist items together with the shop they belong to. */
    data class ScopedPlaylist(
        val shopId: Long,
        val items: List<AdDisplayItemUiState>,
    )

    companion object {
        /** The last playlist shown, so a new ad home starts with it before its own load ends. */
        @Volatile
        @JvmStatic
        var cachedPlaylist: ScopedPlaylist? = null
    }
}
