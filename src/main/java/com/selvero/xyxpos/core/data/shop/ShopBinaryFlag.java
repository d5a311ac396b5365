/*
 * Two-valued enum: DISABLED has ordinal 0 and ENABLED has ordinal 1.
 */
package com.selvero.xyxpos.core.data.shop;

public enum ShopBinaryFlag {

    DISABLED,

    ENABLED;

    ShopBinaryFlag() {
    }
}
