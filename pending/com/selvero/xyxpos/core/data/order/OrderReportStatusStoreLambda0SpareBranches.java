/*
 * Dispatches on an integer kind for one order and shop token. Kind 1 writes a per-shop
 * confirmed-mutation cache-refresh request into the key-value table, merging this order id into
 * any ids already stored under the same key. Kind 2 delegates to
 * Trace.deleteLocallyInCurrentTransaction, and any other kind throws IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.order;

import androidx.tracing.Trace;

import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao;
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase;
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken;
import com.selvero.xyxpos.core.data.sync.SyncEventLedger$$ExternalSyntheticLambda8;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.collections.EmptyList;

/**
 * Kinds 1 and 2 of OrderReportStatusStore$$ExternalSyntheticLambda0 as the first commit has them;
 * nothing in this build constructs those kinds (they name SyncEventLedger$$ExternalSyntheticLambda8
 * and Trace.deleteLocallyInCurrentTransaction, which no file tells).
 */
public final class OrderReportStatusStoreLambda0SpareBranches {
   public static Object invoke(final int $r8$classId, final CoreRoomDatabase database, final long orderId, final ShopDataScopeToken token) {
      // Kind 1 returns Unit; kind 2 returns whatever its delegate returns.
      switch ($r8$classId) {
         case 1: {
            // 写入已确认变更的缓存刷新请求
            CoreKeyValueDao keyValueDao = database.coreKeyValueDao();
            String cacheKey = com.selvero.xyxpos.core.data.order.MathKt.confirmedMutationCacheRefreshKey(token.shopId);
            JSONObject payload = new JSONObject();
            long shopId = token.shopId;
            payload.put("shopId", Long.valueOf(shopId));
            payload.put("orders", CollectionsKt__IterablesKt.listOf(Long.valueOf(orderId)));
            // The key is built from the same shopId as cacheKey, so this reads the request the
            // insert below replaces.
            CoreKeyValueEntity cached = database.coreKeyValueDao().getByKey(com.selvero.xyxpos.core.data.order.MathKt.confirmedMutationCacheRefreshKey(shopId));
            String cachedValue;
            if (cached != null) {
               cachedValue = cached.value;
            } else {
               cachedValue = null;
            }

            // With nothing stored, "orders" keeps the one-element list put above.
            if (cachedValue != null) {
               JSONObject cachedPayload = JSONObject.parseObject(cachedValue);
               // A stored value without an orders array starts from an empty list. The id is
               // appended only if absent: stored [4,7] with orderId 7 stays [4,7], and with
               // orderId 9 becomes [4,7,9].
               List<Long> orders = cachedPayload == null || cachedPayload.getJSONArray("orders") == null ? new ArrayList<Long>() : new ArrayList<Long>(cachedPayload.getJSONArray("orders").toJavaList(Long.class));
               if (!orders.contains(Long.valueOf(orderId))) {
                  orders.add(Long.valueOf(orderId));
               }
               payload.put("orders", orders);
            }

            // Settlement-desk ids are merged from the old stored value with an empty new list,
            // using a lambda bound to the token.
            payload.put("settlementDeskOrderIds", com.selvero.xyxpos.core.data.order.ClosedDoubleRange.mergePendingOrderIds(cachedValue, EmptyList.INSTANCE, shopId, new SyncEventLedger$$ExternalSyntheticLambda8(token, 2)));
            // The version changes on every write, even when the order list is the same.
            payload.put("version", (Object) UUID.randomUUID().toString());
            payload.put("publishLocalProjection", Boolean.TRUE);
            // This replaces any earlier request for the shop. "orders" keeps that request's order ids plus this orderId.
            keyValueDao.insertOrReplace(new CoreKeyValueEntity(cacheKey, payload.toJSONString()));
            return Unit.INSTANCE;
         }
         case 2:
            return Trace.deleteLocallyInCurrentTransaction(orderId, database, token);
         default:
            // Any kind but 1 or 2 throws, naming the kind in the message.
            throw new IllegalArgumentException("kind " + $r8$classId);
      }
   }
}
