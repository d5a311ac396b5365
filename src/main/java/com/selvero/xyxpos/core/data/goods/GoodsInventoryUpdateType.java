/*
 * Names the kind of item an inventory update targets; each value matches its constant name.
 */
package com.selvero.xyxpos.core.data.goods;

/** 商品库存同步请求里的更新类型。 */
public enum GoodsInventoryUpdateType {
    GOODS("GOODS"),
    PACKAGE("PACKAGE"),
    SPECIFICATION("SPECIFICATION"),
    INGREDIENT("INGREDIENT");

    public final String value;

    GoodsInventoryUpdateType(String value) {
        this.value = value;
    }
}
