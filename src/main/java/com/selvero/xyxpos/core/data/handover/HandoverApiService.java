/*
 * Declares two Retrofit POST calls for handover; each takes a prebuilt request body and returns a
 * Call of the raw response for the caller to execute.
 */
package com.selvero.xyxpos.core.data.handover;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 交班接口（Retrofit）。
 *
 * - shift/open：开班。
 * - handover/report：提交交班报表。
 */
public interface HandoverApiService {

    @POST("/business/rest/app/handover/shift/open")
    Call<ResponseBody> openShift(
            @Body RequestBody body
    );

    @POST("/business/rest/app/handover/report")
    Call<ResponseBody> submitHandOverReport(
            @Body RequestBody body
    );
}
