/*
 * Receipt paper widths carrying their size in millimetres; UNKNOWN carries 0.
 */
package com.selvero.xyxpos.core.print.model;

public enum ReceiptPaperWidth {
    WIDTH_58(58),
    WIDTH_80(80),
    UNKNOWN(0);
    
    public final int widthMm;

    ReceiptPaperWidth(int widthMm) {
        this.widthMm = widthMm;
    }
}
