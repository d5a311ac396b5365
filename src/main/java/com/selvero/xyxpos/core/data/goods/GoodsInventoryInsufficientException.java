/*
 * Unchecked exception that carries a message meaning local stock is too low to go on.
 */
package com.selvero.xyxpos.core.data.goods;

/** 本地库存不足阻断。 */
public final class GoodsInventoryInsufficientException extends IllegalStateException {
    public GoodsInventoryInsufficientException(String message) {
        super(message);
    }
}
