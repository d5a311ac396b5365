/*
 * Declares parameterless Retrofit GET endpoints for basic store data: employees, desks, goods
 * types, supplies, goods, packages, shop info, cash denominations, members, payment settings,
 * notes, ads and shop settings. Every call returns the raw ResponseBody inside an RxJava Single,
 * so the caller does the parsing. With Retrofit's RxJava adapter, the request is only sent when
 * the Single is subscribed. Each path starts with a slash, so Retrofit resolves it from the host
 * root rather than below any path in the base URL.
 */
package com.selvero.xyxpos.core.data.realdata;

import com.selvero.xyxpos.core.network.CoreBasicDataRequest;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.GET;

public interface RealDataApiService {
    @CoreBasicDataRequest
    @GET("/admin/rest/sys/user/getUserList")
    Single<ResponseBody> fetchEmployeeData();

    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getDeskVO")
    Single<ResponseBody> fetchDeskData();

    /**
     * These four goods calls follow the order of GoodsDataEndpointKey.all.
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getTypeInfoVO")
    Single<ResponseBody> fetchGoodsTypeInfo();

    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getSuppliesInfoVO")
    Single<ResponseBody> fetchGoodsSuppliesInfo();

    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getGoodsInfoVO")
    Single<ResponseBody> fetchGoodsInfo();

    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getPackageInfoVO")
    Single<ResponseBody> fetchGoodsPackageInfo();

    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopInfo")
    Single<ResponseBody> fetchShopInfo();

    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopCashDenominations")
    Single<ResponseBody> fetchShopCashDenominations();

    /**
     * The path points at a paged member list, but no page or size query parameters are sent.
     */
    @CoreBasicDataRequest
    @GET("/member/rest/mem/user/page")
    Single<ResponseBody> fetchMemberPromotions();

    @CoreBasicDataRequest
    @GET("/pay/rest/app/pay/listByShopId")
    Single<ResponseBody> fetchPaymentSetting();

    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopNotes")
    Single<ResponseBody> fetchShopNotes();

    /**
     * Unlike the other organize calls, this path has no /app segment.
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/shopInfo/ad/getAdInfoVO")
    Single<ResponseBody> fetchAdSetting();

    /**
     * Differs from fetchShopInfo only in its last segment, getShopInfoVO instead of getShopInfo.
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopInfoVO")
    Single<ResponseBody> fetchShopSetting();
}
