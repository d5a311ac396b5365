/*
 * Where a printer is used: cashier, kitchen, KDS, label, or UNKNOWN.
 */
package com.selvero.xyxpos.core.print.model;

public enum PrinterSceneType {
    CASHIER,
    KITCHEN,
    KDS,
    LABEL,
    UNKNOWN
}
