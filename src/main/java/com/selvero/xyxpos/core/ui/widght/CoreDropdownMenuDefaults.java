/*
 * Holds five default dropdown colors as packed Compose color longs, all assigned once when the
 * class initializes.
 */
package com.selvero.xyxpos.core.ui.widght;

import androidx.compose.ui.graphics.ColorKt;

public abstract class CoreDropdownMenuDefaults {
    public static final int $r8$clinit;
    /**
     * These fields are final and set only in the static block, so every color is fixed after class
     * load and can be shared freely.
     */
    public static final long BodyTextColor;
    public static final long BorderColor;
    public static final long ContainerColor;
    public static final long DisabledTextColor;
    public static final long SelectedBackground;

    static {
        $r8$clinit = 0;
        ContainerColor = ColorKt.Color(4294967295L);
        // Same 0xAARRGGBB packing; each value is at least 0xFF000000, so opaque. White is 0xFFFFFFFF.
        BorderColor = ColorKt.Color(4293256677L);
        SelectedBackground = ColorKt.Color(4294964718L);
        BodyTextColor = ColorKt.Color(4279834908L);
        DisabledTextColor = ColorKt.Color(4290295992L);
    }
}
