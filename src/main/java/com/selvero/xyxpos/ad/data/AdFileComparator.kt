package com.selvero.xyxpos.ad.data

import java.io.File

/** How ad media files are ordered when a schedule is built from them. */
enum class AdFileSortMode {
    /** Oldest modified first. */
    MODIFIED_ASC,
}

class AdFileComparator(private val mode: AdFileSortMode) : Comparator<File> {
    override fun compare(first: File, second: File): Int = when (mode) {
        AdFileSortMode.MODIFIED_ASC ->
            compareValues(first.lastModified(), second.lastModified()).takeIf { it != 0 }
                ?: compareValues(first.name, second.name)
    }
}
