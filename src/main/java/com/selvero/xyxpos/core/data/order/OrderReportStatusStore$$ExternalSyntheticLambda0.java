/*
 * Wraps one of two database actions behind Function0.invoke so it can be run later. $r8$classId 0
 * marks an order reported, and every other value loads an order detail together with its approval
 * continuation. Both branches take database, orderId and token from the constructor and scope
 * their queries to token.shopId.
 */
package com.selvero.xyxpos.core.data.order;


import com.selvero.xyxpos.core.data.db.CoreRoomDatabase;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl;
import com.selvero.xyxpos.core.data.shop.ShopDataScope;
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken;


import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * A single Function0 whose invoke() runs one of four database actions, selected by $r8$classId.
 * Every query is scoped to token.shopId. Only kind 0 is constructed (MathKt.markReported); kinds 1
 * (the confirmed-mutation cache refresh request) and 2 (the local delete) stand in
 * OrderReportStatusStoreLambda0SpareBranches (pending/), the default lookup stays here.
 */
public final class OrderReportStatusStore$$ExternalSyntheticLambda0 implements Function0 {
   public final int $r8$classId;
   public final CoreRoomDatabase database;
   public final ShopDataScopeToken token;
   public final long orderId;

   /**
    * Sets $r8$classId to 1, so instances built through this constructor always take the default
    * detail-lookup branch.
    */
   public OrderReportStatusStore$$ExternalSyntheticLambda0(final long orderId, final CoreRoomDatabase database, final ShopDataScopeToken token) {
      this.$r8$classId = 1;
      this.database = database;
      this.token = token;
      this.orderId = orderId;
   }

   public OrderReportStatusStore$$ExternalSyntheticLambda0(final CoreRoomDatabase database, final long orderId, final ShopDataScopeToken token, final int $r8$classId) {
      this.$r8$classId = $r8$classId;
      this.database = database;
      this.orderId = orderId;
      this.token = token;
   }

   @Override
   public final Object invoke() {
      int $r8$classId = this.$r8$classId;
      CoreRoomDatabase database = this.database;
      long orderId = this.orderId;
      ShopDataScopeToken token = this.token;
      switch ($r8$classId) {
         case 0: {
            // 标记订单报表已上报；订单不存在时以作废确认记录判断
            OrderInfoDao_Impl orderInfoDao = (OrderInfoDao_Impl) database.orderInfoDao();
            OrderInfoEntity order = orderInfoDao.getByIdForShop(orderId, token.shopId);
            boolean marked;
            // With no order row for this shop, the order counts as marked only if a
            // void-confirmation key exists; for example, shopId 7 and orderId 42 look up
            // "order_void_confirmed:7:42". The second result flag stays false because nothing was
            // written.
            if (order == null) {
               ShopDataScope.INSTANCE.requireUnchanged(token.shopId);
               if (database.coreKeyValueDao().getByKey("order_void_confirmed:" + token.shopId + ':' + orderId) != null) {
                  marked = true;
               } else {
                  marked = false;
               }

               return new OrderReportMarkResult(marked, false);
            }

            // An order already reported returns success without writing, so repeated calls leave
            // the row untouched and report no change.
            if (order.getReported()) {
               return new OrderReportMarkResult(true, false);
            } else {
               // updateReported returns the count of affected rows: 0 means the shop-scoped update
               // matched nothing and gives (false, false), while any positive count gives (true,
               // true).
               if (orderInfoDao.updateReported(orderId, token.shopId) > 0) {
                  marked = true;
               } else {
                  marked = false;
               }

               return new OrderReportMarkResult(marked, marked);
            }
         }
         default: {
            // 读取订单明细及其审批续办记录，两者都存在时才返回
            Pair result = null;
            OrderInfoDetailEntity detail = ((OrderInfoDetailDao_Impl) database.orderInfoDetailDao()).getById(orderId, token.shopId);
            if (detail != null) {
               // The continuation is looked up by the same orderId that served as the detail id,
               // within the same shop.
               OrderApprovalContinuationEntity continuation = ((OrderApprovalContinuationDao_Impl) database.orderApprovalContinuationDao()).getByDetailId(orderId, token.shopId);
               if (continuation != null) {
                  result = new Pair(detail, continuation);
               }
            }

            // Stays null when either the detail or its continuation is absent, so callers never
            // receive a half-filled pair.
            return result;
         }
      }
   }
}
