/*
 * Holds three shared theme colors as packed Compose color longs, each made once from an ARGB
 * integer literal.
 */
package com.selvero.xyxpos.core.ui.theme;

public abstract class ColorKt {
    public static final long BrandOrange = androidx.compose.ui.graphics.ColorKt.Color(4294925312L);
    public static final long SoftSky = androidx.compose.ui.graphics.ColorKt.Color(4292667135L);
    public static final long Mist = androidx.compose.ui.graphics.ColorKt.Color(4294375679L);
}
