package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.sync.SyncInboxEntity
import kotlin.coroutines.CoroutineContext

object KdsStateStore : CoroutineContext.Key<CoroutineContext.Element> {

    // Each fields() overload maps an entity's columns to their values, in column order.
    @JvmStatic
    fun OrderInfoEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to id,
            "order_sn" to orderSn,
            "is_deleted" to isDeleted,
            "deleted_at" to deletedAt,
            "take_no" to takeNo,
            "order_type" to orderType,
            "order_method" to orderMethod,
            "dining_type" to diningType,
            "order_status" to orderStatus,
            "order_source" to orderSource,
            "vip_mem_id" to vipMemId,
            "phone" to phone,
            "total_amount" to totalAmount,
            "coupon_amount" to couponAmount,
            "discount_amount" to discountAmount,
            "pay_amount" to payAmount,
            "erase_amount" to eraseAmount,
            "change_amount" to changeAmount,
            "actual_amount" to actualAmount,
            "discount_type" to discountType,
            "discount_value" to discountValue,
            "discount_diff_amount" to discountDiffAmount,
            "service_rate" to serviceRate,
            "service_fee" to serviceFee,
            "meal_end_time" to mealEndTime,
            "remark" to remark,
            "pay_type" to payType,
            "desk_record_id" to deskRecordId,
            "desk_id" to deskId,
            "desk_area_id" to deskAreaId,
            "tax_no" to taxNo,
            "service_staff_id" to serviceStaffId,
            "service_staff_name" to serviceStaffName,
            "additional_fee_item" to additionalFeeItem,
            "reason" to reason,
            "settle_amount" to settleAmount,
            "settle_time" to settleTime,
            "dept_id" to deptId,
            "revision" to revision,
            "create_by" to createBy,
            "create_time" to createTime,
            "update_by" to updateBy,
            "update_time" to updateTime,
            "order_mode" to orderMode,
            "additional_fee" to additionalFee,
            "tax_amount" to taxAmount,
            "goods_income" to goodsIncome,
            "calculate" to calculate,
            "currency_point" to currencyPoint,
            "currency_calculation" to currencyCalculation,
            "reception_pay" to receptionPay,
            "billing_date" to billingDate,
            "handover_id" to handoverId,
            "reported" to reported,
            "device_sn" to deviceSn,
            "auto_settle" to autoSettle,
            "settle_user_id" to settleUserId,
            "settle_source" to settleSource,
            "locked" to locked,
        )

    /**
     * Several keys here, such as total_amount, pay_type, vip_mem_id, handover_id and remark, also
     * appear in the order map. Merging the two maps into one would let the later map's values
     * overwrite the earlier ones. Null fields stay in the map as entries with null values rather
     * than being left out.
     */
    @JvmStatic
    fun OrderPaymentEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to id,
            "order_id" to orderId,
            "pay_no" to payNo,
            "pay_status" to payStatus,
            "total_amount" to totalAmount,
            "pay_type" to payType,
            "channel_type" to channelType,
            "qr_code" to qrCode,
            "pay_time" to payTime,
            "expire_time" to expireTime,
            "remark" to remark,
            "dept_id" to deptId,
            "create_by" to createBy,
            "create_time" to createTime,
            "update_by" to updateBy,
            "update_time" to updateTime,
            "pay_type_name" to payTypeName,
            "pay_source" to paySource,
            "vip_mem_id" to vipMemId,
            "source" to source,
            "fee_rate" to feeRate,
            "fee_amount" to feeAmount,
            "routing_type" to routingType,
            "target_id" to targetId,
            "handover_id" to handoverId,
            "collection_staff_id" to collectionStaffId,
            "collection_staff_name" to collectionStaffName,
            "collection_source_sn" to collectionSourceSn,
            "refund_staff_id" to refundStaffId,
            "refund_staff_name" to refundStaffName,
            "refund_source_sn" to refundSourceSn,
            "confirmed_change_amount" to confirmedChangeAmount,
            "confirmed_change_time" to confirmedChangeTime,
            "refunded_amount" to refundedAmount,
        )

    /**
     * This map has no id key; it starts at dept_id. Code that looks up rows by "id" will not find
     * one for this entity. The lease, attempt and timestamp columns are passed through exactly as
     * stored.
     */
    @JvmStatic
    fun OrderProcessUploadTaskEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "dept_id" to deptId,
            "process_id" to processId,
            "order_id" to orderId,
            "record_id" to recordId,
            "owner_sn" to ownerSn,
            "transport" to transport,
            "state" to state,
            "boundary_id" to boundaryId,
            "boundary_type" to boundaryType,
            "request_payload" to requestPayload,
            "request_digest" to requestDigest,
            "attempt_count" to attemptCount,
            "next_attempt_at_millis" to nextAttemptAtMillis,
            "lease_token" to leaseToken,
            "lease_until_millis" to leaseUntilMillis,
            "last_error" to lastError,
            "created_at_millis" to createdAtMillis,
            "updated_at_millis" to updatedAtMillis,
            "acknowledged_at_millis" to acknowledgedAtMillis,
        )

    /**
     * The keys mix two spellings: is_deleted and deleted_at use snake_case, and the rest use
     * camelCase. Consumers must match these exact strings. A lookup such as "desk_id" returns null
     * here, because the key is "deskId".
     */
    @JvmStatic
    fun DeskRecordEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "is_deleted" to isDeleted,
            "deleted_at" to deletedAt,
            "id" to id,
            "deskId" to deskId,
            "dinerNumber" to dinerNumber,
            "orderId" to orderId,
            "memberId" to memberId,
            "memberText" to memberText,
            "serviceStaffText" to serviceStaffText,
            "openDeskRemarkText" to openDeskRemarkText,
            "closeTime" to closeTime,
            "status" to status,
            "deptId" to deptId,
            "orderFlowStatus" to orderFlowStatus,
            "deskFlowStatus" to deskFlowStatus,
            "orderType" to orderType,
            "createBy" to createBy,
            "createTime" to createTime,
            "updateBy" to updateBy,
            "updateTime" to updateTime,
        )

    /**
     * The keys are in snake_case, like the order and payment maps. The processed_at and last_error
     * values may be null.
     */
    @JvmStatic
    fun SyncInboxEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "event_id" to eventId,
            "shop_id" to shopId,
            "source_sn" to sourceSn,
            "event_type" to eventType,
            "state" to state,
            "received_at" to receivedAt,
            "processed_at" to processedAt,
            "last_error" to lastError,
        )

}
