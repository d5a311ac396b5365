/*
 * Printer output kind: receipt paper, labels, or UNKNOWN.
 */
package com.selvero.xyxpos.core.print.model;

public enum PrinterOutputType {
    RECEIPT,
    LABEL,
    UNKNOWN
}
