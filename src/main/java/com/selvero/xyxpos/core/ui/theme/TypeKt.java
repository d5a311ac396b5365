/*
 * Shares one Material 3 Typography that uses the library's default text styles.
 */
package com.selvero.xyxpos.core.ui.theme;

import androidx.compose.material3.Typography;

public abstract class TypeKt {
    public static final Typography Typography = new Typography();
}
