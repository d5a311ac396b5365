/*
 * Retrofit interface that sends a body by HTTP PUT to the cancelOrder path and emits the raw
 * response once.
 */
package com.selvero.xyxpos.core.data.order;

import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.PUT;

public interface OrderCloseRemoteRepository$Api {
    @PUT("/business/rest/app/order/cancelOrder")
    Single<ResponseBody> close(@Body RequestBody requestBody);
}
