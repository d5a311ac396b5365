/*
 * Retrofit PUT endpoints that set a desk's use status by desk id. Each result arrives once as an
 * unparsed body.
 */
package com.selvero.xyxpos.core.data.desk;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface DeskStatusApiService {

    @PUT("/business/rest/app/desk/updateDeskStatus/{id}/{useStatus}")
    Single<ResponseBody> changeDeskStatus(
            @Path("id") long deskId,
            @Path("useStatus") String useStatus);

    /**
     * Same path as changeDeskStatus, but it also sends a desk record as the JSON request body.
     */
    @PUT("/business/rest/app/desk/updateDeskStatus/{id}/{useStatus}")
    Single<ResponseBody> changeDeskStatusWithRecord(
            @Path("id") long deskId,
            @Path("useStatus") String useStatus,
            @Body JSONObject deskRecord);
}
