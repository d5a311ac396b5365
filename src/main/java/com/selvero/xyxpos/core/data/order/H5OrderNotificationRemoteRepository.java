/*
 * Declares one Retrofit endpoint that POSTs a prebuilt request body to push an H5 order
 * notification. An instance is kept in api$delegate, created lazily once, under a lock (the
 * library's synchronized lazy), by FlowTraceUiLambda.
 */
package com.selvero.xyxpos.core.data.order;

import com.selvero.xyxpos.core.base.FlowTraceUiLambda;

import io.reactivex.Single;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public abstract class H5OrderNotificationRemoteRepository {
    public static final Lazy api$delegate = LazyKt.lazy(new FlowTraceUiLambda(25));

    public interface Api {
        /**
         * Adds the X-Core-Skip-Common-Params header and hands back the response body without
         * parsing it.
         */
        @POST("/business/rest/app/order/pushH5")
        @Headers({"X-Core-Skip-Common-Params: true"})
        Single<ResponseBody> pushH5(@Body RequestBody jsonData);
    }
}
