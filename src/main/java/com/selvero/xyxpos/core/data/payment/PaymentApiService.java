package com.selvero.xyxpos.core.data.payment;

import com.selvero.xyxpos.core.network.CoreRequestTransmission;

import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Tag;

/**
 * 支付相关接口定义。
 */
public interface PaymentApiService {

    /**
     * 创建本地扫码支付 attempt 的远程绑定。
     */
    @POST("/business/rest/app/payment/createPayRecord")
    Single<ResponseBody> createPayRecord(
        @Body RequestBody body,
        @Tag CoreRequestTransmission transmission
    );

    /**
     * 查询 QRIS 支付状态。
     *
     * @param type         支付类型。
     * @param invoiceNum   账单号。
     * @return 查询结果。
     */
    @GET("/pay/rest/app/pay/checkPayStatus/{type}/{invoiceNum}")
    Single<ResponseBody> getQrisPayStatus(
        @Path("type") String type,
        @Path("invoiceNum") String invoiceNum
    );

    /**
     * 取消支付。
     *
     * @param id 支付记录ID。
     * @return 取消结果。
     */
    @PUT("/business/rest/app/payment/cancelPay/{id}")
    Single<ResponseBody> cancelPay(@Path("id") long id);

    /**
     * 订单前台支付。
     *
     * @param orderId 订单ID。
     * @return 处理结果。
     */
    @PUT("/business/rest/app/payment/receptionPay/{orderId}")
    Single<ResponseBody> receptionPay(@Path("orderId") long orderId);

    /**
     * 更新订单流程配置。
     *
     * @param body 请求体。
     * @return 更新结果。
     */
    @PUT("/business/orderFlowConfig")
    Single<ResponseBody> updateOrderFlowConfig(@Body RequestBody body);
}
