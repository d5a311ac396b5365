package com.selvero.xyxpos.core.ui.adapt;

import androidx.compose.ui.unit.TextUnitKt;

/**
 * Text-unit packing used by the scaling helpers: a value and its unit type (sp, em) in one long.
 */
public final class WindowCompat {
    private WindowCompat() {
    }

    public static long pack(float value, long unitType) {
        return TextUnitKt.pack(unitType, value);
    }
}
