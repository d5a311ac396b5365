/*
 * Value object marking an order in a shop as needing sync at a given revision, with equality and
 * hashing over all three fields.
 */
package com.selvero.xyxpos.core.data.order;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

/**
 * 标记门店内某个订单需要同步，revision 为标记的版本号。
 */
public final class OrderSyncRequiredMarker {
   public final long orderId;
   public final long shopId;
   public final int revision;

   /**
    * Takes revision first, unlike the field order, so callers pass (revision, orderId, shopId);
    * swapping the two long arguments still compiles.
    */
   public OrderSyncRequiredMarker(int revision, long orderId, long shopId) {
      this.orderId = orderId;
      this.shopId = shopId;
      this.revision = revision;
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof OrderSyncRequiredMarker)) {
         return false;
      }
      OrderSyncRequiredMarker marker = (OrderSyncRequiredMarker) o;
      // Markers are equal only when orderId, shopId and revision all match, so a newer revision
      // for the same order is a distinct marker.
      if (orderId != marker.orderId) {
         return false;
      }
      if (shopId != marker.shopId) {
         return false;
      }
      return revision == marker.revision;
   }

   @Override
   public final int hashCode() {
      int result = Long.hashCode(orderId) * 31;
      result = Anchor$$ExternalSyntheticOutline0.m(shopId, result, 31);
      return Integer.hashCode(revision) + result;
   }

   @Override
   public final String toString() {
      return Anchor$$ExternalSyntheticOutline0.m(orderId, "OrderSyncRequiredMarker(orderId=", ", shopId=")
            .append(shopId).append(", revision=").append(revision).append(")").toString();
   }
}
