/*
 * Immutable pair of a lifecycle status and an active-paid-amount flag, compared and hashed by
 * value.
 */
package com.selvero.xyxpos.core.data.order;

/**
 * 判断未支付订单能否取消所需的状态：生命周期与是否有生效中的已付金额。
 */
public final class UnpaidOrderCancellationState {
   public final OrderLifecycleStatus lifecycleStatus;
   public final boolean hasActivePaidAmount;

   public UnpaidOrderCancellationState(OrderLifecycleStatus lifecycleStatus, boolean hasActivePaidAmount) {
      this.lifecycleStatus = lifecycleStatus;
      this.hasActivePaidAmount = hasActivePaidAmount;
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof UnpaidOrderCancellationState)) {
         return false;
      }
      UnpaidOrderCancellationState state = (UnpaidOrderCancellationState) o;
      // Status is compared by reference first, then the flag; both must match for equality.
      if (lifecycleStatus != state.lifecycleStatus) {
         return false;
      }
      return hasActivePaidAmount == state.hasActivePaidAmount;
   }

   @Override
   public final int hashCode() {
      // Standard 31-multiplier hash: for a status hash h, the result is h * 31 + 1231 when
      // hasActivePaidAmount is true, or h * 31 + 1237 when it is false.
      int result = lifecycleStatus.hashCode() * 31;
      return Boolean.hashCode(hasActivePaidAmount) + result;
   }

   @Override
   public final String toString() {
      return "UnpaidOrderCancellationState(lifecycleStatus=" + lifecycleStatus + ", hasActivePaidAmount="
            + hasActivePaidAmount + ")";
   }
}
