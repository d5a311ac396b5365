package com.selvero.xyxpos.core.kds

/** Which stalls a KDS station shows: all of them, or only the bound ones. Stored by [storageValue]. */
enum class KdsStallBindingMode(val storageValue: String) {
    ALL("all"),
    PARTIAL("partial"),
}
