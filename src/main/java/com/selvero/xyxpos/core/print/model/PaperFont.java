/*
 * Receipt default font; the ESC/POS renderer sends no size command for MEDIUM.
 */
package com.selvero.xyxpos.core.print.model;

public enum PaperFont {
    SMALL,
    MEDIUM,
    LARGE
}
