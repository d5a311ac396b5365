package com.selvero.xyxpos.sync.presence

// Keeps only non-blank device serial numbers.
internal val SnapshotForRoundFrozenSnsFilter: (String) -> Boolean = { it.isNotBlank() }
