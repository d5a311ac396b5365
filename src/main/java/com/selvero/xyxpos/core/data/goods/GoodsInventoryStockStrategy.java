/*
 * Chooses whether an item's stock is tracked normally or treated as unlimited.
 */
package com.selvero.xyxpos.core.data.goods;

/** 商品库存策略：普通管理库存 / 无限库存。 */
public enum GoodsInventoryStockStrategy {
    NORMAL,
    UNLIMITED;
}
