/*
 * IllegalStateException with a fixed Chinese message refusing to open a desk already in use.
 */
package com.selvero.xyxpos.core.data.order;

public final class DeskOpeningRejectedException extends IllegalStateException {
    public DeskOpeningRejectedException() {
        super("桌台已经使用，不能再次开桌覆盖现有记录");
    }
}
