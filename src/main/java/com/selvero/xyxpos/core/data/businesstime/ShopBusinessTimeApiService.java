/*
 * Retrofit endpoints for shop business-time records: the latest record, its detail for one
 * business date, and a paged history per department, each emitted once as an unparsed response
 * body.
 */
package com.selvero.xyxpos.core.data.businesstime;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ShopBusinessTimeApiService {
    @GET("/organize/rest/app/shopBusinessTimeRecord/lastInfo")
    Single<ResponseBody> getLastInfo();

    @GET("/organize/rest/app/shopBusinessTimeRecord/lastDetail/{businessDate}")
    Single<ResponseBody> getLastDetail(@Path("businessDate") String businessDate);

    /**
     * Paging goes in the query string as current and size; unlike the other two paths, this one
     * has no /rest/app segment.
     */
    @GET("/organize/shopBusinessTimeRecord/page")
    Single<ResponseBody> getHistory(
            @Query("deptId") long deptId,
            @Query("current") int current,
            @Query("size") int size
    );
}
