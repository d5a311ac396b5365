/*
 * Converts order mutation commands between a JSON envelope and the OrderMutationEnvelope and
 * OrderMutationRequest objects, and checks each command against a set of rules before it is
 * accepted or written. decode parses the text with fastjson in field order, rebuilds the request
 * field by field and runs requireValid. For types that carry new items, it then compares the
 * stored requestFingerprint with a freshly computed SHA-256 digest. encode and encodeRequest write
 * the keys back in a fixed order, and fingerprintUnchecked hashes that encoding, so the put order
 * in encodeRequest is part of stored digests. The require helpers signal failure with
 * IllegalArgumentException through Kotlin's require and are shared by decoding, encoding and
 * fingerprinting.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.parser.Feature
import com.selvero.xyxpos.core.data.order.DishCancellationInput
import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.data.order.OrderCancellationInput
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding
import com.selvero.xyxpos.core.data.order.OrderRefundInput
import com.selvero.xyxpos.core.data.order.OrderRemarkInput
import com.selvero.xyxpos.core.data.order.OrderRemarkTargetType
import com.selvero.xyxpos.core.data.order.OrderSettlementCompletionInput
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.data.order.OrderSettlementMutationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.order.SplitOrderMutationInput
import com.selvero.xyxpos.core.data.order.Toaster
import com.selvero.xyxpos.core.data.order.truncateOrderDisplayText
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.log.CoreLogRedactor
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.RxJavaPlugins
import com.selvero.xyxpos.sync.core.LanSha256Integrity

import java.math.BigDecimal
import java.security.MessageDigest
import java.util.TreeMap

/**
 * Holds no mutable state; the two regex fields below are read by decode and requireValid, and
 * every other method works only on its arguments or receiver.
 */
internal object OrderMutationCodec {

    /**
     * Accepts only the lowercase, hyphenated 8-4-4-4-12 hex layout, and matches() must cover the
     * whole string, so an uppercase, braced or padded identifier is rejected.
     */
    val COMMAND_ID_PATTERN =
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}".toRegex()
    /**
     * Exactly 64 lowercase hex characters, which is the form the sha256 function at the end of
     * this object produces.
     */
    val SHA256_PATTERN = "[0-9a-f]{64}".toRegex()

    /**
     * Parses a stored or received envelope and returns it only after requireValid passes; a
     * malformed field, an unknown enum name or a broken rule throws instead of yielding a partial
     * envelope.
     */
    fun decode(raw: String): OrderMutationEnvelope {
        // The size limit is applied to the raw text before parsing, so oversized input is rejected
        // without building a JSON tree.
        requireEncodedPayloadSize(raw, "订单命令信封")
        // Feature.OrderedField keeps keys in input order, which matters later when
        // jsonRequest.toJSONString freezes the legacy request body that version 1 digests are
        // taken over.
        val root = JSON.parseObject(raw, Feature.OrderedField)
        if (root.getString("taskType") != "order_mutation_v1") {
            // Any other task type, including a missing key, stops decoding before the request
            // object is touched.
            throw IllegalArgumentException("订单命令任务类型无效")
        }
        // getIntValue reads a missing version as 0, which requireValid later rejects as an
        // unsupported protocol.
        val protocolVersion = root.getIntValue("protocolVersion")
        // A missing request object throws here, before any request field is read.
        val jsonRequest = root.getJSONObject("request")
            ?: throw IllegalArgumentException("订单命令缺少 request")
        // valueOf needs the exact constant name, so an unknown, misspelled or missing type throws
        // at this point.
        val type = OrderMutationType.valueOf(jsonRequest.getString("type"))
        // Fields are read by key name: nullable fields stay null when their key is absent, while
        // getIntValue, getLongValue and getBooleanValue fall back to 0 or false, which the later
        // checks then judge as real values.
        val request = OrderMutationRequest(
            type = type,
            orderId = jsonRequest.getLongValue("orderId"),
            baseOrderRevision = jsonRequest.getIntValue("baseOrderRevision"),
            deskId = jsonRequest.getLong("deskId"),
            expectedDeskRecordId = jsonRequest.getLong("expectedDeskRecordId"),
            tableName = jsonRequest.getString("tableName").orEmpty(),
            items = Toaster.requireObjectArray(jsonRequest.getJSONArray("items"), "订单命令普通菜品").map { item ->
                OrderGoodsItemEntity(
                    id = item.getLong("id"),
                    detailId = item.getLong("detailId"),
                    goodsId = item.getLong("goodsId"),
                    name = item.getString("name"),
                    categoryId = item.getLong("categoryId"),
                    code = item.getString("code"),
                    price = item.getBigDecimal("price"),
                    discountPrice = item.getBigDecimal("discountPrice"),
                    vipPrice = item.getBigDecimal("vipPrice"),
                    discountStatus = item.getBoolean("discountStatus"),
                    discountRate = item.getInteger("discountRate"),
                    unitId = item.getLong("unitId"),
                    stallId = item.getLong("stallId"),
                    hasSpecification = item.getBoolean("hasSpecification"),
                    hasIngredient = item.getBoolean("hasIngredient"),
                    ingredientLimit = item.getBoolean("ingredientLimit"),
                    hasPractice = item.getBoolean("hasPractice"),
                    requiredPractice = item.getBoolean("requiredPractice"),
                    practiceMultiple = item.getBoolean("practiceMultiple"),
                    weightDishes = item.getBoolean("weightDishes"),
                    exclusive = item.getBoolean("exclusive"),
                    ingredientItems = item.getString("ingredientItems"),
                    practiceItems = item.getString("practiceItems"),
                    remark = item.getString("remark"),
                    makeTime = item.getInteger("makeTime"),
                    maxCount = item.getInteger("maxCount"),
                    dateRange = item.getString("dateRange"),
                    weekRange = item.getString("weekRange"),
                    timeRange = item.getString("timeRange"),
                    tempPriceChange = item.getBoolean("tempPriceChange"),
                    usedDiscount = item.getBoolean("usedDiscount"),
                    minCount = item.getInteger("minCount"),
                    incrementCount = item.getInteger("incrementCount"),
                    description = item.getString("description"),
                    orderId = item.getLong("orderId"),
                    categoryName = item.getString("categoryName"),
                    unitName = item.getString("unitName"),
                    serveMeal = item.getBoolean("serveMeal"),
                    kdsProcess = item.getString("kdsProcess"),
                    mealEndTime = item.getString("mealEndTime"),
                    quantity = item.getBigDecimal("quantity"),
                    mealedCount = item.getBigDecimal("mealedCount"),
                    refundCount = item.getBigDecimal("refundCount"),
                    deptId = item.getLong("deptId"),
                    createBy = item.getString("createBy"),
                    createTime = item.getString("createTime"),
                    updateBy = item.getString("updateBy"),
                    updateTime = item.getString("updateTime"),
                    cover = item.getString("cover"),
                    specId = item.getLong("specId"),
                    practiceAmount = item.getBigDecimal("practiceAmount"),
                    ingredientAmount = item.getBigDecimal("ingredientAmount"),
                    rushStatus = item.getBoolean("rushStatus"),
                    rushTime = item.getString("rushTime"),
                    specName = item.getString("specName"),
                )
            },
            packageItems = Toaster.requireObjectArray(jsonRequest.getJSONArray("packageItems"), "订单命令套餐")
                .map { Toaster.decodePackageItem(it) },
            orderSource = jsonRequest.getString("orderSource").orEmpty(),
            orderType = jsonRequest.getString("orderType"),
            remark = jsonRequest.getString("remark"),
            splitDiscardReason = jsonRequest.getString("splitDiscardReason"),
            serviceStaffId = jsonRequest.getLong("serviceStaffId"),
            serviceStaffName = jsonRequest.getString("serviceStaffName"),
            processOperatorId = jsonRequest.get("processOperatorId")?.let { value ->
                if (value !is Number) {
                    // Only JSON numbers are accepted for this id; a numeric string such as "12" is
                    // rejected.
                    throw IllegalArgumentException("订单命令流程操作人编号必须为整数")
                }
                // Going through the decimal text lets longValueExact reject fractions and
                // overflow: 12.0 becomes 12, while 12.5 or 9223372036854775808 throws and is
                // rethrown with the range message.
                runCatching { BigDecimal(value.toString()).longValueExact() }.getOrElse {
                    throw IllegalArgumentException("订单命令流程操作人编号超出有效整数范围", it)
                }
            },
            processOperatorName = jsonRequest.get("processOperatorName")?.let { value ->
                value as? String ?: throw IllegalArgumentException("订单命令流程操作人姓名必须为文本")
            },
            bindDeskRecordOrderId = jsonRequest.getBooleanValue("bindDeskRecordOrderId"),
            vipMemId = jsonRequest.getLong("vipMemId"),
            memberText = jsonRequest.getString("memberText"),
            moveTargetDeskId = jsonRequest.getLong("moveTargetDeskId"),
            splitInput = jsonRequest.getJSONArray("splitInput")?.let { array ->
                (0 until array.size).map { index ->
                    val item = array.getJSONObject(index)
                    // Each split group is read by index from the array; the whole field stays null
                    // when the key is absent, which requireRequestPayload ties to the SPLIT_ORDER
                    // type.
                    SplitOrderMutationInput(
                        orderId = item.getLong("orderId"),
                        baseRevision = item.getInteger("baseRevision"),
                        goodsItemIds = item.getJSONArray("goodsItemIds").map {
                            // Long.parseLong on the element's text accepts both 42 and "42", but
                            // throws NumberFormatException on "4.2" or any non-numeric value.
                            java.lang.Long.parseLong(it.toString())
                        },
                        packageItemIds = item.getJSONArray("packageItemIds").map {
                            // Package ids in a split group follow the same parsing as the goods
                            // ids.
                            java.lang.Long.parseLong(it.toString())
                        },
                        retainPrimaryOrder = item.getBooleanValue("retainPrimaryOrder"),
                    )
                }
            },
            dishCancellationInput = jsonRequest.getJSONObject("dishCancellationInput")?.let { item ->
                DishCancellationInput(
                    requireNotNull(item.getLong("itemId")),
                    requireNotNull(item.get("packageItem") as? Boolean),
                    requireNotNull(item.getInteger("quantity")),
                    requireNotNull(item.get("returnInventory") as? Boolean),
                    requireNotNull(item.getInteger("damagedQuantity")),
                )
            },
            cancelInput = jsonRequest.getJSONObject("cancelInput")?.let { item ->
                OrderCancellationInput(
                    requireNotNull(item.get("returnInventory") as? Boolean),
                    requireNotNull(item.get("printGuestTicket") as? Boolean),
                    requireNotNull(item.get("printKitchenTicket") as? Boolean),
                )
            },
            dinerCount = jsonRequest.getIntValue("dinerCount"),
            applySettlementSummary = jsonRequest.getBooleanValue("applySettlementSummary"),
            asHeldDraft = jsonRequest.getBooleanValue("asHeldDraft"),
            remarkInput = jsonRequest.getJSONObject("remarkInput")?.let { item ->
                OrderRemarkInput(
                    targetType = OrderRemarkTargetType.valueOf(item.getString("targetType")),
                    targetId = item.getLongValue("targetId"),
                    text = requireNotNull(item.getString("text")),
                )
            },
            targetDeskRecordId = jsonRequest.getLong("targetDeskRecordId"),
            approvalOriginDetailId = jsonRequest.getLong("approvalOriginDetailId"),
            approvalContextJson = jsonRequest.getString("approvalContextJson"),
            settlementInput = jsonRequest.getJSONObject("settlementInput")?.let { item ->
                val discount = item.getJSONObject("discount") ?: throw IllegalArgumentException("结算命令缺少折扣输入")
                // Each payment entry is used directly when it is already a JSONObject, otherwise
                // its text is parsed as an object; a missing array yields an empty list.
                val receivedPayments = item.getJSONArray("receivedPayments")?.map { rawPayment ->
                    val paymentJson = rawPayment as? JSONObject
                        ?: JSON.parseObject(rawPayment.toString())
                    // amount must be present here, while paymentId may still be null;
                    // requireSettlementInput afterwards demands a positive id on every line.
                    OrderSettlementPaymentLine(
                        paymentId = paymentJson.getLong("paymentId"),
                        label = paymentJson.getString("label").orEmpty(),
                        amount = requireNotNull(paymentJson.getBigDecimal("amount")),
                        actionText = paymentJson.getString("actionText"),
                    )
                }.orEmpty()
                // JSON object keys arrive as strings and are turned into positive Long fee ids; a
                // missing object yields an empty map.
                val manualAdditionalFeeAmounts = item.getJSONObject("manualAdditionalFeeAmounts")
                    ?.entries?.associate { (rawId, rawAmount) ->
                        val feeId = rawId.toLongOrNull()?.takeIf { it > 0L }
                            ?: throw IllegalArgumentException("结算命令附加费 ID 无效")
                        // Only JSON numbers are accepted, converted through their text: {"12":
                        // 3.5} becomes 12L to 3.5, while {"12": "3.5"} or {"0": 1} throws.
                        val amount = (rawAmount as? Number)?.toString()?.toBigDecimalOrNull()
                            ?: throw IllegalArgumentException("结算命令附加费金额无效")
                        feeId to amount
                    }.orEmpty()
                // requireSettlementInput runs as soon as the input is built, so a bad settlement
                // fails during parsing, before requireValid runs on the whole envelope.
                OrderSettlementMutationInput(
                    discount = OrderSettlementDiscount(
                        type = OrderSettlementDiscountType.valueOf(discount.getString("type")),
                        value = discount.getBigDecimal("value") ?: BigDecimal.ZERO,
                        label = discount.getString("label"),
                        reason = discount.getString("reason"),
                    ),
                    dinerCount = item.getIntValue("dinerCount"),
                    receivedPayments = receivedPayments,
                    selectedEraseConfigId = item.getLong("selectedEraseConfigId"),
                    manualAdditionalFeeAmounts = manualAdditionalFeeAmounts as Map<Any, Any>,
                ).also(::requireSettlementInput)
            },
            revokePaymentId = jsonRequest.getLong("revokePaymentId"),
            urgeItemId = jsonRequest.getLong("urgeItemId"),
            manualRefundConfirmed = jsonRequest.getBooleanValue("manualRefundConfirmed"),
            refundInput = jsonRequest.getJSONObject("refundInput")?.let { item ->
                OrderRefundInput(
                    item.getBooleanValue("returnInventory"),
                    item.getBooleanValue("printGuest"),
                    item.getBooleanValue("printKitchen"),
                )
            },
            completionInput = jsonRequest.getJSONObject("completionInput")?.let { item ->
                OrderSettlementCompletionInput(
                    requireTableClear = item.getBooleanValue("requireTableClear"),
                    enteredChangeAmount = item.getBigDecimal("change"),
                    source = item.getString("source"),
                    automatic = item.getBooleanValue("automatic"),
                )
            },
            paymentCommitInput = jsonRequest.getJSONObject("paymentCommitInput")?.let { item ->
                val paymentRequestJson = item.getJSONObject("paymentRequest")
                    ?: throw IllegalArgumentException("支付提交命令缺少冻结支付请求")
                // A payment commit must carry both the frozen payment request and the payment
                // fact; either one missing throws.
                val paymentJson = item.getJSONObject("payment")
                    ?: throw IllegalArgumentException("支付提交命令缺少支付事实")
                // These four keys are tested for presence because getIntValue and getLongValue
                // would read a missing value as 0, which could not be told apart from a stored
                // zero.
                if (
                    !paymentRequestJson.containsKey("currencyScale") ||
                    !paymentRequestJson.containsKey("currencyCalculation") ||
                    !paymentRequestJson.containsKey("requestedMinorUnit") ||
                    !paymentRequestJson.containsKey("remainingMinorUnit")
                ) {
                    throw IllegalArgumentException("支付提交命令缺少冻结货币规则")
                }
                // The creation risk binding is optional and stays null when its key is absent.
                val creationRisk = item.getJSONObject("creationRiskBinding")
                // Text fields fall back to an empty string when absent, and requireValid rejects
                // that empty value wherever it checks the field as an identifier, such as
                // sessionId or the frozen amounts.
                OrderPaymentCommitInput(
                    commandId = item.getString("commandId").orEmpty(),
                    sessionId = item.getString("sessionId").orEmpty(),
                    paymentRequest = OrderPaymentSessionRequest(
                        frozenOrder = OrderPaymentMutationSnapshot(
                            orderRevision = paymentRequestJson.getIntValue("orderRevision"),
                            canonicalRemainingAmount = paymentRequestJson.getString("canonicalRemainingAmount")
                                .orEmpty(),
                        ),
                        requestedAmount = paymentRequestJson.getString("requestedAmount").orEmpty(),
                        amountMode = OrderPaymentRequestAmountMode.valueOf(
                            paymentRequestJson.getString("amountMode"),
                        ),
                        currencyScale = paymentRequestJson.getIntValue("currencyScale"),
                        currencyCalculation = ShopCurrencyCalculation.valueOf(
                            paymentRequestJson.getString("currencyCalculation"),
                        ),
                        requestedMinorUnit = paymentRequestJson.getLongValue("requestedMinorUnit"),
                        remainingMinorUnit = paymentRequestJson.getLongValue("remainingMinorUnit"),
                    ),
                    factOrigin = OrderPaymentCommitFactOrigin.valueOf(item.getString("factOrigin")),
                    creationRiskBinding = creationRisk?.let {
                        // Both values default to empty text, which requireValid rejects for the
                        // client request id and for the digest, since an empty string cannot match
                        // SHA256_PATTERN.
                        OrderPaymentCreationRiskBinding(
                            clientRequestId = it.getString("clientRequestId").orEmpty(),
                            requestFingerprint = it.getString("requestFingerprint").orEmpty(),
                        )
                    },
                    payment = PendingOrderPayment(
                        createBy = paymentJson.getString("createBy"),
                        deskId = paymentJson.getLong("deskId"),
                        orderId = paymentJson.getLongValue("orderId"),
                        paymentId = paymentJson.getLongValue("paymentId"),
                        paymentNo = paymentJson.getString("paymentNo"),
                        transactionRecordId = paymentJson.getLongValue("transactionRecordId"),
                        transactionId = paymentJson.getString("transactionId").orEmpty(),
                        paymentMethodId = paymentJson.getLongValue("paymentMethodId"),
                        channelId = paymentJson.getLong("channelId"),
                        label = paymentJson.getString("label").orEmpty(),
                        channelTypeCode = paymentJson.getString("channelTypeCode").orEmpty(),
                        channelType = paymentJson.getString("channelType").orEmpty(),
                        transactionChannelCode = paymentJson.getString("transactionChannelCode"),
                        scanPayment = paymentJson.getBooleanValue("scanPayment"),
                        vipMemId = paymentJson.getLong("vipMemId"),
                        amount = requireNotNull(paymentJson.getBigDecimal("amount")),
                        changeAmount = paymentJson.getBigDecimal("changeAmount") ?: BigDecimal.ZERO,
                        payStatus = PayStatus.fromValue(paymentJson.getString("payStatus"))
                            ?: throw IllegalArgumentException("支付提交命令支付状态无效"),
                        qrCode = paymentJson.getString("qrCode"),
                        source = PaymentRequestSource.entries.find {
                            // The source is matched on its value property rather than its constant
                            // name, and encodeRequest writes source.value, so both sides depend on
                            // value staying stable.
                            it.value == paymentJson.getString("source")
                        } ?: throw IllegalArgumentException("支付提交命令来源无效"),
                        confirmedBy = paymentJson.getString("confirmedBy").orEmpty(),
                        isAccountingPayment = paymentJson.getBooleanValue("isAccountingPayment"),
                        createdAt = paymentJson.getString("createdAt").orEmpty(),
                    ),
                    finalizeSettlement = item.getBooleanValue("finalizeSettlement"),
                    requireTableClear = item.getBooleanValue("requireTableClear"),
                )
            },
        )
        // Top-level fence and identity fields default to empty text or 0 when absent;
        // isFenceMissing treats exactly that combination as having no fence.
        val envelope = OrderMutationEnvelope(
            protocolVersion = protocolVersion,
            masterDataVersion = root.getLongValue("masterDataVersion"),
            commandId = root.getString("commandId").orEmpty(),
            requestFingerprint = root.getString("requestFingerprint").orEmpty(),
            shopId = root.getLongValue("shopId"),
            sourceSn = root.getString("sourceSn").orEmpty(),
            request = request,
            expectedLeaderSn = root.getString("expectedLeaderSn").orEmpty(),
            expectedLeaderEpoch = root.getLongValue("expectedLeaderEpoch"),
            expectedLeaderLeaseId = root.getString("expectedLeaderLeaseId").orEmpty(),
            legacyRequestJson = if (protocolVersion == 1 && request.type.carriesNewItems) {
                // Only version 1 commands that carry new items keep their request body as text;
                // their digest is later taken over this text instead of over a re-encoding.
                jsonRequest.toJSONString()
            } else {
                // Every other command is fingerprinted from encodeRequest output, so no frozen
                // body is kept.
                null
            },
        )
        // Validation runs with the stored fingerprint; for types without new items requireValid
        // already compares it with a recomputed digest and throws on any difference.
        envelope.requireValid()
        // The digest comparison below applies only to types that carry new items.
        if (!request.type.carriesNewItems) return envelope

        // 旧版协议按冻结正文计算摘要，其余按重新编码的请求计算。
        val recomputed = envelope.legacyRequestJson?.let(::sha256) ?: fingerprintUnchecked(request)
        // Only the format of the stored value is tested here, not whether it equals the recomputed
        // digest.
        val storedMatches = SHA256_PATTERN.matches(envelope.requestFingerprint)
        // A mismatch is reported but not rejected at this point; what happens to the stored value
        // depends on storedMatches below.
        if (envelope.requestFingerprint != recomputed) {
            // The summary holds identifiers only; the raw envelope text is passed through
            // CoreLogRedactor.redact before it reaches either the diagnostic call or the log line.
            val summary = buildString {
                append("commandId=")
                append(envelope.commandId)
                append(" orderId=")
                append(envelope.request.orderId)
                append(" type=")
                append(envelope.request.type)
                append(" shopId=")
                append(envelope.shopId)
                append(" sourceSn=")
                append(envelope.sourceSn)
                append(" protocolVersion=")
                append(envelope.protocolVersion)
            }
            // The warning is written inside the block handed to RxJavaPlugins.diagnosticOrNull
            // together with the redacted summary and raw text.
            RxJavaPlugins.diagnosticOrNull(CoreLogRedactor.redact("$summary raw=$raw")) {
                CoreLogger.w(
                    "OrderSyncTaskService",
                    "$summary stored=${envelope.requestFingerprint} storedMatches=$storedMatches " +
                        "recomputed=$recomputed raw=${CoreLogRedactor.redact(raw)}",
                )
            }
        }
        // A well-formed stored digest is kept even when it differs from the recomputed one; a
        // malformed one, such as 63 characters or uppercase hex, is replaced by the recomputed
        // value in a copied envelope.
        return if (storedMatches) {
            envelope
        } else {
            envelope.copy(requestFingerprint = recomputed)
        }
    }

    /**
     * Cleans free text for display by dropping control characters other than newline, carriage
     * return and tab, then leaves truncation to truncateOrderDisplayText with maxLength.
     */
    fun displayText(maxLength: Int, value: String?): String? {
        // Null stays null, while an empty string passes through to truncation as empty.
        if (value == null) return null
        val filtered = value.filterNot(::isInvalidTextCharacter)
        // 原文非空但全部为控制字符时不返回展示文本。
        if (filtered.isEmpty() && value.isNotEmpty()) return null
        return truncateOrderDisplayText(maxLength, filtered)
    }

    /**
     * Runs requireValid first, so an envelope that breaks the rules decode enforces is rejected
     * before any JSON is built.
     */
    fun encode(envelope: OrderMutationEnvelope): String {
        envelope.requireValid()
        // JSONObject(true) keeps insertion order, so the envelope keys come out in the order of
        // these put calls.
        val jsonEnvelope = JSONObject(true).apply {
            put("taskType", "order_mutation_v1")
            put("protocolVersion", envelope.protocolVersion)
            put("masterDataVersion", envelope.masterDataVersion)
            put("commandId", envelope.commandId)
            put("requestFingerprint", envelope.requestFingerprint)
            put("shopId", envelope.shopId)
            put("sourceSn", envelope.sourceSn)
            put("expectedLeaderSn", envelope.expectedLeaderSn)
            put("expectedLeaderEpoch", envelope.expectedLeaderEpoch)
            put("expectedLeaderLeaseId", envelope.expectedLeaderLeaseId)
            // A frozen legacy body is reparsed in its stored key order and written back instead of
            // being re-encoded, keeping the text its digest was taken over; other commands use
            // encodeRequest.
            val requestPayload = envelope.legacyRequestJson
                ?.let { JSON.parseObject(it, Feature.OrderedField) }
                ?: encodeRequest(envelope.request)
            put("request", requestPayload)
        }.toJSONString()
        // The size limit is checked on the finished text, mirroring the check decode makes on
        // input.
        requireEncodedPayloadSize(jsonEnvelope, "订单命令信封")
        return jsonEnvelope
    }

    /**
     * Builds the request object that fingerprintUnchecked hashes; for types without new items the
     * digest covers this exact text, so renaming, adding or reordering a put makes previously
     * stored envelopes fail requireValid, and decode must read every key under the same name.
     */
    fun encodeRequest(request: OrderMutationRequest): JSONObject {
        return JSONObject(true).apply {
            // The type is written by constant name, matching the valueOf call in decode.
            put("type", request.type.name)
            put("orderId", request.orderId)
            put("baseOrderRevision", request.baseOrderRevision)
            put("deskId", request.deskId)
            put("expectedDeskRecordId", request.expectedDeskRecordId)
            put("tableName", request.tableName)
            // Goods and package entities are serialized through fastjson and reparsed, so their
            // keys are the ones fastjson writes for those entities, which decode then reads back
            // by name.
            put("items", JSON.parseArray(JSON.toJSONString(request.items)))
            put("packageItems", JSON.parseArray(JSON.toJSONString(request.packageItems)))
            put("orderSource", request.orderSource)
            put("orderType", request.orderType)
            put("remark", request.remark)
            put("splitDiscardReason", request.splitDiscardReason)
            put("serviceStaffId", request.serviceStaffId)
            put("serviceStaffName", request.serviceStaffName)
            put("processOperatorId", request.processOperatorId)
            put("processOperatorName", request.processOperatorName)
            put("bindDeskRecordOrderId", request.bindDeskRecordOrderId)
            put("vipMemId", request.vipMemId)
            // memberText, moveTargetDeskId, revokePaymentId and urgeItemId are written only when
            // present, while most other nullable fields in this method are put even when null.
            request.memberText?.let { put("memberText", it) }
            request.moveTargetDeskId?.let { put("moveTargetDeskId", it) }
            request.splitInput?.let { splitGroups ->
                put("splitInput", splitGroups.map { group ->
                    group as SplitOrderMutationInput
                    JSONObject(true).apply {
                        put("orderId", group.orderId)
                        put("baseRevision", group.baseRevision)
                        put("goodsItemIds", group.goodsItemIds)
                        put("packageItemIds", group.packageItemIds)
                        put("retainPrimaryOrder", group.retainPrimaryOrder)
                    }
                })
            }
            // Written only when there is a dish cancellation, matching the rule in
            // requireRequestPayload that ties this input to the CANCEL_DISH type.
            request.dishCancellationInput?.let { dishCancellation ->
                put("dishCancellationInput", JSONObject(true).apply {
                    put("itemId", dishCancellation.itemId)
                    put("packageItem", dishCancellation.packageItem)
                    put("quantity", dishCancellation.quantity)
                    put("returnInventory", dishCancellation.returnInventory)
                    put("damagedQuantity", dishCancellation.damagedQuantity)
                })
            }
            request.cancelInput?.let { cancellation ->
                put("cancelInput", JSONObject(true).apply {
                    put("returnInventory", cancellation.returnInventory)
                    put("printGuestTicket", cancellation.printGuestTicket)
                    put("printKitchenTicket", cancellation.printKitchenTicket)
                })
            }
            // These three are always written because they are non-null values; decode reads
            // missing ones as 0 or false.
            put("dinerCount", request.dinerCount)
            put("applySettlementSummary", request.applySettlementSummary)
            put("asHeldDraft", request.asHeldDraft)
            // The remark target type is written by name, matching the valueOf call in decode.
            request.remarkInput?.let { remarkInput ->
                put("remarkInput", JSONObject(true).apply {
                    put("targetType", remarkInput.targetType.name)
                    put("targetId", remarkInput.targetId)
                    put("text", remarkInput.text)
                })
            }
            put("targetDeskRecordId", request.targetDeskRecordId)
            put("approvalOriginDetailId", request.approvalOriginDetailId)
            put("approvalContextJson", request.approvalContextJson)
            // Settlement input is checked again before encoding, so a value built in memory passes
            // the same rules decode applies before it can reach the digest.
            put("settlementInput", request.settlementInput?.let { settlement ->
                requireSettlementInput(settlement)
                val discount = settlement.discount
                JSONObject(true).apply {
                    put("discount", JSONObject(true).apply {
                        put("type", discount.type.name)
                        put("value", discount.value)
                        put("label", discount.label)
                        put("reason", discount.reason)
                    })
                    put("dinerCount", settlement.dinerCount)
                    // 收款行排序后再编码，使指纹不受列表顺序影响。
                    put("receivedPayments", settlement.receivedPayments
                        .sortedWith(compareBy(
                            { it.paymentId ?: Long.MAX_VALUE },
                            { it.actionText.orEmpty() },
                            { it.label },
                        ))
                        .map { payment ->
                            JSONObject(true).apply {
                                put("paymentId", payment.paymentId)
                                put("label", payment.label)
                                put("amount", payment.amount)
                                put("actionText", payment.actionText)
                            }
                        })
                    put("selectedEraseConfigId", settlement.selectedEraseConfigId)
                    // 按附加费主键排序，避免 JSON 排列不同导致指纹漂移。
                    val sortedFeeAmounts = TreeMap(settlement.manualAdditionalFeeAmounts)
                    put("manualAdditionalFeeAmounts", JSONObject(true).apply {
                        sortedFeeAmounts.forEach { (feeId, amount) ->
                            put(feeId.toString(), amount)
                        }
                    })
                }
            })
            request.revokePaymentId?.let { put("revokePaymentId", it) }
            request.urgeItemId?.let { put("urgeItemId", it) }
            // The flag appears only when true, so a false flag leaves no key and does not enter
            // the digest.
            if (request.manualRefundConfirmed) put("manualRefundConfirmed", true)
            // The keys printGuest and printKitchen differ from the printGuestTicket names used by
            // cancelInput, and decode reads them back positionally into OrderRefundInput, so the
            // two methods must change together.
            request.refundInput?.let { refundInput ->
                put("refundInput", JSONObject(true).apply {
                    put("returnInventory", refundInput.returnInventory)
                    put("printGuest", refundInput.printGuestTicket)
                    put("printKitchen", refundInput.printKitchenTicket)
                })
            }
            request.completionInput?.let { completion ->
                put("completionInput", JSONObject(true).apply {
                    put("requireTableClear", completion.requireTableClear)
                    // The entered change is written as plain decimal text, for example 1E+1 as
                    // "10", and decode reads it back with getBigDecimal.
                    put("change", completion.enteredChangeAmount?.toPlainString())
                    put("source", completion.source)
                    put("automatic", completion.automatic)
                })
            }
            // Written as null when the request carries no payment commit.
            put("paymentCommitInput", request.paymentCommitInput?.let { input ->
                val paymentRequest = input.paymentRequest
                val frozenOrder = paymentRequest.frozenOrder
                val creationRiskBinding = input.creationRiskBinding
                val payment = input.payment
                JSONObject(true).apply {
                    put("commandId", input.commandId)
                    put("sessionId", input.sessionId)
                    put("paymentRequest", JSONObject(true).apply {
                        put("orderRevision", frozenOrder.orderRevision)
                        put("canonicalRemainingAmount", frozenOrder.canonicalRemainingAmount)
                        put("requestedAmount", paymentRequest.requestedAmount)
                        // amountMode and factOrigin are written by constant name, matching the
                        // valueOf calls in decode.
                        put("amountMode", paymentRequest.amountMode.name)
                        put("currencyScale", paymentRequest.currencyScale)
                        put("currencyCalculation", paymentRequest.currencyCalculation.value)
                        put("requestedMinorUnit", paymentRequest.requestedMinorUnit)
                        put("remainingMinorUnit", paymentRequest.remainingMinorUnit)
                    })
                    put("factOrigin", input.factOrigin.name)
                    put("creationRiskBinding", creationRiskBinding?.let {
                        JSONObject(true).apply {
                            put("clientRequestId", it.clientRequestId)
                            put("requestFingerprint", it.requestFingerprint)
                        }
                    })
                    put("finalizeSettlement", input.finalizeSettlement)
                    put("requireTableClear", input.requireTableClear)
                    put("payment", JSONObject(true).apply {
                        put("deskId", payment.deskId)
                        put("orderId", payment.orderId)
                        put("paymentId", payment.paymentId)
                        put("paymentNo", payment.paymentNo)
                        put("transactionRecordId", payment.transactionRecordId)
                        put("transactionId", payment.transactionId)
                        put("paymentMethodId", payment.paymentMethodId)
                        put("channelId", payment.channelId)
                        put("label", payment.label)
                        put("channelTypeCode", payment.channelTypeCode)
                        put("channelType", payment.channelType)
                        put("transactionChannelCode", payment.transactionChannelCode)
                        put("scanPayment", payment.scanPayment)
                        put("createBy", payment.createBy)
                        put("vipMemId", payment.vipMemId)
                        put("amount", payment.amount)
                        put("changeAmount", payment.changeAmount)
                        // payStatus and source are written by their value properties, matching
                        // PayStatus.fromValue and the value lookup in decode.
                        put("payStatus", payment.payStatus.value)
                        put("qrCode", payment.qrCode)
                        put("source", payment.source.value)
                        put("confirmedBy", payment.confirmedBy)
                        put("isAccountingPayment", payment.isAccountingPayment)
                        put("createdAt", payment.createdAt)
                    })
                }
            })
        }
    }

    /**
     * Validates the request with a null shop id, so item deptId values only need to be positive,
     * and then hashes it.
     */
    fun fingerprint(request: OrderMutationRequest): String {
        request.requireRequestPayload(null)
        return fingerprintUnchecked(request)
    }

    /**
     * Hashes without running requireRequestPayload; decode and requireValid call it only after
     * their own checks have run.
     */
    fun fingerprintUnchecked(request: OrderMutationRequest): String {
        val encodedRequest = encodeRequest(request).toJSONString()
        // The encoded request must fit the size limit on its own, apart from the limit on the
        // whole envelope.
        requireEncodedPayloadSize(encodedRequest, "订单命令业务内容")
        // 新菜品命令按规范化 JSON 计算摘要。
        val payload = if (request.type.carriesNewItems) {
            // For new-item types the digest is taken over the output of
            // LanSha256Integrity.appendCanonicalJson for a reparse of the encoded text, not over
            // the encoded text itself.
            buildString {
                LanSha256Integrity.appendCanonicalJson(this, JSON.parseObject(encodedRequest))
            }
        } else {
            // Other types hash the encoded text exactly as encodeRequest laid it out, so put order
            // matters here.
            encodedRequest
        }
        // The result is 64 lowercase hex characters, matching SHA256_PATTERN.
        return sha256(payload)
    }

    /**
     * True only when all three fence fields hold their absent values, blank leader and lease text
     * and epoch 0, which is what decode produces when the keys are missing.
     */
    fun isFenceMissing(envelope: OrderMutationEnvelope): Boolean {
        return envelope.expectedLeaderSn.isBlank() &&
            envelope.expectedLeaderEpoch == 0L &&
            envelope.expectedLeaderLeaseId.isBlank()
    }

    /**
     * Newline, carriage return and tab are allowed; every other ISO control character, such as NUL
     * or DEL, counts as invalid.
     */
    fun isInvalidTextCharacter(c: Char): Boolean {
        return c.isISOControl() && c != '\n' && c != '\r' && c != '\t'
    }

    /**
     * Both the character count and the UTF-8 byte count must be at most 4,194,304; characters are
     * checked first since that needs no encoding.
     */
    fun requireEncodedPayloadSize(value: String, label: String) {
        require(value.length <= 4_194_304) { "$label 字符数超过上限" }
        // Example: 2,000,000 Chinese characters pass the character check but take 6,000,000 UTF-8
        // bytes and fail here.
        require(value.toByteArray(Charsets.UTF_8).size <= 4_194_304) { "$label 字节数超过上限" }
    }

    /**
     * Stricter than requireText: blank text, leading or trailing whitespace and every control
     * character, tab and newline included, are rejected; for example " A1" fails because trim
     * changes it.
     */
    fun requireIdentifier(maxLength: Int, value: String, label: String) {
        require(value.isNotBlank() && value == value.trim() && value.length <= maxLength) { "$label 无效" }
        require(value.none { it.isISOControl() }) { "$label 包含控制字符" }
    }

    /**
     * The value must be present and positive; when an expected shop is given it must also match,
     * so a null expected shop skips only the match.
     */
    fun requireItemShop(value: Long?, expected: Long?, label: String) {
        require(value != null && value > 0) { "$label 无效" }
        require(expected == null || value == expected) { "$label 不匹配" }
    }

    /**
     * required adds only the null check; zero is accepted and any negative value is rejected.
     */
    fun requireNonNegative(value: BigDecimal?, required: Boolean, label: String) {
        require(!required || value != null) { "$label 缺失" }
        value?.let {
            require(it.signum() >= 0) { "$label 无效" }
        }
    }

    /**
     * Null passes, while present text gets the full requireText length and control-character
     * check.
     */
    fun requireNullableText(maxLength: Int, value: String?, label: String) {
        if (value != null) {
            requireText(maxLength, value, label)
        }
    }

    /**
     * Null means not set and passes; 0 and negative ids are rejected.
     */
    fun requireOptionalPositiveId(value: Long?, label: String) {
        require(value == null || value > 0) { "$label 无效" }
    }

    /**
     * Checks a request on its own; shopId is the envelope's shop when called from requireValid and
     * null from fingerprint, which decides whether item deptId must match a shop.
     */
    fun OrderMutationRequest.requireRequestPayload(shopId: Long?) {
        require(orderId > 0) { "订单命令 orderId 无效" }
        require(baseOrderRevision >= 0) { "订单命令基线版本无效" }
        requireOptionalPositiveId(deskId, "订单命令桌台")
        requireOptionalPositiveId(expectedDeskRecordId, "订单命令桌台记录")
        requireOptionalPositiveId(targetDeskRecordId, "订单命令目标桌台记录")
        requireOptionalPositiveId(serviceStaffId, "订单命令服务员工")
        requireOptionalPositiveId(vipMemId, "订单命令会员")
        requireOptionalPositiveId(approvalOriginDetailId, "订单命令审核批次")
        // A name without an id is rejected, while an id without a name is allowed.
        if (processOperatorName != null) {
            require(processOperatorId != null) { "订单命令流程操作人姓名必须有对应编号" }
        }
        requireOptionalPositiveId(processOperatorId, "订单命令流程操作人")
        processOperatorName?.let {
            requireIdentifier(
                maxLength = 100,
                value = it,
                label = "订单命令流程操作人姓名",
            )
        }
        // Example: 0 diners fails here, although requireSettlementInput accepts a settlement
        // dinerCount of 0.
        require(dinerCount in 1..10_000) { "订单命令就餐人数无效" }
        // tableName may be empty, which is what decode produces for a missing key, but it may not
        // exceed 256 characters or hold invalid control characters.
        requireText(256, tableName, "订单命令桌台名称")
        // orderSource must be non-blank, so a missing source, read as empty text by decode, fails
        // here.
        requireIdentifier(64, orderSource, "订单命令来源")
        // Held drafts are allowed only on CREATE_QUICK_ORDER; a further rule below also limits
        // their source.
        require(!asHeldDraft || type == OrderMutationType.CREATE_QUICK_ORDER) {
            "只有快速订单允许保存挂单草稿"
        }
        // Each of these pairs holds in both directions: the named type must carry its input, and
        // no other type may carry that input.
        require((type == OrderMutationType.UPDATE_REMARK) == (remarkInput != null))
        require((type == OrderMutationType.CANCEL_ORDER) == (cancelInput != null))
        require((type == OrderMutationType.CANCEL_DISH) == (dishCancellationInput != null))
        require((type == OrderMutationType.MOVE_ORDER) == (moveTargetDeskId != null))
        requireOptionalPositiveId(moveTargetDeskId, "换桌目标桌台")
        require((type == OrderMutationType.SPLIT_ORDER) == (splitInput != null))
        require((type == OrderMutationType.COMPLETE_SETTLEMENT) == (completionInput != null))
        require((type == OrderMutationType.REVOKE_PAYMENT) == (revokePaymentId != null))
        require((type == OrderMutationType.REFUND_ORDER) == (refundInput != null))
        // revokePaymentId and urgeItemId must be positive when present, and an urge item id is
        // allowed only on URGE_DISH.
        revokePaymentId?.let { require(it > 0) }
        urgeItemId?.let { require(it > 0 && type == OrderMutationType.URGE_DISH) }
        // Manual refund confirmation is valid only on REVOKE_PAYMENT.
        require(!manualRefundConfirmed || type == OrderMutationType.REVOKE_PAYMENT)
        completionInput?.let { completion ->
            completion.enteredChangeAmount?.let { require(it.signum() >= 0) }
            // Example: source "H5" with automatic false fails, because only POS may complete a
            // settlement without the automatic flag.
            require(completion.source in setOf("POS", "SELF", "H5", "WEB"))
            require(completion.automatic || completion.source == "POS")
        }
        // Split group rules are delegated to XLog.requireValidSplitOrderInput together with the
        // parent order id.
        splitInput?.let {
            @Suppress("UNCHECKED_CAST")
            com.selvero.xyxpos.core.util.XLog.requireValidSplitOrderInput(orderId, it as List<SplitOrderMutationInput>)
        }
        dishCancellationInput?.let {
            // Example: a quantity of 3 allows damagedQuantity from 0 to 3, while 4 or -1 fails;
            // quantity and itemId must both be above 0.
            require(it.itemId > 0 && it.quantity > 0 && it.damagedQuantity in 0..it.quantity)
        }
        remarkInput?.let {
            require(it.targetId > 0)
            // A remark aimed at the order itself must name this order's id; other target types
            // only need a positive id.
            require(it.targetType != OrderRemarkTargetType.ORDER || it.targetId == orderId)
            requireText(4096, it.text, "备注命令文本")
        }
        // Held drafts must also come from the CASHIER or WAITER source.
        require(!asHeldDraft || orderSource in setOf("CASHIER", "WAITER")) {
            "挂单草稿必须由营业终端发起"
        }
        requireNullableText(64, orderType, "订单命令订单类型")
        requireNullableText(4096, remark, "订单命令备注")
        requireNullableText(4096, splitDiscardReason, "拆单合并废弃理由")
        requireNullableText(256, serviceStaffName, "订单命令服务员工名称")
        requireNullableText(256, memberText, "订单命令会员展示文本")
        // memberText is present exactly when the type is UPDATE_MEMBER.
        require((memberText != null) == (type == OrderMutationType.UPDATE_MEMBER))
        require(type != OrderMutationType.UPDATE_MEMBER || memberText != null)
        // Changing the service staff requires a staff id.
        require(type != OrderMutationType.UPDATE_SERVICE_STAFF || serviceStaffId != null)
        // A dining type change accepts only NO_TABLE_IN or TAKE_OUT as the new order type.
        require(
            type != OrderMutationType.UPDATE_DINING_TYPE ||
                orderType in setOf("NO_TABLE_IN", "TAKE_OUT"),
        )
        requireNullableText(
            524_288,
            approvalContextJson,
            "订单命令审核上下文",
        )
        // An approval batch id and its context come together: without an id the context must be
        // null, and with one it must be present and non-blank.
        require(
            if (approvalOriginDetailId == null) {
                approvalContextJson == null
            } else {
                !approvalContextJson.isNullOrBlank()
            },
        ) {
            "订单命令审核批次与上下文不完整"
        }
        // An orderType text that OrderType.fromValue does not recognise fails here, even for types
        // whose branch below does not look at it.
        val explicitOrderType = orderType?.let {
            OrderType.fromValue(it) ?: throw IllegalArgumentException("订单命令订单类型无效")
        }
        // 按命令类型序号分支：0 为有桌订单，1 为快速订单。
        when (type.ordinal) {
            // The branches follow the declaration order of OrderMutationType, so reordering or
            // inserting constants moves these rules onto other types, and a constant beyond
            // ordinal 18 throws NoWhenBranchMatchedException.
            0 -> {
                // A table order needs a positive desk, the DINE_IN type and no target desk record.
                require((deskId ?: 0L) > 0L) { "有桌订单命令缺少桌台" }
                require(explicitOrderType == OrderType.DINE_IN) { "有桌订单命令订单类型无效" }
                require(targetDeskRecordId == null) { "有桌订单命令不能携带目标快速桌记录" }
            }

            1 -> {
                // A quick order binds no desk; its expected and target desk records may each be
                // set, but must be equal when both are.
                require(deskId == null) { "快速订单命令不能绑定正式桌台" }
                require(explicitOrderType == OrderType.NO_TABLE_IN || explicitOrderType == OrderType.TAKE_OUT) {
                    "快速订单命令订单类型无效"
                }
                require(
                    expectedDeskRecordId == null ||
                        targetDeskRecordId == null ||
                        expectedDeskRecordId == targetDeskRecordId,
                ) { "快速订单命令桌台容器身份冲突" }
            }

            in 2..18 -> Unit

            else -> throw NoWhenBranchMatchedException()
        }
        // Item lists are cast element by element, so an element of another type throws
        // ClassCastException here.
        val items = items.map { it as OrderGoodsItemEntity }
        val packageItems = packageItems.map { it as OrderPackageItemEntity }
        // Example: 400 goods items and 101 package items total 501 and fail.
        require(items.size + packageItems.size <= 500) { "订单命令菜品批次过大" }
        // Only non-null ids are compared, so several new items without ids are allowed.
        val productIds = items.mapNotNull { it.id }
        require(productIds.size == productIds.toSet().size) { "订单命令包含重复普通菜品主键" }
        items.forEachIndexed { index, item ->
            requireOptionalPositiveId(item.id, "订单命令普通菜品主键[$index]")
            requireOptionalPositiveId(item.detailId, "订单命令普通菜品批次[$index]")
            require((item.goodsId ?: 0L) > 0L) { "订单命令普通菜品商品身份无效[$index]" }
            requireOptionalPositiveId(item.categoryId, "订单命令普通菜品分类[$index]")
            requireOptionalPositiveId(item.unitId, "订单命令普通菜品单位[$index]")
            requireOptionalPositiveId(item.stallId, "订单命令普通菜品档口[$index]")
            requireOptionalPositiveId(item.specId, "订单命令普通菜品规格[$index]")
            // An item may leave orderId unset, but when set it must name this order.
            require(item.orderId == null || item.orderId == orderId) {
                "订单命令普通菜品父订单不一致[$index]"
            }
            // With no approval batch, any item carrying a detailId fails, since a set id never
            // equals null.
            require(item.detailId == null || item.detailId == approvalOriginDetailId) {
                "订单命令普通菜品父批次不一致[$index]"
            }
            // deptId is required and positive on every goods item, and must equal the envelope
            // shop when one is given.
            requireItemShop(item.deptId, shopId, "订单命令普通菜品店铺[$index]")
            requireNullableText(512, item.name, "订单命令普通菜品名称[$index]")
            requireNullableText(256, item.code, "订单命令普通菜品编码[$index]")
            requireNullableText(65536, item.ingredientItems, "订单命令普通菜品加料[$index]")
            requireNullableText(65536, item.practiceItems, "订单命令普通菜品做法[$index]")
            requireNullableText(4096, item.remark, "订单命令普通菜品备注[$index]")
            requireNullableText(4096, item.description, "订单命令普通菜品描述[$index]")
            requireNullableText(4096, item.specName, "订单命令普通菜品规格名称[$index]")
            requireNullableText(4096, item.categoryName, "订单命令普通菜品分类名称[$index]")
            requireNullableText(4096, item.unitName, "订单命令普通菜品单位名称[$index]")
            requireNullableText(8192, item.cover, "订单命令普通菜品图片[$index]")
            requireNullableText(256, item.createBy, "订单命令普通菜品创建人[$index]")
            requireNullableText(256, item.updateBy, "订单命令普通菜品更新人[$index]")
            requireNullableText(128, item.createTime, "订单命令普通菜品创建时间[$index]")
            requireNullableText(128, item.updateTime, "订单命令普通菜品更新时间[$index]")
            // quantity is required; the weightDishes flag is handed to HandlerCompat to decide
            // which stored forms count as valid.
            val quantity = item.quantity ?: throw IllegalArgumentException(
                "订单命令普通菜品缺少数量[$index]",
            )
            // Besides HandlerCompat's own rule, quantity must be above 0 and at most 1,000,000.
            require(
                HandlerCompat.isValidStoredQuantity(quantity, item.weightDishes) &&
                    quantity.signum() > 0 &&
                    quantity <= BigDecimal.valueOf(1_000_000),
            ) { "订单命令普通菜品数量无效[$index]" }
            // Refunds are compared in the units HandlerCompat.operationCount returns for the same
            // weight flag, so refundUnits may range from 0 up to quantityUnits.
            val quantityUnits = HandlerCompat.operationCount(quantity, item.weightDishes)
            require(HandlerCompat.isValidStoredQuantity(item.refundCount, item.weightDishes)) {
                "订单命令普通菜品退菜数量无效[$index]"
            }
            val refundUnits = HandlerCompat.operationCount(item.refundCount, item.weightDishes)
            require(refundUnits in 0..quantityUnits) { "订单命令普通菜品退菜数量无效[$index]" }
            // The base price must be present; the other amounts may be null but not negative.
            requireNonNegative(item.price, true, "订单命令普通菜品原价[$index]")
            requireNonNegative(item.discountPrice, false, "订单命令普通菜品折扣价[$index]")
            requireNonNegative(item.vipPrice, false, "订单命令普通菜品会员价[$index]")
            requireNonNegative(item.practiceAmount, false, "订单命令普通菜品做法金额[$index]")
            requireNonNegative(item.ingredientAmount, false, "订单命令普通菜品加料金额[$index]")
            // The discount rate must lie in 0..100 inclusive when given.
            item.discountRate?.let {
                require(it in 0..100) { "订单命令普通菜品折扣率无效[$index]" }
            }
            // Make time and max count may be 0, while min count and increment count must be at
            // least 1.
            item.makeTime?.let { require(it >= 0) { "订单命令普通菜品制作时长无效[$index]" } }
            item.maxCount?.let { require(it >= 0) { "订单命令普通菜品加料上限无效[$index]" } }
            item.minCount?.let { require(it > 0) { "订单命令普通菜品起售数量无效[$index]" } }
            item.incrementCount?.let { require(it > 0) { "订单命令普通菜品增量无效[$index]" } }
        }
        // Package ids follow the same duplicate rule: only non-null ids must be unique.
        val packageIds = packageItems.mapNotNull { it.id }
        require(packageIds.size == packageIds.toSet().size) { "订单命令包含重复套餐主键" }
        packageItems.forEachIndexed { index, item ->
            requireOptionalPositiveId(item.id, "订单命令套餐主键[$index]")
            requireOptionalPositiveId(item.detailId, "订单命令套餐批次[$index]")
            // packageId is required and positive on every package item.
            require((item.packageId ?: 0L) > 0L) { "订单命令套餐身份无效[$index]" }
            // Parent order and batch rules match those for goods items: a set orderId must equal
            // this order and a set detailId must equal the approval batch.
            require(item.orderId == null || item.orderId == orderId) {
                "订单命令套餐父订单不一致[$index]"
            }
            require(item.detailId == null || item.detailId == approvalOriginDetailId) {
                "订单命令套餐父批次不一致[$index]"
            }
            // The deptId check mirrors the goods items, including the match against the envelope
            // shop.
            requireItemShop(item.deptId, shopId, "订单命令套餐店铺[$index]")
            requireNullableText(512, item.name, "订单命令套餐名称[$index]")
            requireNullableText(256, item.code, "订单命令套餐编码[$index]")
            requireNullableText(4096, item.remark, "订单命令套餐备注[$index]")
            requireNullableText(4096, item.categoryName, "订单命令套餐分类名称[$index]")
            requireNullableText(8192, item.cover, "订单命令套餐图片[$index]")
            requireNullableText(262144, item.items, "订单命令套餐组成[$index]")
            requireNullableText(256, item.createBy, "订单命令套餐创建人[$index]")
            requireNullableText(256, item.updateBy, "订单命令套餐更新人[$index]")
            requireNullableText(128, item.createTime, "订单命令套餐创建时间[$index]")
            requireNullableText(128, item.updateTime, "订单命令套餐更新时间[$index]")
            val quantity = item.quantity ?: throw IllegalArgumentException(
                "订单命令套餐缺少数量[$index]",
            )
            // Both counts are compared as whole numbers from toInt: quantity must lie in
            // 1..1,000,000 and refundCount in 0..quantity, so a quantity of 3 allows refunds from
            // 0 to 3.
            val quantityValue = quantity.toInt()
            require(quantityValue in 1..1_000_000) {
                "订单命令套餐数量无效[$index]"
            }
            // Unlike goods items, a package must carry refundCount explicitly.
            val refundCount = item.refundCount ?: throw IllegalArgumentException(
                "订单命令套餐缺少退菜数量[$index]",
            )
            require(
                refundCount.toInt() in 0..quantityValue,
            ) { "订单命令套餐退菜数量无效[$index]" }
            // The package price is required and must not be negative.
            requireNonNegative(item.price, true, "订单命令套餐价格[$index]")
        }
    }

    /**
     * Settlement rules shared by decode, encodeRequest and requireValid; a failed rule throws
     * IllegalArgumentException, while keys or values of the wrong type fail their casts.
     */
    fun requireSettlementInput(input: OrderSettlementMutationInput) {
        // The settlement diner count may be 0, unlike the request's own dinerCount.
        require(input.dinerCount >= 0) { "结算命令就餐人数无效" }
        require(input.discount.value >= BigDecimal.ZERO) { "结算命令折扣值无效" }
        // Every received payment line needs a positive paymentId and a non-negative amount; an
        // empty list passes.
        require(
            input.receivedPayments.all { line ->
                (line.paymentId ?: 0L) > 0L && line.amount >= BigDecimal.ZERO
            },
        ) { "结算命令已收款快照无效" }
        // Example: two lines both with paymentId 7 give one distinct id for two lines and fail.
        require(
            input.receivedPayments.mapNotNull { it.paymentId }.distinct().size == input.receivedPayments.size,
        ) { "结算命令包含重复支付行" }
        // A missing erase config and 0 both pass; only negative ids fail.
        require((input.selectedEraseConfigId ?: 0L) >= 0L) { "结算命令抹零配置无效" }
        // Keys and values are cast to Long and BigDecimal, so a map holding other types throws
        // ClassCastException instead of IllegalArgumentException.
        require(
            input.manualAdditionalFeeAmounts.all { (feeId, amount) ->
                (feeId as Long) > 0L && (amount as BigDecimal) >= BigDecimal.ZERO
            },
        ) { "结算命令手动附加费无效" }
    }

    /**
     * Empty text passes; only the length and invalid control characters are checked, with newline,
     * carriage return and tab permitted.
     */
    fun requireText(maxLength: Int, value: String, label: String) {
        require(value.length <= maxLength) { "$label 无效" }
        require(value.none(::isInvalidTextCharacter)) { "$label 包含非法控制字符" }
    }

    /**
     * Validates a whole envelope in order: version, identity, request payload against the envelope
     * shop, per-type payload shape, legacy body presence, the digest of types without new items
     * and the leader fence.
     */
    fun OrderMutationEnvelope.requireValid() {
        // Version 1 is accepted for every type and version 2 only for types carrying new items;
        // any other number, including 0 from a missing key, fails.
        if (protocolVersion != 1 && (protocolVersion != 2 || !request.type.carriesNewItems)) {
            throw IllegalArgumentException("订单命令协议版本不支持")
        }
        require(masterDataVersion >= 0) { "订单命令营业数据代际无效" }
        // The envelope commandId must match the UUID pattern exactly, so a missing id, read as
        // empty text, fails.
        require(commandId.matches(COMMAND_ID_PATTERN)) { "订单命令 commandId 不是规范 UUID" }
        // New-item types skip the format check here; decode later keeps or replaces their stored
        // digest.
        require(
            request.type.carriesNewItems || requestFingerprint.matches(SHA256_PATTERN),
        ) { "订单命令业务摘要格式无效" }
        require(shopId > 0) { "订单命令店铺无效" }
        // The source node text is required and checked as an identifier of up to 256 characters.
        requireIdentifier(256, sourceSn, "订单命令来源节点")
        // The envelope shop is passed on, so every item deptId must equal it.
        request.requireRequestPayload(shopId)
        // 按命令类型序号分支：0..2 携带菜品，13、14 为结算，18 为支付提交。
        when (request.type.ordinal) {
            // Item-carrying types need at least one goods or package item and may carry neither
            // settlement nor payment input.
            0, 1, 2 -> {
                require(request.items.isNotEmpty() || request.packageItems.isNotEmpty()) {
                    "库存敏感订单命令缺少菜品"
                }
                require(request.settlementInput == null) { "菜品命令不能携带结算输入" }
                require(request.paymentCommitInput == null) { "菜品命令不能携带支付事实" }
            }

            in 3..12, in 15..17 -> {
                // These types carry no items, no settlement input and no payment input.
                require(request.items.isEmpty() && request.packageItems.isEmpty())
                require(request.settlementInput == null && request.paymentCommitInput == null)
            }

            // Settlement types carry no items; UPDATE_SETTLEMENT must have settlementInput, while
            // the other type in this branch may omit it.
            13, 14 -> {
                require(request.items.isEmpty() && request.packageItems.isEmpty()) {
                    "结算命令不能携带客户端商品快照"
                }
                if (request.type == OrderMutationType.UPDATE_SETTLEMENT) {
                    requireNotNull(request.settlementInput)
                }
                request.settlementInput?.let(::requireSettlementInput)
                require(request.paymentCommitInput == null) { "结算命令不能携带支付事实" }
            }

            // A payment commit needs paymentCommitInput whose command id equals the envelope's,
            // whose payment orderId equals the request's and whose frozen revision equals
            // baseOrderRevision.
            18 -> {
                require(request.items.isEmpty() && request.packageItems.isEmpty()) {
                    "支付提交命令不能携带客户端商品快照"
                }
                require(request.settlementInput == null) { "支付提交命令不能携带结算输入" }
                val creation = requireNotNull(request.paymentCommitInput) { "支付提交命令缺少强支付事实" }
                require(creation.commandId == commandId) { "支付提交命令 ID 与信封不一致" }
                require(creation.commandId.matches(COMMAND_ID_PATTERN)) { "订单命令 commandId 不是规范 UUID" }
                requireIdentifier(256, creation.sessionId, "支付提交会话")
                require(creation.payment.orderId == request.orderId) { "支付提交命令订单身份不一致" }
                val frozenOrder = creation.paymentRequest.frozenOrder
                require(frozenOrder.orderRevision == request.baseOrderRevision) {
                    "支付提交命令基线版本与租约冻结版本不一致"
                }
                // Frozen amounts are kept as text and only checked as identifiers: non-blank, no
                // surrounding whitespace, no control characters and at most 64 characters.
                requireIdentifier(
                    64,
                    frozenOrder.canonicalRemainingAmount,
                    "支付提交冻结应付金额",
                )
                requireIdentifier(
                    64,
                    creation.paymentRequest.requestedAmount,
                    "支付提交请求金额",
                )
                // When present, the risk binding needs a client request id and a 64-character
                // lowercase hex digest.
                creation.creationRiskBinding?.let { binding ->
                    requireIdentifier(256, binding.clientRequestId, "支付提交创建请求")
                    require(binding.requestFingerprint.matches(SHA256_PATTERN)) {
                        "支付提交创建请求摘要无效"
                    }
                }
                // Optional ids on the payment fact must be positive when present.
                creation.payment.deskId?.let {
                    requireOptionalPositiveId(it, "支付提交桌台")
                }
                creation.payment.channelId?.let {
                    requireOptionalPositiveId(it, "支付提交渠道")
                }
                creation.payment.vipMemId?.let {
                    requireOptionalPositiveId(it, "支付提交会员")
                }
                creation.payment.paymentNo?.let {
                    requireIdentifier(256, it, "支付提交支付单号")
                }
                // transactionId, confirmedBy, the channel type code, the channel type and
                // createdAt must all be non-blank identifiers, while the label may be empty text.
                requireIdentifier(256, creation.payment.transactionId, "支付提交交易流水")
                require(
                    creation.payment.confirmedBy.isNotBlank() &&
                        creation.payment.confirmedBy.length <= 128,
                ) { "支付提交命令确认操作人无效" }
                requireIdentifier(
                    128,
                    creation.payment.confirmedBy,
                    "支付提交确认操作人",
                )
                require(
                    creation.payment.label.length <= 128 &&
                        creation.payment.channelTypeCode.length <= 128 &&
                        creation.payment.channelType.length <= 128 &&
                        creation.payment.transactionChannelCode?.length.let { it ?: 0 } <= 128,
                ) { "支付提交命令冻结支付渠道属性过长" }
                requireText(128, creation.payment.label, "支付提交渠道名称")
                requireIdentifier(
                    128,
                    creation.payment.channelTypeCode,
                    "支付提交渠道类型编码",
                )
                requireIdentifier(
                    128,
                    creation.payment.channelType,
                    "支付提交渠道类型",
                )
                creation.payment.transactionChannelCode?.let {
                    requireIdentifier(128, it, "支付提交交易渠道编码")
                }
                // The QR code may be null or text of up to 32768 characters.
                requireNullableText(32768, creation.payment.qrCode, "支付提交二维码")
                requireIdentifier(128, creation.payment.createdAt, "支付提交确认时间")
            }

            else -> throw NoWhenBranchMatchedException()
        }
        // Version 1 new-item commands must carry the frozen body, and every other command must
        // not.
        if (protocolVersion == 1 && request.type.carriesNewItems) {
            requireNotNull(legacyRequestJson) { "旧版菜品命令缺少冻结正文" }
        } else {
            require(legacyRequestJson == null) { "当前订单命令不能携带旧版正文" }
        }
        // For types without new items the stored digest must equal a fresh one, so a change to
        // encodeRequest output makes envelopes stored earlier fail here.
        if (!request.type.carriesNewItems && requestFingerprint != fingerprintUnchecked(request)) {
            throw IllegalArgumentException("订单命令业务摘要不一致")
        }
        // fence 要么完全缺失，要么三项都完整。
        val fenceMissing = isFenceMissing(this)
        // A complete fence needs a positive epoch; for example, a leader set with epoch 0 is
        // neither missing nor complete and fails.
        val fenceIsComplete = expectedLeaderSn.isNotBlank() &&
            expectedLeaderEpoch > 0 &&
            expectedLeaderLeaseId.isNotBlank()
        require(fenceMissing || fenceIsComplete) { "订单命令 fence 不完整" }
        // Only a complete fence has its leader and lease text checked as identifiers.
        if (fenceIsComplete) {
            requireIdentifier(256, expectedLeaderSn, "订单命令目标主机节点")
            requireIdentifier(256, expectedLeaderLeaseId, "订单命令租约")
        }
    }

    /**
     * Hashes the UTF-8 bytes of the text and returns the digest as lowercase hex.
     */
    fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a negative byte such as -1 into 255, which prints as "ff", so
        // each of the 32 bytes yields exactly two digits.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
