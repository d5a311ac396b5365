/*
 * Immutable snapshot of a related order's lifecycle status, with flags for active payment and
 * pending approval, compared and hashed by value.
 */
package com.selvero.xyxpos.core.data.order;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

/**
 * 分单时关联订单的状态：生命周期、是否有生效中的支付、是否有待审批。
 */
public final class SplitOrderRelatedOrderState {
   public final OrderLifecycleStatus lifecycleStatus;
   public final boolean hasActivePayment;
   public final boolean hasPendingApproval;

   public SplitOrderRelatedOrderState(OrderLifecycleStatus lifecycleStatus, boolean hasActivePayment,
         boolean hasPendingApproval) {
      this.lifecycleStatus = lifecycleStatus;
      this.hasActivePayment = hasActivePayment;
      this.hasPendingApproval = hasPendingApproval;
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof SplitOrderRelatedOrderState)) {
         return false;
      }
      SplitOrderRelatedOrderState state = (SplitOrderRelatedOrderState) o;
      // lifecycleStatus is compared by reference, so two states match only when they hold the same
      // status instance.
      if (lifecycleStatus != state.lifecycleStatus) {
         return false;
      }
      if (hasActivePayment != state.hasActivePayment) {
         return false;
      }
      return hasPendingApproval == state.hasPendingApproval;
   }

   @Override
   public final int hashCode() {
      // Folds in lifecycleStatus, then hasActivePayment through a shared helper, then adds
      // hasPendingApproval, so all three fields that equals checks also affect the hash.
      int result = Anchor$$ExternalSyntheticOutline0.m(lifecycleStatus.hashCode() * 31, 31, hasActivePayment);
      return Boolean.hashCode(hasPendingApproval) + result;
   }

   @Override
   public final String toString() {
      // Produces SplitOrderRelatedOrderState(lifecycleStatus=..., hasActivePayment=...,
      // hasPendingApproval=...), with the helper appending the last flag and the closing
      // parenthesis.
      return Anchor$$ExternalSyntheticOutline0.m(new StringBuilder("SplitOrderRelatedOrderState(lifecycleStatus=")
            .append(lifecycleStatus).append(", hasActivePayment=").append(hasActivePayment)
            .append(", hasPendingApproval="), hasPendingApproval, ")");
   }
}
