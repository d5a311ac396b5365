/*
 * Three content choices: combined content, advertisements only, or order only.
 */
package com.selvero.xyxpos.core.customerdisplay;

/**
 * 客显展示内容模式。
 */
public enum CustomerDisplayContentMode {
    COMBINED_CONTENT,
    AD_ONLY,
    ORDER_ONLY
}
