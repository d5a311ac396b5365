/*
 * IllegalStateException with a fixed Chinese message that asks the user to refresh and retry.
 */
package com.selvero.xyxpos.core.data.order;

public final class DeskEditingRejectedException extends IllegalStateException {
    public DeskEditingRejectedException() {
        super("开桌记录已变化，请刷新后重试");
    }
}
