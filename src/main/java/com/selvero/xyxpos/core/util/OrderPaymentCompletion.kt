/*
 * Turns a backend-confirmed, PAID online payment into a local payment commit for one order, after
 * checking that the paymentId is positive and that the shop and order match. The mirror table is
 * checked first, then the session registry: an already-mirrored PAID row only closes the session.
 * A stored request must match the remote result before its local commit fact is looked up; that
 * fact decides whether the session is released, resumed or rejected as occupied. With nothing
 * recoverable, a PendingOrderPayment is built and registered as REMOTE_CONFIRMED. Every path that
 * does not return early hands its authorization to submitRegisteredPaymentCommit.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitFact
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistryLambda0
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistryLambda2
import com.selvero.xyxpos.core.data.payment.beginDurablyAuthorizedCommit
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * 在线支付完成替换远端权威创建支付提交。
 *
 * - REMOTE_CONFIRMED：POS 只接受并镜像后台已创建的 paymentId。
 */
suspend fun OrderUtil.completeOrderPaymentBlock(
    remotePayment: RemotePaymentResult,
    shopToken: ShopDataScopeToken,
    orderId: Long,
    paymentDatabase: CoreRoomDatabase,
    amount: BigDecimal,
    paymentSource: PaymentRequestSource,
    paymentChannelSnapshot: OrderPaymentChannelSnapshot,
    changeAmount: BigDecimal,
    deskId: Long?,
    finalizeSettlement: Boolean
) {
    // A null, zero or negative id is rejected here, before any database read.
    val authoritativePaymentId = remotePayment.id?.takeIf { it > 0L }
        ?: throw IllegalArgumentException("在线支付结果缺少后台 paymentId")
    require(remotePayment.payStatus == PayStatus.PAID) { "在线支付尚未取得 PAID 权威终态" }
    // A remote result with no orderId is accepted for any order; only a present orderId must equal
    // the one being completed.
    require(
        remotePayment.shopId == shopToken.shopId &&
            (remotePayment.orderId == null || remotePayment.orderId == orderId)
    ) { "在线支付店铺或订单身份不匹配" }

    // 查找远端绑定的创建意图。
    val remoteCommitContext = PaymentCreationIntentCoordinator.requireRemoteBoundCommitContext(
        shopId = shopToken.shopId,
        orderId = orderId,
        paymentId = authoritativePaymentId,
        token = shopToken,
        database = paymentDatabase
    )
    // The lookup may return null, which isLocallyCompleted treats as not completed.
    val statusMirror = paymentDatabase.orderPaymentDao().getById(authoritativePaymentId, shopToken.shopId)
    ShopDataScope.requireUnchanged(shopToken)
    // Accept only when the mirror row has this shop, order and paymentId and is PAID (a row under
    // the backend's paymentId came from the backend). Then the session is closed and nothing is
    // written.
    val localPaymentCanBeAccepted = remotePayment.payStatus == PayStatus.PAID &&
        statusMirror.isLocallyCompleted(shopToken.shopId, orderId, authoritativePaymentId)
    if (localPaymentCanBeAccepted) {
        // The session id passed here is null when the registry holds no current session for this
        // order; the function then returns without submitting a commit.
        finishBackendConfirmedPaymentSession(
            database = paymentDatabase,
            orderId = orderId,
            dataScopeToken = shopToken,
            startedPaymentSessionId = OrderUtil.paymentLocalSessionRegistry
                .loadCurrent(paymentDatabase, shopToken, shopToken.shopId, orderId)?.sessionId
        )
        return
    }
    val sessionRegistry = OrderUtil.paymentLocalSessionRegistry
    // A non-null id sends control into recovery, which ends in a return or falls through to the
    // proposal check below.
    val recoverableCommitId = sessionRegistry.loadConsumedPaymentId(
        shopId = shopToken.shopId,
        orderId = orderId,
        database = paymentDatabase,
        scopeToken = shopToken
    )
    if (recoverableCommitId != null) {
        // requireNotNull throws IllegalArgumentException if a consumed id exists but no current
        // session snapshot can be loaded.
        val snapshot = requireNotNull(
            sessionRegistry.loadCurrent(
                shopId = shopToken.shopId,
                orderId = orderId,
                database = paymentDatabase,
                scopeToken = shopToken
            )
        )
        val input = requireNotNull(snapshot.paymentCommitInput)
        // The stored commit input is checked against the remote result, amount and source before
        // the commit fact is consulted, so a mismatched request stops here.
        requireMatchingRequest(input, remotePayment, amount, paymentSource)
        when (
            lookupLocalPaymentCommitFact(
                database = paymentDatabase,
                shopToken = shopToken,
                shopId = shopToken.shopId,
                orderId = orderId,
                paymentId = recoverableCommitId
            )
        ) {
            // No local commit exists for the consumed id, so the session is released and nothing
            // is submitted.
            OrderPaymentLocalCommitFact.MATCHING_PAYMENT_NOT_COMMITTED -> {
                releasePaymentSessionIfOwned(
                    database = paymentDatabase,
                    orderId = orderId,
                    shopToken = shopToken
                )
                return
            }

            // A committed match does nothing here and continues to the session check below.
            OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED -> Unit
            OrderPaymentLocalCommitFact.IDENTITY_CONFLICT -> throw OrderPaymentSessionOccupiedException()
        }
        // check throws IllegalStateException unless the lambda returns true; a non-Boolean result
        // fails the cast instead.
        check(OrderPaymentLocalSessionRegistryLambda0(snapshot, sessionRegistry, paymentDatabase, shopToken, 1).invoke() as Boolean) { "支付恢复期间原会话已变化" }
    }
    // A non-null proposal id means a commit command may already be in flight for this order.
    val localSessionId = sessionRegistry.loadCommitProposalPaymentId(
        shopId = shopToken.shopId,
        orderId = orderId,
        database = paymentDatabase,
        scopeToken = shopToken
    )
    val completedAuthorization = if (localSessionId != null) {
        // A proposal with no committing command is treated as another owner holding the session.
        val pendingAuthorization = sessionRegistry.loadCommittingCommand(
            shopId = shopToken.shopId,
            orderId = orderId,
            database = paymentDatabase,
            scopeToken = shopToken
        ) ?: throw OrderPaymentSessionOccupiedException()
        requireMatchingRequest(pendingAuthorization.paymentCommitInput, remotePayment, amount, paymentSource)
        when (
            lookupLocalPaymentCommitFact(
                database = paymentDatabase,
                shopToken = shopToken,
                shopId = shopToken.shopId,
                orderId = orderId,
                paymentId = localSessionId
            )
        ) {
            OrderPaymentLocalCommitFact.MATCHING_PAYMENT_NOT_COMMITTED -> {
                // 本地没有提交事实：清理会话记录后释放会话。
                // The stored session is swapped for none (OrderPaymentLocalSessionRegistryLambda0 kind 0).
                sessionRegistry.loadCurrent(paymentDatabase, shopToken, shopToken.shopId, orderId)?.let { current ->
                    OrderPaymentLocalSessionRegistryLambda0(current, sessionRegistry, paymentDatabase, shopToken, 0).invoke()
                }
                releasePaymentSessionIfOwned(
                    database = paymentDatabase,
                    orderId = orderId,
                    shopToken = shopToken
                )
                return
            }

            OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED -> {
                // The order is resumed inside a lease tied to the stored fact origin, and the
                // already registered authorization is reused rather than building a new payment.
                authorizePaymentCommitLease(pendingAuthorization.paymentCommitInput.factOrigin) {
                    OrderUtil.resumeOrderAfterApproval(
                        orderId = orderId,
                        authorization = pendingAuthorization,
                        shopToken = shopToken
                    )
                }
                pendingAuthorization
            }

            OrderPaymentLocalCommitFact.IDENTITY_CONFLICT -> throw OrderPaymentSessionOccupiedException()
        }
    } else {
        null
    }
    // Reached only when no commit proposal exists, so a new commit is built from the remote
    // result.
    val authorization = completedAuthorization
        ?: run {
            // The session's payment id in any phase (OrderPaymentLocalSessionRegistryLambda2's last kind).
            val recoveredPaymentId = OrderPaymentLocalSessionRegistryLambda2(
                sessionRegistry, shopToken, shopToken.shopId, orderId, paymentDatabase, 5
            ).invoke() as Long?
            val occupiedRequest = sessionRegistry.loadPaymentRequest(
                shopId = shopToken.shopId,
                orderId = orderId,
                database = paymentDatabase,
                scopeToken = shopToken
            ) ?: throw OrderPaymentSessionOccupiedException()
            // runCatching turns any failure of the conversion into a mismatch; for example, if the
            // lease froze 1250 minor units and amount converts to 1249, the require below throws.
            val expectedMinorMatches = runCatching {
                CoreMoneyFormatter.toMinorUnit(
                    amount = amount,
                    decimalPlaces = occupiedRequest.currencyScale,
                    calculation = occupiedRequest.currencyCalculation
                ) == occupiedRequest.requestedMinorUnit
            }.getOrDefault(false)
            require(expectedMinorMatches) { "支付完成金额与主机租约冻结金额不一致" }
            val paymentId = remotePayment.id?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("在线支付结果缺少后台 paymentId")
            require(remotePayment.payStatus == PayStatus.PAID) { "在线支付尚未取得 PAID 权威终态" }
            require(remoteCommitContext.source == paymentSource) { "支付提交终端来源与远端创建意图不一致" }
            // A null recovered id means no earlier session id to reconcile; otherwise it must
            // equal the backend id.
            require(recoveredPaymentId == null || recoveredPaymentId == paymentId) { "支付恢复的 paymentId 与远端强身份不一致" }
            // Without a remote total the caller's amount is used, so both the requested and the
            // actual amount must convert to the same frozen minor-unit value.
            val actualAmount = remotePayment.totalAmount ?: amount
            val actualMinorMatches = runCatching {
                CoreMoneyFormatter.toMinorUnit(
                    amount = actualAmount,
                    decimalPlaces = occupiedRequest.currencyScale,
                    calculation = occupiedRequest.currencyCalculation
                ) == occupiedRequest.requestedMinorUnit
            }.getOrDefault(false)
            require(actualMinorMatches) { "远端支付金额与主机租约冻结金额不一致" }
            // A fresh random commandId per call makes the derived payment key differ on every
            // attempt.
            val commandId = UUID.randomUUID().toString()
            val channel = OrderSyncBridge.currentLocalSn()
            require(channel.isNotBlank()) { "支付提交缺少来源设备 SN" }
            val loginSession = PosStaffSession.loadCurrentLoginSession()
                ?.takeIf { session -> session.shopId == shopToken.shopId && session.staffId > 0L }
            // With no login session for this shop the operator is the lowercased source name and
            // the SN, e.g. a source named POS with SN ABC gives pos:ABC.
            val operatorJson = if (loginSession == null) {
                "${paymentSource.name.lowercase(Locale.ROOT)}:$channel"
            } else {
                // The name falls back to the stored staff-name snapshot and then to an empty
                // string, so a blank name never blocks the payment.
                val loginStaffName = loginSession.staffName.trim().takeIf(String::isNotBlank)
                    ?: PosStaffSession.loadCurrentStaffNameSnapshot().takeIf(String::isNotBlank)
                    ?: ""
                val staffId = loginSession.staffId
                    .takeIf { it > 0L }
                    ?: throw IllegalArgumentException("支付操作人员工编号无效")
                val normalizedStaffName = loginStaffName.trim()
                val normalizedSourceSn = channel.trim()
                require(normalizedSourceSn.isNotBlank()) { "支付操作人来源 SN 为空" }
                JSONObject()
                    .put("staffId", staffId)
                    .put("staffName", normalizedStaffName)
                    .put("sourceSn", normalizedSourceSn)
                    .toString()
            }
            // A missing or blank converted pay time falls back to the current UTC time.
            val paymentTime = CoreTimeManager.utcDateTimeToStorage(remotePayment.payTime)
                ?.takeIf(String::isNotBlank)
                ?: CoreTimeManager.currentUtcDateTime()
            // A blank payment number is stored as null rather than as an empty string.
            val payNo = remotePayment.payNo?.trim()?.takeIf { it.isNotBlank() }
            // 由店铺、来源 SN 与 commandId 派生稳定的支付键（SHA-256 前 8 字节，取非负值）。
            val shopId = shopToken.shopId
            require(shopId > 0L && channel.isNotBlank() && commandId.isNotBlank()) { "交易流水 ID 派生缺少稳定业务身份" }
            // Fields are joined with the unit separator and a fixed suffix, e.g. shop 7 and SN ABC
            // hash 7␟ABC␟<commandId>␟txn, so neighbouring fields cannot run together.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$shopId\u001f$channel\u001f$commandId\u001ftxn".toByteArray(Charsets.UTF_8))
            // The first 8 digest bytes are read big-endian, the sign bit is cleared, and a zero
            // result becomes 1, so the key is always positive.
            val paymentKey = (ByteBuffer.wrap(digest, 0, 8).long and Long.MAX_VALUE).takeIf { it > 0L } ?: 1L
            // The remote transaction id wins; the local one is built under state.lock so the
            // timestamp and sequence are read together.
            val transactionId = remotePayment.transactionId?.takeIf(String::isNotBlank)
                ?: GenerateUtils.transactionIdState.let { state ->
                    synchronized(state.lock) {
                        val nextTimestamp = GenerateUtils.nextTimestamp(state, 9999)
                        // Layout is TXN, a 13-digit timestamp, the last six digits of paymentId
                        // (1234567 gives 234567), then a 4-digit sequence, all zero-padded.
                        String.format(
                            Locale.US,
                            "TXN%013d%06d%04d",
                            nextTimestamp,
                            paymentId % 1_000_000L,
                            state.sequence
                        )
                    }
                }
            // Negative change is clamped to zero, and a null remote status falls back to PAID,
            // matching the earlier PAID check.
            val payment = PendingOrderPayment(
                createBy = remotePayment.createBy,
                deskId = deskId,
                orderId = orderId,
                paymentId = paymentId,
                paymentNo = payNo,
                transactionRecordId = paymentKey,
                transactionId = transactionId,
                paymentMethodId = paymentChannelSnapshot.paymentMethodId,
                channelId = paymentChannelSnapshot.channelId,
                label = paymentChannelSnapshot.label,
                channelTypeCode = paymentChannelSnapshot.channelTypeCode,
                channelType = paymentChannelSnapshot.channelType,
                transactionChannelCode = paymentChannelSnapshot.transactionChannelCode,
                scanPayment = paymentChannelSnapshot.scanPayment,
                vipMemId = remotePayment.vipMemId,
                amount = actualAmount,
                changeAmount = changeAmount.coerceAtLeast(BigDecimal.ZERO),
                payStatus = remotePayment.payStatus ?: PayStatus.PAID,
                qrCode = remotePayment.qrCode,
                source = paymentSource,
                confirmedBy = operatorJson,
                isAccountingPayment = paymentChannelSnapshot.isAccountingPayment,
                createdAt = paymentTime
            )
            // 以远端确认事实登记本地支付提交。
            sessionRegistry.beginDurablyAuthorizedCommit(
                database = paymentDatabase,
                shopToken = shopToken,
                shopId = shopToken.shopId,
                orderId = orderId,
                commandId = commandId,
                payment = payment,
                factOrigin = OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED,
                requestIntent = OrderPaymentCreationRiskBinding(
                    clientRequestId = remoteCommitContext.clientRequestId,
                    requestFingerprint = remoteCommitContext.requestFingerprint
                ),
                finalizeSettlement = finalizeSettlement
            ) {
                // recoverReleased is passed as the trailing block; when it runs is decided by
                // beginDurablyAuthorizedCommit, whose result becomes the authorization.
                recoverReleased(
                    orderId = orderId,
                    shopToken = shopToken,
                    database = paymentDatabase
                )
            }
        }
    // Both the resumed and the newly registered authorization are submitted here; the early-return
    // paths never reach it.
    submitRegisteredPaymentCommit(
        database = paymentDatabase,
        authorization = authorization,
        shopToken = shopToken
    )
}

/**
 * A null receiver or any mismatch in shop, order, id or status yields false, so only an exact PAID
 * mirror row lets the caller skip the commit.
 */
private fun OrderPaymentEntity?.isLocallyCompleted(
    shopId: Long,
    orderId: Long,
    paymentId: Long
): Boolean {
    val payment = this ?: return false
    // The shop is compared against deptId, and the stored status value is converted with
    // PayStatus.fromValue before it is compared.
    return payment.deptId == shopId &&
        payment.orderId == orderId &&
        payment.id == paymentId &&
        PayStatus.fromValue(payment.payStatus) == PayStatus.PAID
}
