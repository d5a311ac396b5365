/*
 * Defines the four prominent notice kinds, whose ordinals follow declaration order.
 */
package com.selvero.xyxpos.core.ui.notice;

public enum CoreProminentNoticeType {
    SUCCESS,
    WARNING,
    ERROR,
    INFO
}
