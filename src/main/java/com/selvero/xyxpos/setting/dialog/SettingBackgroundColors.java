/*
 * Shared color constants for the background-setting dialog, each converted once from a 32-bit ARGB
 * long into Compose's packed color value when the class loads.
 */
package com.selvero.xyxpos.setting.dialog;

import androidx.compose.ui.graphics.ColorKt;

public abstract class SettingBackgroundColors {
    public static final long Accent = ColorKt.Color(4294925312L);
    public static final long AccentBackground = ColorKt.Color(4294963432L);
    public static final long Border = ColorKt.Color(4292599782L);
    public static final long Ink = ColorKt.Color(4279637786L);
    public static final long Secondary = ColorKt.Color(4285035394L);
    public static final long Subtle = ColorKt.Color(4294441210L);
}
