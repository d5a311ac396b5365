/*
 * Holds one process-wide volatile scoped playlist, null until assigned.
 */
@file:JvmName("ClosedDoubleRange")

package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.ui.AdRuntimePlaylistCache

@Volatile
@JvmField
var cachedPlaylist: AdRuntimePlaylistCache.ScopedPlaylist? = null
