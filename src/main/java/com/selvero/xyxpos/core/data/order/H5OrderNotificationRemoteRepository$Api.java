package com.selvero.xyxpos.core.data.order;

import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The endpoint of {@code H5OrderNotificationRemoteRepository.Api} as a top-level interface (like
 * {@code OrderCloseRemoteRepository$Api}), so the settlement notification queue can reach it while
 * the repository's lazy holder waits in pending/.
 */
public interface H5OrderNotificationRemoteRepository$Api {
    /**
     * Adds the X-Core-Skip-Common-Params header and hands back the response body without
     * parsing it.
     */
    @POST("/business/rest/app/order/pushH5")
    @Headers({"X-Core-Skip-Common-Params: true"})
    Single<ResponseBody> pushH5(@Body RequestBody jsonData);
}
