/*
 * Declares the member-service HTTP endpoints as a Retrofit interface. Each method returns an
 * RxJava Single that emits the raw ResponseBody, so callers parse the payload themselves. The
 * request is only sent once the Single is subscribed. Query parameters go into the URL, path
 * parameters fill the braces in the route, and create, update and check calls send a request body
 * that the caller has already built.
 */
package com.selvero.xyxpos.core.data.member;

import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MemberApiService {

    @GET("/member/rest/mem/user/pageInfo")
    Single<ResponseBody> getMemberList(
            @Query("shopId") long shopId,
            @Query("current") int current,
            @Query("size") int size,
            @Query("keyword") String keyword
    );

    /**
     * Any of phone, email or memberNo may be null, and a null one is dropped from the URL, so one
     * identifier alone is enough to send.
     */
    @GET("/member/rest/mem/user/getMemberInfo")
    Single<ResponseBody> getMemberPrecise(
            @Query("shopId") long shopId,
            @Query("phone") String phone,
            @Query("email") String email,
            @Query("memberNo") String memberNo
    );

    @GET("/member/rest/mem/user/page")
    Single<ResponseBody> getPromotionList();

    @GET("/member/rest/mem/user/getMemInfoById/{id}")
    Single<ResponseBody> getMemberById(
            @Path("id") long memberId
    );

    /**
     * vipId is a boxed Long so that it can be null and then omitted; the same holds for the String
     * filters.
     */
    @GET("/member/rest/mem/user/getMemBalance")
    Single<ResponseBody> getMemberBalanceList(
            @Query("current") int current,
            @Query("size") int size,
            @Query("vipId") Long vipId,
            @Query("type") String type,
            @Query("beginDate") String beginDate,
            @Query("endDate") String endDate,
            @Query("action") String action
    );

    /**
     * Unlike most calls here, this one sends the fixed header X-Core-Skip-Common-Params: true.
     */
    @GET("/member/memBalance/details")
    @Headers("X-Core-Skip-Common-Params: true")
    Single<ResponseBody> getMemberBalanceDetails(
            @Query("id") long id
    );

    @POST("/member/rest/mem/user")
    Single<ResponseBody> createMember(
            @Body RequestBody jsonData
    );

    @PUT("/member/rest/mem/user/updateInfoById")
    @Headers("X-Core-Skip-Common-Params: true")
    Single<ResponseBody> updateMemberInfo(
            @Body RequestBody jsonData
    );

    @POST("/member/rest/mem/user/setEmail")
    Single<ResponseBody> setMemberEmail(
            @Body RequestBody jsonData
    );

    /**
     * Although this is a POST, the email travels as a query parameter and no body is sent.
     */
    @POST("/middleware/sys/open/sendCode/{codeType}")
    Single<ResponseBody> getEmailCode(
            @Path("codeType") String codeType,
            @Query("email") String email
    );

    /**
     * Takes the same codeType and email as getEmailCode, plus the code to verify.
     */
    @POST("/middleware/sys/open/checkCode/{codeType}")
    Single<ResponseBody> checkEmailCode(
            @Path("codeType") String codeType,
            @Query("email") String email,
            @Query("code") String code
    );

    @POST("/member/rest/mem/user/checkMemberInfo")
    Single<ResponseBody> checkMemberPassword(
            @Body RequestBody jsonData
    );

    @GET("/member/rest/mem/user/getMemIdByCode/{dynamicCode}")
    Single<ResponseBody> getMemberByDynamicCode(
            @Path("dynamicCode") String dynamicCode
    );

}
