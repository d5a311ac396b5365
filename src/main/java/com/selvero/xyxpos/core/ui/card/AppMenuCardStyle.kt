package com.selvero.xyxpos.core.ui.card

/**
 * Visual style of the menu cards, in the order the settings list them. [storageId] is what
 * [AppMenuCardStyleStore] writes.
 */
enum class AppMenuCardStyle(val storageId: String) {
    DEFAULT("default"),
    WHITE("white"),
    GRADIENT("gradient"),
}
