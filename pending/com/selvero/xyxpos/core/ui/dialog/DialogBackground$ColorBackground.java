/*
 * Wraps one Compose color, kept as its packed long, as a value object: equality goes through
 * Color's own comparison of the two longs, the hash is the long's hash, and toString prints the
 * color through Color's formatter.
 */
package com.selvero.xyxpos.core.ui.dialog;

import androidx.compose.ui.graphics.Color;

public final class DialogBackground$ColorBackground {

    public final long color;

    public DialogBackground$ColorBackground(long color) {
        this.color = color;
    }

    @Override
    public final String toString() {
        return "ColorBackground(color=" + Color.toString_impl(this.color) + ")";
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.color);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DialogBackground$ColorBackground)) {
            return false;
        }
        // Only the color decides equality, so two instances wrapping the same packed value are
        // equal.
        return Color.equals_impl0(this.color, ((DialogBackground$ColorBackground) obj).color);
    }
}
