/*
 * Names the four ways a settlement discount can be applied, including none.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderSettlementDiscountType {
   NONE,
   PERCENTAGE,
   FIXED_AMOUNT,
   FREE;
}
