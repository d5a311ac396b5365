package com.selvero.xyxpos.core.data.sync

/** Keeps only non-blank entries when building a JSON array. */
internal val nonBlankEntryFilter: (String) -> Boolean = String::isNotBlank
