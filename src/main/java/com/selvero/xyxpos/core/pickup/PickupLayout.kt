package com.selvero.xyxpos.core.pickup

/** How a pickup or dining-queue board shares the screen with the ads. */
enum class PickupLayout {
    /** The board fills the screen. */
    FULL,

    /** The board takes the left part, the ads the rest. */
    LEFT,

    /** The board takes the right part, the ads the rest. */
    RIGHT,
}
