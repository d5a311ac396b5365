/*
 * Immutable value of a customer display surface's pixel size and font scale, compared, hashed and
 * printed over all three fields.
 */
package com.selvero.xyxpos.core.customerdisplay;

// CustomerDisplayViewport 描述客显 surface 的像素宽高和系统字体缩放。
public final class CustomerDisplayViewport {
    public final int widthPixels;
    public final int heightPixels;
    public final float systemFontScale;

    /**
     * Argument order differs from field order: scale comes first, then width and height, so a 1920
     * by 1080 surface at normal scale is built as (1.0f, 1920, 1080).
     */
    public CustomerDisplayViewport(float systemFontScale, int widthPixels, int heightPixels) {
        this.widthPixels = widthPixels;
        this.heightPixels = heightPixels;
        this.systemFontScale = systemFontScale;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CustomerDisplayViewport)) {
            return false;
        } else {
            CustomerDisplayViewport viewport = (CustomerDisplayViewport) other;
            if (this.widthPixels != viewport.widthPixels) {
                return false;
            } else if (this.heightPixels != viewport.heightPixels) {
                return false;
            } else if (Float.compare(this.systemFontScale, viewport.systemFontScale) != 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Hashes width, height, then scale with multiplier 31, the same fields equals compares, so
        // equal viewports always hash equally.
        int result = Integer.hashCode(this.widthPixels);
        result = result * 31 + Integer.hashCode(this.heightPixels);
        result = result * 31 + Float.hashCode(this.systemFontScale);
        return result;
    }

    @Override
    public final String toString() {
        return "CustomerDisplayViewport(" +
                "widthPixels=" +
                this.widthPixels +
                ", heightPixels=" +
                this.heightPixels +
                ", systemFontScale=" +
                this.systemFontScale + ')';
    }
}
