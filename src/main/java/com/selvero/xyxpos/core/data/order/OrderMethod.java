/*
 * Two order methods, each carrying an apiValue string identical to its constant name.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderMethod {
    DINE_IN("DINE_IN"),
    NO_TABLE_IN("NO_TABLE_IN");
    
    public final String apiValue;

    OrderMethod(String apiValue) {
        this.apiValue = apiValue;
    }
}
