/*
 * Defines four pickup button styles, with PRIMARY at ordinal 0 and NEUTRAL at 3.
 */
package com.selvero.xyxpos.core.ui.pickup;

public enum PickupButtonStyle {
    PRIMARY,
    OUTLINE,
    SOFT,
    NEUTRAL
}
