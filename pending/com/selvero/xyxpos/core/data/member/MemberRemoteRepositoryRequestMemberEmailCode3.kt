/*
 * Wraps two remote calls that are driven by the constructor's two strings. One asks the member API
 * for an email code and returns its boolean result. The other reads a QRIS scan-payment state for
 * a channel and invoice, then maps it to ScanPaymentQueryStatus. Both calls block on
 * blockingGetNetwork and read the whole response body as text before checking it. Only the
 * email-code call ties its result to the shop id taken before the request.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.PaymentTransactionState
import com.selvero.xyxpos.core.data.payment.ScanPaymentQueryStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope

internal class MemberRemoteRepositoryRequestMemberEmailCode3(private val email: String, private val codeType: String) {
    /**
     * 请求会员邮箱验证码接口。
     *
     * codeType 为空时按 "UPDATE" 取码。
     */
    suspend fun requestMemberEmailCode(scope: CoroutineScope): Boolean {
        // The current shop id serves as the token: it is taken before the request and handed to
        // requireUnchanged after the reply, so the result stays tied to the shop that started the
        // call.
        val token = ShopDataScope.requireCurrentShopId()
        val normalizedEmail = email.trim()
        // A blank or whitespace-only type such as "  " becomes "UPDATE", while " bind " is sent as
        // "bind".
        val normalizedType = codeType.trim().ifBlank {
            "UPDATE"
        }
        val responseBody = MemberRemoteRepository.apiService.getEmailCode(
            normalizedType,
            normalizedEmail
        ).blockingGetNetwork()
        val responseText = responseBody.string()
        ShopDataScope.requireUnchanged(token)
        return MemberRemoteRepository.requireMemberBooleanSuccess(
            responseText = responseText,
            tag = "getEmailCode",
            detail = "email=$normalizedEmail codeType=$normalizedType"
        )
    }
    /**
     * 查询扫码支付状态。
     *
     * 这里 email 存放支付渠道编码，codeType 存放单号。
     */
    suspend fun queryScanPaymentStatus(scope: CoroutineScope): ScanPaymentQueryStatus {
        // A null from fromValue and a known channel other than QRIS_A or QRIS_B both end in an
        // IllegalStateException with the same message.
        val paymentType = PaymentChannelCode.fromValue(email)
            ?: throw IllegalStateException("支付方式不支持扫码支付状态查询")
        check(
            paymentType == PaymentChannelCode.QRIS_A ||
                paymentType == PaymentChannelCode.QRIS_B
        ) {
            "支付方式不支持扫码支付状态查询"
        }
        val payCode = paymentType.value
        val responseBody = PaymentRemoteRepository.apiService.getQrisPayStatus(
            payType = payCode,
            invoiceNum = codeType
        ).blockingGetNetwork()
        // The "data" string in the checked body is the transaction-state value that is looked up
        // next.
        val response = responseBody.string().requireSuccess()
        val paymentState = PaymentTransactionState.fromValue(response.body.getString("data"))
            ?: throw IllegalStateException("扫码支付状态返回无效")
        // Any state besides PAY, WAITING and EXPIRED counts as an invalid reply and throws.
        val mappedStatus = when (paymentState) {
            PaymentTransactionState.PAY -> ScanPaymentQueryStatus.PAID
            PaymentTransactionState.WAITING -> ScanPaymentQueryStatus.WAITING
            PaymentTransactionState.EXPIRED -> ScanPaymentQueryStatus.EXPIRED
            else -> {
                throw IllegalStateException("扫码支付状态返回无效")
            }
        }
        // paid is used only in the log line; the caller gets mappedStatus itself.
        val paid = mappedStatus == ScanPaymentQueryStatus.PAID
        val code = response.code
        val ok = response.ok
        val success = response.success
        val msg = response.msg
        // The log is written only after a state has been mapped, so a reply that throws above
        // leaves no entry here.
        CoreLogger.network(
            tag = "mPayment",
            message = "扫码支付状态查询返回 " +
                    "type=$payCode invoiceNum=$codeType code=$code " +
                    "ok=$ok success=$success paid=$paid msg=$msg"
        )
        return mappedStatus
    }
}
