/*
 * Immutable value of four int inset edges with field-by-field equality, hashing and text form,
 * plus a shared all-zero Zero instance.
 */
package com.selvero.xyxpos.core.base;

/**
 * Activity 可视区域 Insets 值对象。
 */
public final class ActivityVisibleInsets {

    /**
     * 无遮挡的零边距常量。
     */
    public static final ActivityVisibleInsets Zero = new ActivityVisibleInsets(0, 0, 0, 0);

    /**
     * 左侧可视边距。
     */
    public final int left;

    /**
     * 顶部可视边距。
     */
    public final int top;

    /**
     * 右侧可视边距。
     */
    public final int right;

    /**
     * 底部可视边距。
     */
    public final int bottom;

    /**
     * 创建一份可视区域 Insets 值对象。
     */
    public ActivityVisibleInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(o instanceof ActivityVisibleInsets)) return false;
        ActivityVisibleInsets that = (ActivityVisibleInsets) o;
        // Each edge must match exactly; any single differing edge makes the two insets unequal.
        if (this.left != that.left) return false;
        if (this.top != that.top) return false;
        if (this.right != that.right) return false;
        return this.bottom == that.bottom;
    }

    @Override
    public int hashCode() {
        // Combines the edges left, top, right, bottom with multiplier 31, so equal insets always
        // hash equally; for example (1,0,0,0) gives 1, then 31, 961 and 29791.
        int result = Integer.hashCode(this.left);
        result = 31 * result + Integer.hashCode(this.top);
        result = 31 * result + Integer.hashCode(this.right);
        result = 31 * result + Integer.hashCode(this.bottom);
        return result;
    }

    @Override
    public String toString() {
        return "ActivityVisibleInsets(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
