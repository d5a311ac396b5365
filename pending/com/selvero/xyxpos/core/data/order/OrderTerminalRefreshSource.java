package com.selvero.xyxpos.core.data.order;

import com.selvero.xyxpos.sync.order.OrderSyncTaskService$$ExternalSyntheticLambda6;
import com.selvero.xyxpos.sync.order.OrderSyncTaskService$captureTerminalOrderRefresh$2;

/**
 * Pairs an identity with two callbacks: one checks that the source is still current, the other
 * runs the refresh.
 */
public final class OrderTerminalRefreshSource {
   public final Object identity;
   public final OrderSyncTaskService$$ExternalSyntheticLambda6 requireCurrent;
   public final OrderSyncTaskService$captureTerminalOrderRefresh$2 refresh;

   public OrderTerminalRefreshSource(Object identity, OrderSyncTaskService$$ExternalSyntheticLambda6 requireCurrent,
         OrderSyncTaskService$captureTerminalOrderRefresh$2 refresh) {
      this.identity = identity;
      this.requireCurrent = requireCurrent;
      this.refresh = refresh;
   }
}
