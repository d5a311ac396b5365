/*
 * Retrofit interface that PATCHes a body to a URL passed on each call.
 */
package com.selvero.xyxpos.core.data.order;

import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.Url;

public interface OrderPatchRemoteRepository$Api {
    @Headers({"X-Core-Skip-Common-Params: true"})
    @PATCH
    Single<ResponseBody> patch(@Url String str, @Body RequestBody requestBody);
}
