/*
 * Value type for a label's width and height in whole millimetres and the gap between labels in
 * fractional millimetres. Equality compares all three fields.
 */
package com.selvero.xyxpos.core.print.model;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

public final class LabelSizeSpec {
    public final float gapMm;
    public final int heightMm;
    public final int widthMm;

    /**
     * The gap comes first in the argument list, before width and height.
     */
    public LabelSizeSpec(float gapMm, int widthMm, int heightMm) {
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        this.gapMm = gapMm;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LabelSizeSpec)) {
            return false;
        }
        LabelSizeSpec labelSizeSpec = (LabelSizeSpec) other;
        if (this.widthMm != labelSizeSpec.widthMm) {
            return false;
        }
        if (this.heightMm != labelSizeSpec.heightMm) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        return Float.compare(this.gapMm, labelSizeSpec.gapMm) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.gapMm) + Anchor$$ExternalSyntheticOutline0.m(this.heightMm, Integer.hashCode(this.widthMm) * 31, 31);
    }

    public final String toString() {
        return "LabelSizeSpec(widthMm=" + this.widthMm + ", heightMm=" + this.heightMm + ", gapMm=" + this.gapMm + ")";
    }
}
