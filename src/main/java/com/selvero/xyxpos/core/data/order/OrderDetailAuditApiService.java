/*
 * Retrofit interface for four order calls: a PUT that submits a detail audit body, and GETs for a
 * desk record, in-progress orders and one order's detail. Each returns an RxJava Single of the raw
 * ResponseBody, which callers parse themselves.
 */
package com.selvero.xyxpos.core.data.order;

import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface OrderDetailAuditApiService {
    @PUT("/business/rest/app/order/detailAudit")
    Single<ResponseBody> auditDetail(@Body RequestBody requestBody);

    /**
     * The orderId argument is substituted into the URL path rather than sent as a query parameter.
     */
    @GET("/business/rest/app/desk/getDeskRecord/{orderId}")
    Single<ResponseBody> fetchDeskRecord(@Path("orderId") long orderId);

    @GET("/business/rest/app/order/inProgressOrder")
    Single<ResponseBody> fetchInProgressOrders();

    @GET("/business/rest/app/order/orderInfo/{orderId}")
    Single<ResponseBody> fetchOrderDetail(@Path("orderId") long orderId);
}
