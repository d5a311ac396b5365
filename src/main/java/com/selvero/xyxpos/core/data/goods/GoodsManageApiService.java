/*
 * Declares Retrofit PUT endpoints for goods management. One sends an inventory confirmation as the
 * request body. Four toggle a status by putting an id and a boolean into the path. Every call
 * returns a Single of the raw response body, so parsing is left to callers.
 */
package com.selvero.xyxpos.core.data.goods;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * 商品管理相关接口（Retrofit 动态代理）。
 *
 * 库存确认固定走 {@code /business/rest/app/goods/setInventory}。
 */
public interface GoodsManageApiService {

    /**
     * 把库存确认提交给后台。
     */
    @PUT("/business/rest/app/goods/setInventory")
    Single<ResponseBody> setInventory(
            @Body GoodsInventoryUpdateRequest body
    );

    /**
     * The boolean is written into the path as text, so id 12 with false becomes
     * /updateGoodsStatus/12/false.
     */
    @PUT("/business/rest/app/goods/updateGoodsStatus/{id}/{status}")
    Single<ResponseBody> updateGoodsStatus(
            @Path("id") long id,
            @Path("status") boolean status
    );

    /**
     * Uses the same id and status path shape as the goods toggle.
     */
    @PUT("/business/rest/app/goods/updateGoodsIngredientStatus/{id}/{status}")
    Single<ResponseBody> updateGoodsIngredientStatus(
            @Path("id") long id,
            @Path("status") boolean status
    );

    @PUT("/business/rest/app/goods/updateGoodsPackageStatus/{id}/{status}")
    Single<ResponseBody> updateGoodsPackageStatus(
            @Path("id") long id,
            @Path("status") boolean status
    );

    @PUT("/business/rest/app/goods/updateGoodsPracticeStatus/{id}/{status}")
    Single<ResponseBody> updateGoodsPracticeStatus(
            @Path("id") long id,
            @Path("status") boolean status
    );
}
