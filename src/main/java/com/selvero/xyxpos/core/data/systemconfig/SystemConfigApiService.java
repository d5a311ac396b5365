/*
 * Retrofit endpoint fetching the raw system-config response body as an RxJava Single.
 */
package com.selvero.xyxpos.core.data.systemconfig;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.GET;

public interface SystemConfigApiService {

    @GET("/admin/sysConfig/getInfo")
    Single<ResponseBody> getInfo();
}
