/*
 * A remark can target the whole order, a goods item or a package item.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderRemarkTargetType {
    ORDER,
    GOODS_ITEM,
    PACKAGE_ITEM
}
