/*
 * Declares the two reset scope constants, TABLES and ALL, with no fields or behavior.
 */
package com.selvero.xyxpos.core.data.reset;

public enum BusinessDataResetScope {
    TABLES,
    ALL;

    BusinessDataResetScope() {
    }
}
