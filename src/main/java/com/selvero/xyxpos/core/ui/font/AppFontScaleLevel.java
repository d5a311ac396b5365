/*
 * Three font scale levels, each pairing the string stored in preferences with a float factor from
 * 1 to 1.24, growing by 0.12 per level.
 */
package com.selvero.xyxpos.core.ui.font;

public enum AppFontScaleLevel {
    DEFAULT("default", 1f),
    LARGE("large", 1.12f),
    EXTRA_LARGE("extra_large", 1.24f);

    public static final GlideBuilder$1 Companion = new GlideBuilder$1(23);

    public final String storageValue;

    public final float scaleFactor;

    AppFontScaleLevel(String storageValue, float scaleFactor) {
        this.storageValue = storageValue;
        this.scaleFactor = scaleFactor;
    }
}
