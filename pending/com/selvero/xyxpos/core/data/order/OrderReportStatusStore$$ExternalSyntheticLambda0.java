package com.selvero.xyxpos.core.data.order;

import androidx.tracing.Trace;

import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao;
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl;
import com.selvero.xyxpos.core.data.shop.ShopDataScope;
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken;
import com.selvero.xyxpos.core.data.sync.SyncEventLedger$$ExternalSyntheticLambda8;

import java.util.UUID;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.math.AppMathKt;
import kotlin.ranges.AppClosedDoubleRange;

/**
 * A single Function0 whose invoke() runs one of four database actions, selected by $r8$classId.
 * Every query is scoped to token.shopId.
 */
public final class OrderReportStatusStore$$ExternalSyntheticLambda0 implements Function0 {
   public final int $r8$classId;
   public final CoreRoomDatabase database;
   public final ShopDataScopeToken token;
   public final long orderId;

   /**
    * This constructor always selects case 1, the cache refresh request.
    */
   public OrderReportStatusStore$$ExternalSyntheticLambda0(final long orderId, final CoreRoomDatabase database, final ShopDataScopeToken token) {
      this.$r8$classId = 1;
      this.database = database;
      this.token = token;
      this.orderId = orderId;
   }

   /**
    * Any $r8$classId other than 0, 1 or 2 falls through to the detail-and-continuation lookup.
    */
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
            if (order == null) {
               // The scope check runs before the void-confirmation read, so that read uses the
               // token's shop.
               ShopDataScope.requireUnchanged(token.shopId);
               // A missing order counts as marked only if a void confirmation exists under this
               // key, for example "order_void_confirmed:7:42" for shop 7, order 42.
               if (database.coreKeyValueDao().getByKey("order_void_confirmed:" + token.shopId + ':' + orderId) != null) {
                  marked = true;
               } else {
                  marked = false;
               }

               // The second flag stays false here because no row was written.
               return new OrderReportMarkResult(marked, false);
            }

            // An order that is already reported succeeds without a write.
            if (order.reported) {
               return new OrderReportMarkResult(true, false);
            } else {
               // Zero affected rows yields (false, false). The second flag is true only when this
               // call updated the row.
               if (orderInfoDao.updateReported(orderId, token.shopId) > 0) {
                  marked = true;
               } else {
                  marked = false;
               }

               return new OrderReportMarkResult(marked, marked);
            }
         }
         case 1: {
            // 写入已确认变更的缓存刷新请求
            CoreKeyValueDao keyValueDao = database.coreKeyValueDao();
            String cacheKey = com.selvero.xyxpos.core.data.order.MathKt.confirmedMutationCacheRefreshKey(token.shopId);
            JSONObject payload = new JSONObject();
            long shopId = token.shopId;
            payload.put("shopId", Long.valueOf(shopId));
            payload.put("orders", CollectionsKt__IterablesKt.listOf(Long.valueOf(orderId)));
            // The existing request under the same key is read so its pending settlement-desk order
            // ids are merged rather than dropped by the replace below.
            CoreKeyValueEntity cached = database.coreKeyValueDao().getByKey(com.selvero.xyxpos.core.data.order.MathKt.confirmedMutationCacheRefreshKey(shopId));
            String cachedValue;
            if (cached != null) {
               cachedValue = cached.value;
            } else {
               cachedValue = null;
            }

            payload.put("settlementDeskOrderIds", com.selvero.xyxpos.core.data.order.ClosedDoubleRange.mergePendingOrderIds(cachedValue, EmptyList.INSTANCE, shopId, new SyncEventLedger$$ExternalSyntheticLambda8(token, 2)));
            // A new random version on every write makes each request distinct, even for the same
            // order.
            payload.put("version", (Object) UUID.randomUUID().toString());
            payload.put("publishLocalProjection", Boolean.TRUE);
            // This replaces any earlier request for the shop. "orders" holds only this orderId.
            keyValueDao.insertOrReplace(new CoreKeyValueEntity(cacheKey, payload.toJSONString()));
            return Unit.INSTANCE;
         }
         case 2:
            return Trace.deleteLocallyInCurrentTransaction(orderId, database, token);
         default: {
            // 读取订单明细及其审批续办记录，两者都存在时才返回
            Pair result = null;
            OrderInfoDetailEntity detail = ((OrderInfoDetailDao_Impl) database.orderInfoDetailDao()).getById(orderId, token.shopId);
            if (detail != null) {
               OrderApprovalContinuationEntity continuation = ((OrderApprovalContinuationDao_Impl) database.orderApprovalContinuationDao()).getByDetailId(orderId, token.shopId);
               if (continuation != null) {
                  result = new Pair(detail, continuation);
               }
            }

            return result;
         }
      }
   }
}
