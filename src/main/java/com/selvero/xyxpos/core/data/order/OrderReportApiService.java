/*
 * Retrofit interface that POSTs an order report body to the sync path and returns one raw response
 * through an RxJava Single.
 */
package com.selvero.xyxpos.core.data.order;

import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface OrderReportApiService {
    @POST("/business/rest/app/order/sync")
    Single<ResponseBody> submitOrderReport(@Body RequestBody requestBody);
}
