/*
 * Retrofit endpoints returning raw response bodies: a paged list of queue configs and the queue
 * settings, both tagged CoreBasicDataRequest.
 */
package com.selvero.xyxpos.core.diningqueue;

import com.selvero.xyxpos.core.network.CoreBasicDataRequest;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DiningQueueConfigApi {

    /**
     * The current and size arguments go straight into the query string unchanged.
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/queueConfig/page")
    Single<ResponseBody> groups(
            @Query("current") int current,
            @Query("size") int size);

    @CoreBasicDataRequest
    @GET("/business/rest/app/queueSetting")
    Single<ResponseBody> settings();
}
