/*
 * Converts a complete order snapshot to and from the JSON message that carries it between devices,
 * and checks such messages before they are stored. buildEnvelope copies an OrderSyncBundle into
 * flat OrderSync* payload rows, fills a missing child orderId with the order's id, serialises the
 * result once with encode and stamps it with a commandId derived from that JSON. On the receiving
 * side, decode reads the text into an envelope, and requireCommandId compares the carried
 * commandId with one recomputed from the same text. toBundle then checks shop scope, receipts and
 * inventory and rebuilds entity rows, filling in missing values where it can. requireCommandId
 * needs both the raw text and its decoded envelope, so decode must run first, and the object's
 * init installs a validator in the shared SyncOutboxProjectionCache.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializeConfig
import com.alibaba.fastjson.serializer.SerializeFilter
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.order.DiningType
import com.selvero.xyxpos.core.data.order.HoldOrderEntity
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMethod
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptRecord
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceSnapshot
import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.requireComplete
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.OrderBackendAcknowledgementEntity
import com.selvero.xyxpos.core.data.order.OrderProcessOrderLinkEntity
import com.selvero.xyxpos.core.data.order.OrderProcessUploadBoundaryEntity
import com.selvero.xyxpos.core.data.order.OrderProcessUploadTaskEntity
import com.selvero.xyxpos.core.data.order.Toaster
import com.selvero.xyxpos.core.data.sync.SyncOutboxProjectionCache
import com.selvero.xyxpos.sync.core.LanSyncLocatorLambda0
import com.selvero.xyxpos.sync.order.Preconditions.decodeOrderAuxiliarySection
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.math.BigDecimal
import java.security.MessageDigest
import com.selvero.xyxpos.sync.order.syncLong
import com.selvero.xyxpos.sync.order.syncLongValue
import com.selvero.xyxpos.sync.order.syncInt
import com.selvero.xyxpos.sync.order.syncBoolean
import com.selvero.xyxpos.sync.order.syncObject
import com.selvero.xyxpos.sync.order.syncArray

/**
 * 订单同步 JSON 消息体的构造与解析。
 * 线协议 taskType 固定为 "order_sync"。
 */
object OrderSyncCodec {

    /**
     * Because this is an object's init block, the assignment happens when OrderSyncCodec is first
     * accessed, not when the app starts; until then the cache field keeps whatever value it
     * already had. The installed lambda has no try/catch, so any exception thrown by invoke
     * reaches the caller of validateOrderSnapshot. When invoke returns, its result is discarded
     * and Unit is returned.
     */
    init {
        // Registers the order snapshot validator used by the sync pipeline.
        // The validator is the compiled body OrderSyncCodecLambda0(0): decode, commandId check, toBundle.
        SyncOutboxProjectionCache.validateOrderSnapshot = { content: String ->
            OrderSyncCodecLambda0(0).invoke(content)
            Unit
        }
    }

    /**
     * 构建订单同步请求信封，并以其内容计算 commandId。
     *
     * 从完整的 [OrderSyncBundle] 拷贝所有字段（含 revision/reported/updateBy/
     * updateTime 等）。
     *
     * @param token Leader fence token; null is sent as empty / zero fence values.
     */
    fun buildEnvelope(
        bundle: OrderSyncBundle,
        sourceSn: String,
        sourceDisplayName: String,
        sentAt: String,
        masterDataVersion: Long,
        token: SyncLeaderFenceToken?,
    ): OrderSyncEnvelope {
        // The desk record is optional. With no desk, every desk-derived payload field becomes null
        // through the safe calls. The exception is deskRecordDeleted, which becomes false because
        // it is compared with true.
        val order = bundle.order
        val desk = bundle.deskRecord
        // The order id is mandatory, and it also fills orderId on any child row below that lacks
        // one. A missing id throws IllegalStateException through error, while a missing shop id on
        // the next line throws IllegalArgumentException, so callers see different exception types
        // for the two cases.
        val orderId = order.id ?: error("Order id is required for sync.")
        val sourceShopId = order.deptId ?: throw IllegalArgumentException("Order shop id is required for sync.")
        // requireComplete is checked against the order's own shop id before any payload is built,
        // so a failure aborts with no envelope at all. Only processes and processPersistence are
        // read from the returned bundle; every other section below is read from the bundle passed
        // in.
        val sourceBundle = requireComplete(bundle, sourceShopId)
        // Missing fence values are sent as empty strings and zero.
        val commandLeaderSn = token?.leaderSn.orEmpty()
        // Example: a null token yields leaderSn "", leaderEpoch 0 and leaderLeaseId "". A token
        // with a null leaderSn and epoch 7 yields "", 7 and its own leaseId, which becomes "" when
        // that is null too.
        val commandLeaderEpoch = token?.epoch ?: 0L
        val commandLeaderLeaseId = token?.leaseId.orEmpty()

        // The header merges order and desk values. vipMemId, deskRecordId and deskId prefer the
        // order's value and fall back to the desk record, so an order with vipMemId null and a
        // desk memberId of 42 sends 42. deskRecordStatus uses the stored status and calls
        // isRuntimeActive() only when that is null. payType is not copied from the order but
        // recomputed from bundle.payments, and toBundle recomputes it the same way on arrival.
        val orderPayload = OrderSyncOrder(
            id = orderId,
            orderSn = order.orderSn,
            takeNo = order.takeNo,
            orderType = order.orderType,
            orderMethod = order.orderMethod,
            diningType = order.diningType,
            orderStatus = order.orderStatus,
            orderSource = order.orderSource,
            orderMode = order.orderMode,
            currencyPoint = order.currencyPoint,
            currencyCalculation = order.currencyCalculation,
            deptId = order.deptId,
            serviceStaffId = order.serviceStaffId,
            serviceStaffName = order.serviceStaffName,
            vipMemId = order.vipMemId ?: desk?.memberId,
            totalAmount = order.totalAmount,
            couponAmount = order.couponAmount,
            discountAmount = order.discountAmount,
            payAmount = order.payAmount,
            eraseAmount = order.eraseAmount,
            changeAmount = order.changeAmount,
            actualAmount = order.actualAmount,
            settleAmount = order.settleAmount,
            serviceFee = order.serviceFee,
            additionalFee = order.additionalFee,
            taxAmount = order.taxAmount,
            goodsIncome = order.goodsIncome,
            calculate = order.calculate,
            deskRecordId = order.deskRecordId ?: desk?.id,
            deskId = order.deskId ?: desk?.deskId,
            deskAreaId = order.deskAreaId,
            dinerNumber = desk?.dinerNumber,
            deskRecordOrderId = desk?.orderId,
            deskRecordStatus = desk?.status ?: desk?.isRuntimeActive(),
            deskRecordDeptId = desk?.deptId,
            memberId = desk?.memberId,
            memberText = desk?.memberText,
            serviceStaffText = desk?.serviceStaffText,
            openDeskRemarkText = desk?.openDeskRemarkText,
            deskRecordCloseTime = desk?.closeTime,
            deskOrderFlowStatus = desk?.orderFlowStatus,
            deskFlowStatus = desk?.deskFlowStatus,
            deskRecordOrderType = desk?.orderType,
            deskRecordCreateBy = desk?.createBy,
            deskRecordCreateTime = desk?.createTime,
            deskRecordUpdateBy = desk?.updateBy,
            deskRecordUpdateTime = desk?.updateTime,
            deskRecordDeleted = desk?.isDeleted == true,
            deskRecordDeletedAt = desk?.deletedAt,
            remark = order.remark,
            phone = order.phone,
            discountType = order.discountType,
            discountValue = order.discountValue,
            discountDiffAmount = order.discountDiffAmount,
            serviceRate = order.serviceRate,
            taxNo = order.taxNo,
            additionalFeeItem = order.additionalFeeItem,
            handoverId = order.handoverId,
            billingDate = order.billingDate,
            deviceSn = order.deviceSn,
            receptionPay = order.receptionPay,
            payType = OrderPaymentSummaryPolicy.aggregatePayTypes(bundle.payments),
            reason = order.reason,
            mealEndTime = order.mealEndTime,
            settleTime = order.settleTime,
            revision = order.revision,
            createBy = order.createBy,
            createTime = order.createTime,
            updateBy = order.updateBy,
            updateTime = order.updateTime,
            autoSettle = order.autoSettle,
            settleUserId = order.settleUserId,
            settleSource = order.settleSource,
            locked = order.locked,
            reported = order.reported,
        )

        // Each detail needs its own id, or the whole build fails with IllegalStateException;
        // orderId falls back to the order's id. approveStatus must resolve through
        // OrderApprovalStatus.fromValue, or requireNotNull throws IllegalArgumentException with
        // the raw value in the message. The enum constant's name, not the stored value, goes on
        // the wire, and decode passes that text back through fromValue.
        val detailPayload = bundle.details.map { detail ->
            OrderSyncDetail(
                id = detail.id ?: error("Order detail id is required for sync."),
                orderId = detail.orderId ?: orderId,
                sourceSn = detail.sourceSn,
                source = detail.source,
                lotNum = detail.lotNum,
                lotTime = detail.lotTime,
                action = detail.action,
                remark = detail.remark,
                approveStatus = requireNotNull(
                    OrderApprovalStatus.fromValue(detail.approveStatus),
                ) { "Order detail approval status is invalid: ${detail.approveStatus}" }.name,
                auditName = detail.auditName,
                auditTime = detail.auditTime,
                deptId = detail.deptId,
                createBy = detail.createBy,
                updateBy = detail.updateBy,
                createTime = detail.createTime,
                updateTime = detail.updateTime,
            )
        }

        // Items are copied field for field. Only id is required, and orderId falls back to the
        // order id. Other nulls are kept, and because encode uses WriteMapNullValue they appear as
        // explicit JSON nulls. On arrival, toBundle fills some of them, such as detailId, code,
        // usedDiscount and the meal and refund counts, from other fields.
        val itemPayload = bundle.items.map { item ->
            OrderSyncItem(
                id = item.id ?: error("Order item id is required for sync."),
                goodsId = item.goodsId,
                categoryId = item.categoryId,
                code = item.code,
                stallId = item.stallId,
                name = item.name,
                specName = item.specName,
                price = item.price,
                discountPrice = item.discountPrice,
                discountStatus = item.discountStatus,
                hasSpecification = item.hasSpecification,
                hasIngredient = item.hasIngredient,
                hasPractice = item.hasPractice,
                requiredPractice = item.requiredPractice,
                practiceMultiple = item.practiceMultiple,
                weightDishes = item.weightDishes,
                exclusive = item.exclusive,
                tempPriceChange = item.tempPriceChange,
                usedDiscount = item.usedDiscount,
                serveMeal = item.serveMeal,
                ingredientLimit = item.ingredientLimit,
                discountRate = item.discountRate,
                vipPrice = item.vipPrice,
                unitId = item.unitId,
                description = item.description,
                ingredientItems = item.ingredientItems,
                practiceItems = item.practiceItems,
                cover = item.cover,
                specId = item.specId,
                practiceAmount = item.practiceAmount,
                ingredientAmount = item.ingredientAmount,
                remark = item.remark,
                orderId = item.orderId ?: orderId,
                detailId = item.detailId,
                kdsProcess = item.kdsProcess,
                quantity = item.quantity,
                refundCount = item.refundCount,
                makeTime = item.makeTime,
                maxCount = item.maxCount,
                dateRange = item.dateRange,
                weekRange = item.weekRange,
                timeRange = item.timeRange,
                minCount = item.minCount,
                incrementCount = item.incrementCount,
                categoryName = item.categoryName,
                unitName = item.unitName,
                mealEndTime = item.mealEndTime,
                mealedCount = item.mealedCount,
                rushStatus = item.rushStatus,
                rushTime = item.rushTime,
                deptId = item.deptId,
                createBy = item.createBy,
                updateBy = item.updateBy,
                createTime = item.createTime,
                updateTime = item.updateTime,
            )
        }

        // Package items follow the same rules as goods items: a missing id aborts the build, and a
        // missing orderId takes the order's id. The items field is passed as stored, and decode
        // reads it back with getString.
        val packagePayload = bundle.packageItems.map { packageItem ->
            OrderSyncPackageItem(
                id = packageItem.id ?: error("Order package item id is required for sync."),
                detailId = packageItem.detailId,
                packageId = packageItem.packageId,
                code = packageItem.code,
                name = packageItem.name,
                status = packageItem.status,
                price = packageItem.price,
                categoryId = packageItem.categoryId,
                remark = packageItem.remark,
                orderId = packageItem.orderId ?: orderId,
                categoryName = packageItem.categoryName,
                serveMeal = packageItem.serveMeal,
                cover = packageItem.cover,
                mealEndTime = packageItem.mealEndTime,
                quantity = packageItem.quantity,
                mealedCount = packageItem.mealedCount,
                refundCount = packageItem.refundCount,
                deptId = packageItem.deptId,
                items = packageItem.items,
                createBy = packageItem.createBy,
                updateBy = packageItem.updateBy,
                createTime = packageItem.createTime,
                updateTime = packageItem.updateTime,
                kdsProcess = packageItem.kdsProcess,
            )
        }

        // payStatus is normalised through PayStatus.fromValue. A status that fromValue maps is
        // sent as its enum's value; one it does not map is sent as null instead of failing the
        // build. toBundle applies the same normalisation again when it rebuilds the payment
        // entity.
        val paymentPayload = bundle.payments.map { payment ->
            OrderSyncPayment(
                id = payment.id ?: error("Order payment id is required for sync."),
                orderId = payment.orderId ?: orderId,
                payNo = payment.payNo,
                payStatus = PayStatus.fromValue(payment.payStatus)?.value,
                totalAmount = payment.totalAmount,
                payType = payment.payType,
                channelType = payment.channelType,
                qrCode = payment.qrCode,
                payTime = payment.payTime,
                expireTime = payment.expireTime,
                remark = payment.remark,
                deptId = payment.deptId,
                createBy = payment.createBy,
                createTime = payment.createTime,
                updateBy = payment.updateBy,
                updateTime = payment.updateTime,
                payTypeName = payment.payTypeName,
                paySource = payment.paySource,
                vipMemId = payment.vipMemId,
                source = payment.source,
                feeRate = payment.feeRate,
                feeAmount = payment.feeAmount,
                routingType = payment.routingType,
                targetId = payment.targetId,
                handoverId = payment.handoverId,
                collectionStaffId = payment.collectionStaffId,
                collectionStaffName = payment.collectionStaffName,
                collectionSourceSn = payment.collectionSourceSn,
                refundStaffId = payment.refundStaffId,
                refundStaffName = payment.refundStaffName,
                refundSourceSn = payment.refundSourceSn,
                confirmedChangeAmount = payment.confirmedChangeAmount,
                confirmedChangeTime = payment.confirmedChangeTime,
                refundedAmount = payment.refundedAmount,
            )
        }

        // A transaction needs both its own id and its parent paymentId, and either one missing
        // aborts with IllegalStateException. Transactions carry no orderId, so the order id is not
        // filled in here.
        val paymentTransactionPayload = bundle.paymentTransactions.map { transaction ->
            OrderSyncPaymentTransaction(
                id = transaction.id ?: error("Order payment transaction id is required for sync."),
                paymentId = transaction.paymentId ?: error("Order payment transaction parent id is required for sync."),
                transactionId = transaction.transactionId,
                channel = transaction.channel,
                transactionState = transaction.transactionState,
                payStatus = transaction.payStatus,
                codeUrl = transaction.codeUrl,
                payAppName = transaction.payAppName,
                callbackMsg = transaction.callbackMsg,
                actualFee = transaction.actualFee,
                totalFee = transaction.totalFee,
                subMchId = transaction.subMchId,
                createTime = transaction.createTime,
                updateTime = transaction.updateTime,
                deptId = transaction.deptId,
            )
        }

        // Tax records need an id and take the order id when their own orderId is null. On arrival,
        // decode accepts their status only as a JSON boolean or null.
        val taxRecordPayload = bundle.taxRecords.map { record ->
            OrderSyncTaxRecord(
                id = record.id ?: error("Order tax record id is required for sync."),
                status = record.status,
                orderId = record.orderId ?: orderId,
                taxId = record.taxId,
                taxName = record.taxName,
                taxAmount = record.taxAmount,
                deptId = record.deptId,
                createBy = record.createBy,
                createTime = record.createTime,
            )
        }

        // Additional-fee records use the same id and orderId rules as tax records. decode,
        // however, reads their status through syncBoolean rather than the strict boolean check it
        // applies to tax records.
        val additionalRecordPayload = bundle.additionalRecords.map { record ->
            OrderSyncAdditionalRecord(
                id = record.id ?: error("Order additional record id is required for sync."),
                status = record.status,
                orderId = record.orderId ?: orderId,
                additionalId = record.additionalId,
                additionalName = record.additionalName,
                additionalAmount = record.additionalAmount,
                deptId = record.deptId,
                createBy = record.createBy,
                createTime = record.createTime,
            )
        }

        // Processes come from the bundle returned by requireComplete, not from the input bundle,
        // and their ids are copied without the null check the other sections apply. On decode they
        // are parsed by parseProcess, which rejects processType, operationSource and orderType
        // values it cannot map.
        val processPayload = sourceBundle.processes.map { process ->
            OrderSyncProcess(
                id = process.id,
                orderId = process.orderId,
                recordId = process.recordId,
                goodsId = process.goodsId,
                goodsSnapshotId = process.goodsSnapshotId,
                deptId = process.deptId,
                operatorId = process.operatorId,
                authorizerId = process.authorizerId,
                reasonId = process.reasonId,
                orderSn = process.orderSn,
                processType = process.processType,
                operationSource = process.operationSource,
                createBy = process.createBy,
                createTime = process.createTime,
                description = process.description,
                operatorName = process.operatorName,
                authorizerName = process.authorizerName,
                authorizationTime = process.authorizationTime,
                reasonType = process.reasonType,
                reasonText = process.reasonText,
                reasonRemark = process.reasonRemark,
                orderType = process.orderType,
                settleTime = process.settleTime,
                businessDate = process.businessDate,
                sourceDeskName = process.sourceDeskName,
                targetDeskName = process.targetDeskName,
                operationQuantity = process.operationQuantity,
                orderAmount = process.orderAmount,
                impactAmount = process.impactAmount,
                beforeAmount = process.beforeAmount,
                afterAmount = process.afterAmount,
            )
        }

        // commandId starts out empty and is replaced in the return statement, so the id is
        // computed over JSON in which commandId is "". requireCommandId recomputes the id from
        // received text that carries the filled id, so the check can only pass if
        // OrderSyncCommandId.fromJson gives the same result for both texts.
        val envelope = OrderSyncEnvelope(
            taskType = "order_sync",
            sourceSn = sourceSn,
            sourceDisplayName = sourceDisplayName,
            sentAt = sentAt,
            masterDataVersion = masterDataVersion,
            commandId = "",
            leaderSn = commandLeaderSn,
            leaderEpoch = commandLeaderEpoch,
            leaderLeaseId = commandLeaderLeaseId,
            order = orderPayload,
            items = itemPayload,
            packageItems = packagePayload,
            details = detailPayload,
            payments = paymentPayload,
            paymentTransactions = paymentTransactionPayload,
            taxRecords = taxRecordPayload,
            additionalRecords = additionalRecordPayload,
            processes = processPayload,
            processPersistence = sourceBundle.processPersistence,
            mutationReceipts = bundle.mutationReceipts,
            kdsStates = bundle.kdsStates,
            inventorySnapshots = bundle.inventorySnapshots,
            inventoryConsumptionJson = bundle.inventoryConsumptionJson,
            orderFlowConfig = bundle.orderFlowConfig,
            heldOrder = bundle.heldOrder,
            closedDeskRecords = bundle.closedDeskRecords,
            retainedVoid = bundle.retainedVoid,
            incompleteInventoryWarnings = bundle.incompleteInventoryWarnings,
        )
        // The returned envelope is a copy that holds the computed id. The JSON produced here is
        // used only to compute that id and is then dropped, so a caller that sends the envelope
        // must call encode again.
        return envelope.copy(commandId = OrderSyncCommandId.fromJson(encode(envelope)))
    }

    /** 将信封序列化为 JSON 字符串。 */
    fun encode(envelope: OrderSyncEnvelope): String {
        // The filter writes kdsStates in their stored form and leaves out the inventory warning
        // fields that arrived missing, so decode reads both back as they were.
        val serializeFilter = OrderSyncEnvelopeSerializeFilter()
        // WriteMapNullValue writes null properties as explicit nulls instead of dropping them, so
        // every key is present in the text. The global SerializeConfig is used, so serializers
        // registered there also apply to the envelope and its rows.
        return JSON.toJSONString(
            envelope,
            SerializeConfig.getGlobalInstance(),
            arrayOf<SerializeFilter>(serializeFilter),
            SerializerFeature.WriteMapNullValue,
        )
    }

    /**
     * Checks that the envelope's commandId has the expected shape and equals the
     * id computed from the payload; returns the computed id.
     */
    fun requireCommandId(content: String, envelope: OrderSyncEnvelope): String {
        // The expected id is derived from the exact received text, so it only means something when
        // content is the same string the envelope was decoded from.
        val canonical = OrderSyncCommandId.fromJson(content)
        // Three conditions must hold together: the id starts with order-command-, is exactly 78
        // characters long, and is byte-equal to the recomputed id. MessageDigest.isEqual compares
        // the UTF-8 bytes without stopping at the first difference. An envelope decoded from JSON
        // with no commandId holds "" here and fails the prefix test. Any failure throws
        // IllegalArgumentException.
        require(
            envelope.commandId.startsWith("order-command-") &&
                envelope.commandId.length == 78 &&
                MessageDigest.isEqual(
                    envelope.commandId.toByteArray(Charsets.UTF_8),
                    canonical.toByteArray(Charsets.UTF_8),
                ),
        ) { "Order sync payload commandId does not match its business snapshot" }
        // On success the recomputed id is returned, and it equals envelope.commandId byte for
        // byte.
        return canonical
    }

    /**
     * Turns one element of a JSON array section into a JSONObject. field and index serve only to
     * name the offending element in error messages, for example "Order sync payload items[3] is
     * null."
     */
    fun requireSyncObject(value: Any?, field: String, index: Int): JSONObject {
        // A JSONObject is returned as it is. Any other non-null value, such as a Map, is written
        // to JSON text and parsed back. When that text does not parse as an object, the failure is
        // wrapped in IllegalArgumentException with the original error as its cause, so both
        // failure cases reach the decode caller as IllegalArgumentException.
        return when (value) {
            is JSONObject -> value
            null -> throw IllegalArgumentException("Order sync payload $field[$index] is null.")
            else -> runCatching { JSON.parseObject(JSON.toJSONString(value)) }
                .getOrElse { error ->
                    throw IllegalArgumentException("Order sync payload $field[$index] is not an object.", error)
                }
        }
    }

    /** 将请求信封转换成可落库的完整订单快照。 */
    fun OrderSyncEnvelope.toBundle(): OrderSyncBundle {
        // Checks an envelope against this device's current shop and turns it into entity rows.
        // These locals are plain aliases of the receiver's lists; processes, processPersistence
        // and the other auxiliary sections are read straight from the receiver further down.
        val payment = payments
        val paymentTransaction = paymentTransactions
        val taxRecord = taxRecords
        val additionalRecord = additionalRecords
        val packageItem = packageItems
        val item = items
        val detail = details
        val inventory = inventorySnapshots
        val receipt = mutationReceipts
        val header = order
        // The current shop comes from ShopDataScope, not from the payload, so the same envelope is
        // accepted on one shop's device and rejected on another's. The header must carry a deptId
        // equal to the current shop, or IllegalArgumentException is thrown before any entity is
        // built.
        val currentShopId = ShopDataScope.requireCurrentShopId()
        val headerShopId = header.deptId ?: throw IllegalArgumentException("Order sync payload is missing shop id")
        require(headerShopId == currentShopId) {
            "Order sync shop mismatch: current=$currentShopId, order=$headerShopId"
        }
        // The deptIds of seven child sections are pooled and de-duplicated, so one error message
        // lists every distinct offending value. A child with a null deptId fails the check below,
        // because null never equals the current shop id. Example: current shop 5 and child deptIds
        // 5, 5, null give children=[5, null] and a failure. Process rows and receipts are not in
        // this pool, and inventory rows get their own deptId check further down.
        val childShopIds = buildList {
            addAll(detail.map { it.deptId })
            addAll(item.map { it.deptId })
            addAll(packageItem.map { it.deptId })
            addAll(payment.map { it.deptId })
            addAll(paymentTransaction.map { it.deptId })
            addAll(taxRecord.map { it.deptId })
            addAll(additionalRecord.map { it.deptId })
        }.distinct()
        require(childShopIds.all { it == currentShopId }) {
            "Order sync child shop mismatch: current=$currentShopId, children=$childShopIds"
        }
        // Every receipt's result must point at this order's id. An empty receipt list passes all
        // three receipt checks.
        require(receipt.all { it.result.orderId == header.id }) {
            "Order mutation receipts do not belong to this order or contain duplicate identities"
        }
        // Receipts are identified by the pair of sourceSn and commandId. Two receipts from source
        // A that both carry commandId c1 reduce to one distinct pair, so 1 differs from 2 and the
        // check fails. decode puts "" in place of a missing sourceSn, so receipts with no source
        // are compared under that empty value.
        require(receipt.distinctBy { it.sourceSn to it.result.commandId }.size == receipt.size) {
            "Order mutation receipts do not belong to this order or contain duplicate identities"
        }
        // Holds the payment ids in this snapshot, so the next check can confirm that each
        // PAYMENT_COMMIT receipt refers to a payment that travels with it.
        val paymentIds = payment.map { it.id }.toSet()
        require(
            receipt.all { record ->
                when (record.type) {
                    /**
                     * A PAYMENT_COMMIT receipt must name a payment that is in this snapshot. A null
                     * paymentId makes the membership test false, so the check fails. Every other
                     * receipt type must carry no paymentId at all. The trailing comma leaves room
                     * to add more payment-bearing types to this branch.
                     */
                    OrderMutationType.PAYMENT_COMMIT,
                    -> record.result.paymentId?.toLong() in paymentIds

                    else -> record.result.paymentId == null
                }
            },
        ) {
            "Order mutation receipt payment identity is missing or does not belong to this snapshot"
        }
        // Each inventory row must belong to the current shop and have a non-blank targetType, a
        // positive targetId and a positive version. A null version counts as 0 and therefore
        // fails. decode writes "" when targetType is missing, so such a row is rejected here
        // rather than while parsing.
        require(inventory.all { it.deptId == currentShopId && it.targetType.isNotBlank() && it.targetId > 0L && (it.version ?: 0) > 0 }) {
            "Order causal inventory snapshot is invalid or contains duplicate targets"
        }
        // Rows are keyed by targetType, targetId and specId, the same triple decode uses to key
        // incompleteInventoryWarnings. Rows ("T", 10, 1) and ("T", 10, 2) are both allowed, but a
        // second ("T", 10, 1) makes that group's size 2 and fails the check.
        require(
            inventory
                .groupBy { Triple(it.targetType, it.targetId, it.specId) }
                .all { (_, rows) -> rows.size == 1 },
        ) {
            "Order causal inventory snapshot is invalid or contains duplicate targets"
        }

        // When orderMethod is null it is derived from orderType: DINE_IN gives
        // OrderMethod.DINE_IN, and any other mapped type gives NO_TABLE_IN. diningType is derived
        // the other way: TAKE_OUT gives DiningType.TAKE_OUT, and any other gives DINE_IN. So a
        // TAKE_OUT order with both fields null gets NO_TABLE_IN and TAKE_OUT. Coupon, discount,
        // erase and change amounts default to zero, vipMemId falls back to the desk memberId, and
        // deptId is the current shop, which the earlier check made equal to the header's.
        val orderEntity = OrderInfoEntity(
            id = header.id,
            orderSn = header.orderSn,
            takeNo = header.takeNo,
            orderType = header.orderType,
            orderMethod = header.orderMethod ?: OrderType.fromValue(header.orderType)?.let { type ->
                (if (type == OrderType.DINE_IN) OrderMethod.DINE_IN else OrderMethod.NO_TABLE_IN).apiValue
            },
            diningType = header.diningType ?: OrderType.fromValue(header.orderType)?.let { type ->
                (if (type == OrderType.TAKE_OUT) DiningType.TAKE_OUT else DiningType.DINE_IN).apiValue
            },
            orderStatus = header.orderStatus,
            orderSource = header.orderSource,
            vipMemId = header.vipMemId ?: header.memberId,
            phone = header.phone,
            totalAmount = header.totalAmount,
            couponAmount = header.couponAmount ?: BigDecimal.ZERO,
            discountAmount = header.discountAmount ?: BigDecimal.ZERO,
            payAmount = header.payAmount,
            eraseAmount = header.eraseAmount ?: BigDecimal.ZERO,
            changeAmount = header.changeAmount ?: BigDecimal.ZERO,
            actualAmount = header.actualAmount,
            discountType = header.discountType,
            discountValue = header.discountValue,
            discountDiffAmount = header.discountDiffAmount,
            serviceRate = header.serviceRate,
            serviceFee = header.serviceFee,
            mealEndTime = header.mealEndTime,
            remark = header.remark,
            payType = header.payType,
            deskRecordId = header.deskRecordId,
            deskId = header.deskId,
            deskAreaId = header.deskAreaId,
            taxNo = header.taxNo,
            serviceStaffId = header.serviceStaffId,
            serviceStaffName = header.serviceStaffName,
            additionalFeeItem = header.additionalFeeItem,
            reason = header.reason,
            settleAmount = header.settleAmount,
            settleTime = header.settleTime,
            deptId = currentShopId,
            revision = header.revision,
            createBy = header.createBy,
            createTime = header.createTime,
            updateBy = header.updateBy,
            updateTime = header.updateTime,
            orderMode = header.orderMode,
            additionalFee = header.additionalFee,
            taxAmount = header.taxAmount,
            goodsIncome = header.goodsIncome,
            calculate = header.calculate,
            currencyPoint = header.currencyPoint,
            currencyCalculation = header.currencyCalculation,
            receptionPay = header.receptionPay,
            billingDate = header.billingDate,
            handoverId = header.handoverId,
            reported = header.reported,
            deviceSn = header.deviceSn,
            autoSettle = header.autoSettle,
            settleUserId = header.settleUserId,
            settleSource = header.settleSource,
            locked = header.locked,
        )

        // A desk record is rebuilt only when the header carries deskRecordId. Without it,
        // deskRecord is null even if other desk fields such as dinerNumber or memberText arrived.
        val deskRecordId = header.deskRecordId
        val deskRecordEntity = when {
            // Desk fields fall back to order fields: deptId to the header's shop, orderFlowStatus
            // to orderStatus, orderType to the order's type, and the create and update times to
            // the order's times. deletedAt becomes 0 when absent. Example: a header with an
            // orderStatus and no deskOrderFlowStatus gives the desk record that same status.
            deskRecordId != null -> DeskRecordEntity(
                id = deskRecordId,
                deskId = header.deskId,
                orderId = header.deskRecordOrderId,
                dinerNumber = header.dinerNumber,
                memberId = header.memberId,
                memberText = header.memberText,
                serviceStaffText = header.serviceStaffText,
                openDeskRemarkText = header.openDeskRemarkText,
                closeTime = header.deskRecordCloseTime,
                status = header.deskRecordStatus,
                deptId = header.deskRecordDeptId
                    ?: (header.deptId ?: throw IllegalArgumentException("Order sync desk record is missing shop id")),
                orderFlowStatus = header.deskOrderFlowStatus ?: header.orderStatus,
                deskFlowStatus = header.deskFlowStatus,
                orderType = header.deskRecordOrderType ?: header.orderType,
                createBy = header.deskRecordCreateBy,
                createTime = header.deskRecordCreateTime ?: header.createTime,
                updateBy = header.deskRecordUpdateBy,
                updateTime = header.deskRecordUpdateTime ?: header.updateTime,
                isDeleted = header.deskRecordDeleted,
                deletedAt = header.deskRecordDeletedAt ?: 0L,
            )

            else -> null
        }

        // Details are copied one to one. Only auditName gets a default: a null becomes an empty
        // string.
        val detailEntities = detail.map {
            OrderInfoDetailEntity(
                id = it.id,
                orderId = it.orderId,
                sourceSn = it.sourceSn,
                source = it.source,
                lotNum = it.lotNum,
                lotTime = it.lotTime,
                action = it.action,
                remark = it.remark,
                approveStatus = it.approveStatus,
                auditName = it.auditName ?: "",
                auditTime = it.auditTime,
                deptId = it.deptId,
                createBy = it.createBy,
                createTime = it.createTime,
                updateBy = it.updateBy,
                updateTime = it.updateTime,
            )
        }

        // Goods items get defaults for values the sender may have left null. detailId falls back
        // to orderId, code to goodsId as text, usedDiscount to discountStatus, and mealedCount and
        // refundCount to BigDecimal.ZERO. Example: code null and goodsId 1001 give code "1001"; if
        // both are null, code stays null.
        val itemEntities = item.map {
            OrderGoodsItemEntity(
                id = it.id,
                detailId = it.detailId ?: it.orderId,
                goodsId = it.goodsId,
                name = it.name,
                specName = it.specName,
                categoryId = it.categoryId,
                code = it.code ?: it.goodsId?.toString(),
                price = it.price,
                discountPrice = it.discountPrice,
                vipPrice = it.vipPrice,
                discountStatus = it.discountStatus,
                discountRate = it.discountRate,
                unitId = it.unitId,
                stallId = it.stallId,
                hasSpecification = it.hasSpecification,
                hasIngredient = it.hasIngredient,
                ingredientLimit = it.ingredientLimit,
                hasPractice = it.hasPractice,
                requiredPractice = it.requiredPractice,
                practiceMultiple = it.practiceMultiple,
                weightDishes = it.weightDishes,
                exclusive = it.exclusive,
                ingredientItems = it.ingredientItems,
                practiceItems = it.practiceItems,
                remark = it.remark,
                makeTime = it.makeTime,
                maxCount = it.maxCount,
                dateRange = it.dateRange,
                weekRange = it.weekRange,
                timeRange = it.timeRange,
                tempPriceChange = it.tempPriceChange,
                usedDiscount = it.usedDiscount ?: it.discountStatus,
                minCount = it.minCount,
                incrementCount = it.incrementCount,
                description = it.description,
                orderId = it.orderId,
                categoryName = it.categoryName,
                unitName = it.unitName,
                serveMeal = it.serveMeal,
                kdsProcess = it.kdsProcess,
                mealEndTime = it.mealEndTime,
                quantity = it.quantity,
                mealedCount = it.mealedCount ?: BigDecimal.ZERO,
                refundCount = it.refundCount ?: BigDecimal.ZERO,
                deptId = it.deptId,
                createBy = it.createBy,
                createTime = it.createTime,
                updateBy = it.updateBy,
                updateTime = it.updateTime,
                cover = it.cover,
                specId = it.specId,
                practiceAmount = it.practiceAmount,
                ingredientAmount = it.ingredientAmount,
                rushStatus = it.rushStatus,
                rushTime = it.rushTime,
            )
        }

        // Package items get the same fallbacks as goods items, except that code comes from
        // packageId and the meal and refund counts default to the integer 0, which matches the Int
        // counts decode reads for packages.
        val packageEntities = packageItem.map {
            OrderPackageItemEntity(
                id = it.id,
                detailId = it.detailId ?: it.orderId,
                packageId = it.packageId,
                name = it.name,
                price = it.price,
                categoryId = it.categoryId,
                items = it.items,
                code = it.code ?: it.packageId?.toString(),
                status = it.status,
                remark = it.remark,
                orderId = it.orderId,
                categoryName = it.categoryName,
                serveMeal = it.serveMeal,
                cover = it.cover,
                mealEndTime = it.mealEndTime,
                quantity = it.quantity,
                mealedCount = it.mealedCount ?: 0,
                refundCount = it.refundCount ?: 0,
                deptId = it.deptId,
                createBy = it.createBy,
                createTime = it.createTime,
                updateBy = it.updateBy,
                updateTime = it.updateTime,
                kdsProcess = it.kdsProcess,
            )
        }

        // payStatus goes through PayStatus.fromValue once more, so a status it cannot map becomes
        // null in the stored entity, as it does when the envelope is built.
        val paymentEntities = payment.map {
            OrderPaymentEntity(
                id = it.id,
                orderId = it.orderId,
                payNo = it.payNo,
                payStatus = PayStatus.fromValue(it.payStatus)?.value,
                totalAmount = it.totalAmount,
                payType = it.payType,
                channelType = it.channelType,
                qrCode = it.qrCode,
                payTime = it.payTime,
                expireTime = it.expireTime,
                remark = it.remark,
                deptId = it.deptId,
                createBy = it.createBy,
                createTime = it.createTime,
                updateBy = it.updateBy,
                updateTime = it.updateTime,
                payTypeName = it.payTypeName,
                paySource = it.paySource,
                vipMemId = it.vipMemId,
                source = it.source,
                feeRate = it.feeRate,
                feeAmount = it.feeAmount,
                routingType = it.routingType,
                targetId = it.targetId,
                handoverId = it.handoverId,
                collectionStaffId = it.collectionStaffId,
                collectionStaffName = it.collectionStaffName,
                collectionSourceSn = it.collectionSourceSn,
                refundStaffId = it.refundStaffId,
                refundStaffName = it.refundStaffName,
                refundSourceSn = it.refundSourceSn,
                confirmedChangeAmount = it.confirmedChangeAmount,
                confirmedChangeTime = it.confirmedChangeTime,
                refundedAmount = it.refundedAmount,
            )
        }

        // Tax records, transactions and additional records are copied without defaults. Their shop
        // ids were already checked in the pooled child check above.
        val taxRecordEntities = taxRecord.map {
            OrderTaxRecordEntity(
                id = it.id,
                status = it.status,
                orderId = it.orderId,
                taxId = it.taxId,
                taxName = it.taxName,
                taxAmount = it.taxAmount,
                deptId = it.deptId,
                createBy = it.createBy,
                createTime = it.createTime,
            )
        }

        // paymentId is copied as received. toBundle itself does not compare it with the ids in
        // paymentIds, which only the receipt check uses.
        val paymentTransactionEntities = paymentTransaction.map {
            OrderPaymentTransactionEntity(
                id = it.id,
                paymentId = it.paymentId,
                transactionId = it.transactionId,
                channel = it.channel,
                transactionState = it.transactionState,
                payStatus = it.payStatus,
                codeUrl = it.codeUrl,
                payAppName = it.payAppName,
                callbackMsg = it.callbackMsg,
                actualFee = it.actualFee,
                totalFee = it.totalFee,
                subMchId = it.subMchId,
                createTime = it.createTime,
                updateTime = it.updateTime,
                deptId = it.deptId,
            )
        }

        val additionalRecordEntities = additionalRecord.map {
            OrderAdditionalRecordEntity(
                id = it.id,
                status = it.status,
                orderId = it.orderId,
                additionalId = it.additionalId,
                additionalName = it.additionalName,
                additionalAmount = it.additionalAmount,
                deptId = it.deptId,
                createBy = it.createBy,
                createTime = it.createTime,
            )
        }

        // Process rows are copied as parsed, and their deptId is not compared with the current
        // shop here.
        val processEntities = processes.map {
            OrderProcessEntity(
                id = it.id,
                recordId = it.recordId,
                createBy = it.createBy,
                createTime = it.createTime,
                description = it.description,
                orderId = it.orderId,
                operatorId = it.operatorId,
                operatorName = it.operatorName,
                orderSn = it.orderSn,
                goodsId = it.goodsId,
                goodsSnapshotId = it.goodsSnapshotId,
                operationQuantity = it.operationQuantity,
                authorizerId = it.authorizerId,
                authorizerName = it.authorizerName,
                authorizationTime = it.authorizationTime,
                processType = it.processType,
                operationSource = it.operationSource,
                reasonId = it.reasonId,
                reasonType = it.reasonType,
                reasonText = it.reasonText,
                reasonRemark = it.reasonRemark,
                orderType = it.orderType,
                settleTime = it.settleTime,
                businessDate = it.businessDate,
                deptId = it.deptId,
                sourceDeskName = it.sourceDeskName,
                targetDeskName = it.targetDeskName,
                orderAmount = it.orderAmount,
                impactAmount = it.impactAmount,
                beforeAmount = it.beforeAmount,
                afterAmount = it.afterAmount,
            )
        }

        // The order's payType is replaced by the aggregate computed from the rebuilt payment
        // entities, so the header's payType is discarded in favour of what the payment rows imply.
        // The finished bundle is passed through requireComplete with the current shop id, the same
        // call buildEnvelope makes with the sender's shop. Receipts, KDS states, inventory
        // snapshots, the held order, closed desk records and the other auxiliary sections are
        // handed on unchanged.
        return requireComplete(OrderSyncBundle(
            order = orderEntity.copy(payType = OrderPaymentSummaryPolicy.aggregatePayTypes(paymentEntities)),
            deskRecord = deskRecordEntity,
            details = detailEntities,
            items = itemEntities,
            packageItems = packageEntities,
            payments = paymentEntities,
            paymentTransactions = paymentTransactionEntities,
            taxRecords = taxRecordEntities,
            additionalRecords = additionalRecordEntities,
            processes = processEntities,
            processPersistence = processPersistence,
            mutationReceipts = mutationReceipts,
            kdsStates = kdsStates,
            inventorySnapshots = inventorySnapshots,
            inventoryConsumptionJson = inventoryConsumptionJson,
            orderFlowConfig = orderFlowConfig,
            heldOrder = heldOrder,
            closedDeskRecords = closedDeskRecords,
            retainedVoid = retainedVoid,
            incompleteInventoryWarnings = incompleteInventoryWarnings,
        ), currentShopId)
    }

    /** 解析 JSON 字符串为请求信封。 */
    fun decode(content: String): OrderSyncEnvelope {
        // decode turns wire JSON back into an envelope but checks neither commandId nor shop;
        // those checks belong to requireCommandId and toBundle. Malformed JSON makes parseObject
        // throw before anything is read.
        val root = JSON.parseObject(content)
        // For each inventory target, this map holds the warning settings of a row that arrived
        // without warningEnabled or warningPercent. It is returned as incompleteInventoryWarnings
        // and is keyed by the same triple that toBundle uses in its duplicate check.
        val parsedInventory = mutableMapOf<Triple<String?, Long?, Long?>, GoodsInventorySnapshotWarnings>()
        // Each inventory row is first built with warningEnabled true and warningPercent 20, then
        // passed through warnings.applyTo with no old entity, and that result is the row kept. A
        // missing targetType becomes "" and a missing isSpec becomes false.
        val inventory = root.syncArray("inventorySnapshots")?.mapIndexed { index, value ->
            requireSyncObject(value, "inventorySnapshots", index).let { row ->
                val warnings = GoodsInventorySnapshotWarnings(
                    enabled = row.syncBoolean("warningEnabled"),
                    percent = row.syncInt("warningPercent"),
                )
                val parsed = warnings.applyTo(
                    GoodsInventoryEntity(
                        deptId = row.syncLongValue("deptId"),
                        targetType = row.getString("targetType").orEmpty(),
                        targetId = row.syncLongValue("targetId"),
                        specId = row.syncLongValue("specId"),
                        isSpec = row.syncBoolean("isSpec") ?: false,
                        goodsName = row.getString("goodsName"),
                        specName = row.getString("specName"),
                        count = row.getBigDecimal("count"),
                        version = row.syncInt("version"),
                        deductCount = row.getBigDecimal("deductCount"),
                        remainToday = row.getBigDecimal("remainToday"),
                        inventoryMode = row.getString("inventoryMode"),
                        dailyLimit = row.getBigDecimal("dailyLimit"),
                        warningEnabled = true,
                        warningPercent = 20,
                    ),
                    oldEntity = null,
                )
                // 预警配置缺失时记录该库存目标，改用已保存的预警配置。
                if (warnings.enabled == null || warnings.percent == null) {
                    // The key is taken from the entity after applyTo, so it matches the rows that
                    // end up in inventorySnapshots. A row is recorded when either warning field is
                    // missing, and a row missing both is recorded in the same way.
                    parsedInventory[Triple(parsed.targetType, parsed.targetId, parsed.specId)] = warnings
                    // The warning logs the commandId, which prints as null when absent, together
                    // with the whole raw row.
                    CoreLogger.w(
                        "OrderSyncCodec",
                        "订单库存快照缺少预警配置，使用已保存配置 commandId=${root.getString("commandId")} row=$row",
                    )
                }
                // The row is kept whether or not its warning settings were complete; an incomplete
                // row is recorded, not rejected.
                parsed
            }
        }.orEmpty()
        // Top-level strings that are missing become "". Example: content with no commandId decodes
        // with commandId "", and requireCommandId then rejects it because it lacks the prefix.
        return OrderSyncEnvelope(
            taskType = root.getString("taskType").orEmpty(),
            sourceSn = root.getString("sourceSn").orEmpty(),
            sourceDisplayName = root.getString("sourceDisplayName").orEmpty(),
            sentAt = root.getString("sentAt").orEmpty(),
            masterDataVersion = root.syncLongValue("masterDataVersion"),
            commandId = root.getString("commandId").orEmpty(),
            leaderSn = root.getString("leaderSn").orEmpty(),
            leaderEpoch = root.syncLongValue("leaderEpoch"),
            leaderLeaseId = root.getString("leaderLeaseId").orEmpty(),
            order = run {
                // The order object must be present, whereas details, items, payments and the other
                // array sections read here with syncArray decode to an empty list when absent.
                val order = root.syncObject("order")
                    ?: throw IllegalArgumentException("Order sync payload missing order object.")
                // orderType must map through OrderType.fromValue, or decoding fails. The mapped
                // apiValue replaces the raw text, and toBundle's orderMethod and diningType
                // fallbacks later map it again.
                val orderType = requireNotNull(OrderType.fromValue(order.getString("orderType"))) {
                    "Order sync payload contains invalid order type: ${order.getString("orderType").orEmpty()}"
                }
                // currencyPoint is required and must fall in the range 0 until 4, so 2 passes and
                // 4 throws IllegalArgumentException. currencyCalculation must match a
                // ShopCurrencyCalculation entry's value. deskRecordDeleted reads false when
                // absent, through getBooleanValue, and reported defaults to false.
                OrderSyncOrder(
                    id = order.syncLongValue("id"),
                    orderSn = order.getString("orderSn"),
                    takeNo = order.getString("takeNo"),
                    orderType = orderType.apiValue,
                    orderMethod = order.getString("orderMethod"),
                    diningType = order.getString("diningType"),
                    orderStatus = order.getString("orderStatus"),
                    orderSource = order.getString("orderSource"),
                    orderMode = order.getString("orderMode"),
                    currencyPoint = (
                        order.syncInt("currencyPoint")
                            ?: throw IllegalArgumentException("Order sync payload missing currencyPoint")
                        ).also { require(it in 0 until 4) { "Order sync currencyPoint out of range: $it" } },
                    currencyCalculation = requireNotNull(
                        ShopCurrencyCalculation.entries.firstOrNull {
                            // Each entry's value is compared for equality with the received
                            // string, so a value that differs in case or spacing matches no entry,
                            // and the surrounding requireNotNull throws.
                            it.value == order.getString("currencyCalculation")
                        },
                    ) { "Order sync payload contains invalid currencyCalculation" }.value,
                    deptId = order.syncLong("deptId"),
                    serviceStaffId = order.syncLong("serviceStaffId"),
                    serviceStaffName = order.getString("serviceStaffName"),
                    vipMemId = order.syncLong("vipMemId"),
                    totalAmount = order.getBigDecimal("totalAmount"),
                    couponAmount = order.getBigDecimal("couponAmount"),
                    discountAmount = order.getBigDecimal("discountAmount"),
                    payAmount = order.getBigDecimal("payAmount"),
                    eraseAmount = order.getBigDecimal("eraseAmount"),
                    changeAmount = order.getBigDecimal("changeAmount"),
                    actualAmount = order.getBigDecimal("actualAmount"),
                    settleAmount = order.getBigDecimal("settleAmount"),
                    serviceFee = order.getBigDecimal("serviceFee"),
                    additionalFee = order.getBigDecimal("additionalFee"),
                    taxAmount = order.getBigDecimal("taxAmount"),
                    goodsIncome = order.getBigDecimal("goodsIncome"),
                    calculate = order.syncBoolean("calculate"),
                    deskRecordId = order.syncLong("deskRecordId"),
                    deskId = order.syncLong("deskId"),
                    deskAreaId = order.syncLong("deskAreaId"),
                    dinerNumber = order.syncInt("dinerNumber"),
                    deskRecordOrderId = order.syncLong("deskRecordOrderId"),
                    deskRecordStatus = order.syncBoolean("deskRecordStatus"),
                    deskRecordDeptId = order.syncLong("deskRecordDeptId"),
                    memberId = order.syncLong("memberId"),
                    memberText = order.getString("memberText"),
                    serviceStaffText = order.getString("serviceStaffText"),
                    openDeskRemarkText = order.getString("openDeskRemarkText"),
                    deskRecordCloseTime = order.getString("deskRecordCloseTime"),
                    deskOrderFlowStatus = order.getString("deskOrderFlowStatus"),
                    deskFlowStatus = order.getString("deskFlowStatus"),
                    deskRecordOrderType = order.getString("deskRecordOrderType"),
                    deskRecordCreateBy = order.getString("deskRecordCreateBy"),
                    deskRecordCreateTime = order.getString("deskRecordCreateTime"),
                    deskRecordUpdateBy = order.getString("deskRecordUpdateBy"),
                    deskRecordUpdateTime = order.getString("deskRecordUpdateTime"),
                    deskRecordDeleted = order.getBooleanValue("deskRecordDeleted"),
                    deskRecordDeletedAt = order.syncLong("deskRecordDeletedAt"),
                    remark = order.getString("remark"),
                    phone = order.getString("phone"),
                    discountType = order.getString("discountType"),
                    discountValue = order.getBigDecimal("discountValue"),
                    discountDiffAmount = order.getBigDecimal("discountDiffAmount"),
                    serviceRate = order.getBigDecimal("serviceRate"),
                    taxNo = order.getString("taxNo"),
                    additionalFeeItem = order.getString("additionalFeeItem"),
                    handoverId = order.syncLong("handoverId"),
                    billingDate = order.getString("billingDate"),
                    deviceSn = order.getString("deviceSn"),
                    receptionPay = order.syncBoolean("receptionPay"),
                    payType = order.getString("payType"),
                    reason = order.getString("reason"),
                    mealEndTime = order.getString("mealEndTime"),
                    settleTime = order.getString("settleTime"),
                    revision = order.syncInt("revision"),
                    createBy = order.getString("createBy"),
                    createTime = order.getString("createTime"),
                    updateBy = order.getString("updateBy"),
                    updateTime = order.getString("updateTime"),
                    autoSettle = order.syncBoolean("autoSettle"),
                    settleUserId = order.syncLong("settleUserId"),
                    settleSource = order.getString("settleSource"),
                    locked = order.syncBoolean("locked"),
                    reported = order.syncBoolean("reported") ?: false,
                )
            },
            details = root.syncArray("details")?.mapIndexed { index, value ->
                requireSyncObject(value, "details", index).let { detail ->
                    OrderSyncDetail(
                        id = detail.syncLongValue("id"),
                        orderId = detail.syncLongValue("orderId"),
                        sourceSn = detail.getString("sourceSn"),
                        source = detail.getString("source"),
                        lotNum = detail.syncInt("lotNum"),
                        lotTime = detail.getString("lotTime"),
                        action = detail.getString("action"),
                        remark = detail.getString("remark"),
                        approveStatus = requireNotNull(
                            OrderApprovalStatus.fromValue(detail.getString("approveStatus")),
                        ) { "Order detail approval status is invalid: ${detail.getString("approveStatus")}" }.name,
                        auditName = detail.getString("auditName"),
                        auditTime = detail.getString("auditTime"),
                        deptId = detail.syncLong("deptId"),
                        createBy = detail.getString("createBy"),
                        updateBy = detail.getString("updateBy"),
                        createTime = detail.getString("createTime"),
                        updateTime = detail.getString("updateTime"),
                    )
                }
            }.orEmpty(),
            items = root.syncArray("items")?.mapIndexed { index, value ->
                requireSyncObject(value, "items", index).let { item ->
                    OrderSyncItem(
                        id = item.syncLongValue("id"),
                        goodsId = item.syncLong("goodsId"),
                        categoryId = item.syncLong("categoryId"),
                        code = item.getString("code"),
                        stallId = item.syncLong("stallId"),
                        name = item.getString("name"),
                        specName = item.getString("specName"),
                        price = item.getBigDecimal("price"),
                        discountPrice = item.getBigDecimal("discountPrice"),
                        tempPriceChange = item.syncBoolean("tempPriceChange"),
                        usedDiscount = item.syncBoolean("usedDiscount"),
                        discountRate = item.syncInt("discountRate"),
                        discountStatus = item.syncBoolean("discountStatus"),
                        minCount = item.syncInt("minCount"),
                        incrementCount = item.syncInt("incrementCount"),
                        vipPrice = item.getBigDecimal("vipPrice"),
                        unitId = item.syncLong("unitId"),
                        description = item.getString("description"),
                        ingredientItems = item.getString("ingredientItems"),
                        practiceItems = item.getString("practiceItems"),
                        hasSpecification = item.syncBoolean("hasSpecification"),
                        hasIngredient = item.syncBoolean("hasIngredient"),
                        ingredientLimit = item.syncBoolean("ingredientLimit"),
                        hasPractice = item.syncBoolean("hasPractice"),
                        requiredPractice = item.syncBoolean("requiredPractice"),
                        practiceMultiple = item.syncBoolean("practiceMultiple"),
                        weightDishes = item.syncBoolean("weightDishes"),
                        exclusive = item.syncBoolean("exclusive"),
                        serveMeal = item.syncBoolean("serveMeal"),
                        mealedCount = item.getBigDecimal("mealedCount"),
                        refundCount = item.getBigDecimal("refundCount"),
                        remark = item.getString("remark"),
                        makeTime = item.syncInt("makeTime"),
                        maxCount = item.syncInt("maxCount"),
                        dateRange = item.getString("dateRange"),
                        weekRange = item.getString("weekRange"),
                        timeRange = item.getString("timeRange"),
                        orderId = item.syncLongValue("orderId"),
                        detailId = item.syncLong("detailId"),
                        categoryName = item.getString("categoryName"),
                        unitName = item.getString("unitName"),
                        quantity = item.getBigDecimal("quantity"),
                        kdsProcess = item.getString("kdsProcess"),
                        mealEndTime = item.getString("mealEndTime"),
                        deptId = item.syncLong("deptId"),
                        createBy = item.getString("createBy"),
                        createTime = item.getString("createTime"),
                        updateBy = item.getString("updateBy"),
                        updateTime = item.getString("updateTime"),
                        cover = item.getString("cover"),
                        specId = item.syncLong("specId"),
                        practiceAmount = item.getBigDecimal("practiceAmount"),
                        ingredientAmount = item.getBigDecimal("ingredientAmount"),
                        rushStatus = item.syncBoolean("rushStatus"),
                        rushTime = item.getString("rushTime"),
                    )
                }
            }.orEmpty(),
            packageItems = root.syncArray("packageItems")?.mapIndexed { index, value ->
                requireSyncObject(value, "packageItems", index).let { item ->
                    OrderSyncPackageItem(
                        id = item.syncLongValue("id"),
                        detailId = item.syncLong("detailId"),
                        packageId = item.syncLong("packageId"),
                        code = item.getString("code"),
                        name = item.getString("name"),
                        status = item.syncBoolean("status"),
                        price = item.getBigDecimal("price"),
                        categoryId = item.syncLong("categoryId"),
                        remark = item.getString("remark"),
                        orderId = item.syncLongValue("orderId"),
                        categoryName = item.getString("categoryName"),
                        serveMeal = item.syncBoolean("serveMeal"),
                        cover = item.getString("cover"),
                        mealEndTime = item.getString("mealEndTime"),
                        quantity = item.syncInt("quantity"),
                        mealedCount = item.syncInt("mealedCount"),
                        refundCount = item.syncInt("refundCount"),
                        deptId = item.syncLong("deptId"),
                        items = item.getString("items"),
                        createBy = item.getString("createBy"),
                        updateBy = item.getString("updateBy"),
                        createTime = item.getString("createTime"),
                        updateTime = item.getString("updateTime"),
                        kdsProcess = item.getString("kdsProcess"),
                    )
                }
            }.orEmpty(),
            payments = root.syncArray("payments")?.mapIndexed { index, value ->
                requireSyncObject(value, "payments", index).let { payment ->
                    OrderSyncPayment(
                        id = payment.syncLongValue("id"),
                        orderId = payment.syncLong("orderId"),
                        payNo = payment.getString("payNo"),
                        payStatus = PayStatus.fromValue(payment.getString("payStatus"))?.value,
                        totalAmount = payment.getBigDecimal("totalAmount"),
                        payType = payment.getString("payType"),
                        channelType = payment.getString("channelType"),
                        qrCode = payment.getString("qrCode"),
                        payTime = payment.getString("payTime"),
                        expireTime = payment.getString("expireTime"),
                        remark = payment.getString("remark"),
                        deptId = payment.syncLong("deptId"),
                        createBy = payment.getString("createBy"),
                        createTime = payment.getString("createTime"),
                        updateBy = payment.getString("updateBy"),
                        updateTime = payment.getString("updateTime"),
                        payTypeName = payment.getString("payTypeName"),
                        paySource = payment.getString("paySource"),
                        vipMemId = payment.syncLong("vipMemId"),
                        source = payment.getString("source"),
                        feeRate = payment.getBigDecimal("feeRate"),
                        feeAmount = payment.getBigDecimal("feeAmount"),
                        routingType = payment.getString("routingType"),
                        targetId = payment.syncLong("targetId"),
                        handoverId = payment.syncLong("handoverId"),
                        collectionStaffId = payment.syncLong("collectionStaffId"),
                        collectionStaffName = payment.getString("collectionStaffName"),
                        collectionSourceSn = payment.getString("collectionSourceSn"),
                        refundStaffId = payment.syncLong("refundStaffId"),
                        refundStaffName = payment.getString("refundStaffName"),
                        refundSourceSn = payment.getString("refundSourceSn"),
                        confirmedChangeAmount = payment.getBigDecimal("confirmedChangeAmount") ?: BigDecimal.ZERO,
                        confirmedChangeTime = payment.getString("confirmedChangeTime"),
                        refundedAmount = payment.getBigDecimal("refundedAmount"),
                    )
                }
            }.orEmpty(),
            paymentTransactions = root.syncArray("paymentTransactions")?.mapIndexed { index, value ->
                requireSyncObject(value, "paymentTransactions", index).let { transaction ->
                    OrderSyncPaymentTransaction(
                        id = transaction.syncLongValue("id"),
                        paymentId = transaction.syncLongValue("paymentId"),
                        transactionId = transaction.getString("transactionId"),
                        channel = transaction.getString("channel"),
                        transactionState = transaction.getString("transactionState"),
                        payStatus = transaction.getString("payStatus"),
                        codeUrl = transaction.getString("codeUrl"),
                        payAppName = transaction.getString("payAppName"),
                        callbackMsg = transaction.getString("callbackMsg"),
                        actualFee = transaction.syncLong("actualFee"),
                        totalFee = transaction.syncLong("totalFee"),
                        subMchId = transaction.getString("subMchId"),
                        createTime = transaction.getString("createTime"),
                        updateTime = transaction.getString("updateTime"),
                        deptId = transaction.syncLong("deptId"),
                    )
                }
            }.orEmpty(),
            taxRecords = root.syncArray("taxRecords")?.mapIndexed { index, value ->
                requireSyncObject(value, "taxRecords", index).let { taxRecord ->
                    val status = taxRecord["status"]
                    // The raw value is checked here instead of being read through syncBoolean.
                    // Absent, JSON null, true and false all pass; any other type, such as the
                    // string "true" or the number 1, throws IllegalArgumentException.
                    require(status == null || status is Boolean) { "Order tax record status must be boolean." }
                    // After the check above, the cast of status to Boolean? cannot fail.
                    OrderSyncTaxRecord(
                        id = taxRecord.syncLongValue("id"),
                        status = status as Boolean?,
                        orderId = taxRecord.syncLongValue("orderId"),
                        taxId = taxRecord.syncLong("taxId"),
                        taxName = taxRecord.getString("taxName"),
                        taxAmount = taxRecord.getBigDecimal("taxAmount"),
                        deptId = taxRecord.syncLong("deptId"),
                        createBy = taxRecord.getString("createBy"),
                        createTime = taxRecord.getString("createTime"),
                    )
                }
            }.orEmpty(),
            additionalRecords = root.syncArray("additionalRecords")?.mapIndexed { index, value ->
                requireSyncObject(value, "additionalRecords", index).let { additionalRecord ->
                    OrderSyncAdditionalRecord(
                        id = additionalRecord.syncLongValue("id"),
                        status = additionalRecord.syncBoolean("status"),
                        orderId = additionalRecord.syncLongValue("orderId"),
                        additionalId = additionalRecord.syncLong("additionalId"),
                        additionalName = additionalRecord.getString("additionalName"),
                        additionalAmount = additionalRecord.getBigDecimal("additionalAmount"),
                        deptId = additionalRecord.syncLong("deptId"),
                        createBy = additionalRecord.getString("createBy"),
                        createTime = additionalRecord.getString("createTime"),
                    )
                }
            }.orEmpty(),
            processes = decodeOrderAuxiliarySection(
                root["processes"],
                "processes",
                root.getString("commandId"),
                ::parseProcess,
            ),
            processPersistence = when (val persistence = root["processPersistence"]) {
                // When the processPersistence key is missing or holds JSON null, the empty
                // snapshot from the default constructor is used.
                null -> OrderProcessPersistenceSnapshot()
                // A value that is present but not an object does not stop the decode. The problem
                // is reported through Toaster.logSyncFailure with the raw JSON and an
                // IllegalArgumentException, and decoding continues with an empty snapshot, unlike
                // a missing order object, which throws.
                !is JSONObject -> {
                    // commandId may be null here, and it then appears as null in the logged
                    // message.
                    val commandId = root.getString("commandId")
                    Toaster.logSyncFailure(
                        "OrderSyncCodec",
                        "订单流程责任无法解码 commandId=$commandId",
                        JSON.toJSONString(persistence),
                        IllegalArgumentException("Order process persistence is not an object"),
                    )
                    OrderProcessPersistenceSnapshot()
                }

                else -> {
                    // All four decodeRows calls run before any conflict check, so a row that fails
                    // to decode in a later list is raised before an earlier list is checked for
                    // conflicting ids. The commandId passed to every call may be null when the
                    // payload has none.
                    val commandId = root.getString("commandId")
                    // Links, boundaries, tasks and backend acknowledgements are decoded as four
                    // separate row lists, and each is then checked for conflicting ids on its own.
                    // Row decoders and identities are the dispatch bodies: LanSyncLocatorLambda0's default
                    // (links) and OrderSyncCodecLambda0 1-3 (rows) and 4-7 (identities).
                    val links = OrderProcessPersistenceSyncCodec.decodeRows(
                        persistence, commandId, "links", LanSyncLocatorLambda0(29),
                    )
                    val boundaries = OrderProcessPersistenceSyncCodec.decodeRows(
                        persistence, commandId, "boundaries", OrderSyncCodecLambda0(1),
                    )
                    val tasks = OrderProcessPersistenceSyncCodec.decodeRows(
                        persistence, commandId, "tasks", OrderSyncCodecLambda0(2),
                    )
                    val acknowledgements = OrderProcessPersistenceSyncCodec.decodeRows(
                        persistence, commandId, "backendAcknowledgements", OrderSyncCodecLambda0(3),
                    )
                    // decodeWithoutConflictingIds gives back a list whose element type is not
                    // known here, so each result is cast to the entity list it should hold. On the
                    // JVM these casts are unchecked: a wrong element type is not caught here and
                    // shows up as a ClassCastException where an element is first used.
                    @Suppress("UNCHECKED_CAST")
                    OrderProcessPersistenceSnapshot(
                        links = OrderProcessPersistenceSyncCodec.decodeWithoutConflictingIds(
                            links, commandId, OrderSyncCodecLambda0(4),
                        ) as List<OrderProcessOrderLinkEntity>,
                        boundaries = OrderProcessPersistenceSyncCodec.decodeWithoutConflictingIds(
                            boundaries, commandId, OrderSyncCodecLambda0(5),
                        ) as List<OrderProcessUploadBoundaryEntity>,
                        tasks = OrderProcessPersistenceSyncCodec.decodeWithoutConflictingIds(
                            tasks, commandId, OrderSyncCodecLambda0(6),
                        ) as List<OrderProcessUploadTaskEntity>,
                        backendAcknowledgements = OrderProcessPersistenceSyncCodec.decodeWithoutConflictingIds(
                            acknowledgements,
                            commandId,
                            OrderSyncCodecLambda0(7),
                        ) as List<OrderBackendAcknowledgementEntity>,
                    )
                }
            },
            mutationReceipts = root.syncArray("mutationReceipts")?.mapIndexed { index, value ->
                requireSyncObject(value, "mutationReceipts", index).let { receipt ->
                    val result = receipt.syncObject("result")
                    // Result fields are read from the nested result object when it is present and
                    // from the receipt itself otherwise, except commandId, which tries the result,
                    // then the receipt, and throws IllegalStateException when neither has one.
                    // type must be an exact OrderMutationType constant name, so a missing or
                    // unknown name throws. orderRevision defaults to 0 and pendingApproval to
                    // false, and each affectedOrderIds entry must be a JSON number, or the cast
                    // throws.
                    OrderMutationReceiptRecord(
                        sourceSn = receipt.getString("sourceSn").orEmpty(),
                        requestFingerprint = receipt.getString("requestFingerprint").orEmpty(),
                        type = OrderMutationType.valueOf(receipt.getString("type")),
                        result = OrderMutationCommitResult(
                            commandId = result?.getString("commandId")
                                ?: receipt.getString("commandId")
                                ?: throw IllegalStateException("Order mutation receipt is missing commandId"),
                            orderId = (result ?: receipt).syncLongValue("orderId"),
                            orderRevision = (result ?: receipt).syncInt("orderRevision") ?: 0,
                            detailId = (result ?: receipt).syncLong("detailId"),
                            paymentId = (result ?: receipt).syncLong("paymentId"),
                            pendingApproval = (result ?: receipt).getBooleanValue("pendingApproval"),
                            affectedOrderIds = (result ?: receipt).getJSONArray("affectedOrderIds")
                                ?.map { (it as Number).toLong() }.orEmpty(),
                        ),
                    )
                }
            }.orEmpty(),
            kdsStates = decodeOrderAuxiliarySection(
                root["kdsStates"],
                "kdsStates",
                root.getString("commandId"),
            ) { OrderSyncCodecLambda0(8).invoke(it) as KdsStateSnapshot },
            inventorySnapshots = inventory,
            inventoryConsumptionJson = root.getString("inventoryConsumptionJson"),
            retainedVoid = root.getBooleanValue("retainedVoid"),
            closedDeskRecords = root.syncArray("closedDeskRecords")?.mapIndexed { index, value ->
                requireSyncObject(value, "closedDeskRecords", index).let { record ->
                    DeskRecordEntity(
                        id = record.syncLong("id"),
                        deskId = record.syncLong("deskId"),
                        dinerNumber = record.syncInt("dinerNumber"),
                        orderId = record.syncLong("orderId"),
                        memberId = record.syncLong("memberId"),
                        memberText = record.getString("memberText"),
                        serviceStaffText = record.getString("serviceStaffText"),
                        openDeskRemarkText = record.getString("openDeskRemarkText"),
                        closeTime = record.getString("closeTime"),
                        status = record.getBoolean("status"),
                        deptId = record.syncLong("deptId"),
                        orderFlowStatus = record.getString("orderFlowStatus"),
                        deskFlowStatus = record.getString("deskFlowStatus"),
                        orderType = record.getString("orderType"),
                        createBy = record.getString("createBy"),
                        createTime = record.getString("createTime"),
                        updateBy = record.getString("updateBy"),
                        updateTime = record.getString("updateTime"),
                    )
                }
            }.orEmpty(),
            heldOrder = root.syncObject("heldOrder")?.let { heldOrder ->
                HoldOrderEntity(
                    id = heldOrder.syncLongValue("id"),
                    deptId = heldOrder.syncLong("deptId"),
                    orderType = heldOrder.getString("orderType"),
                    tableName = heldOrder.getString("tableName"),
                    waiterName = heldOrder.getString("waiterName"),
                    totalAmount = heldOrder.getBigDecimal("totalAmount"),
                    itemCount = heldOrder.syncInt("itemCount"),
                    remark = heldOrder.getString("remark"),
                    createTime = heldOrder.getString("createTime"),
                )
            },
            orderFlowConfig = root.syncObject("orderFlowConfig")?.let { flow ->
                OrderFlowConfigEntity(
                    id = flow.syncLongValue("id"),
                    orderType = flow.getString("orderType"),
                    payModel = flow.getString("payModel"),
                    autoSettle = flow.syncBoolean("autoSettle"),
                    payTimeoutMin = flow.syncInt("payTimeoutMin"),
                    autoReceiving = flow.syncBoolean("autoReceiving"),
                    deptId = flow.syncLong("deptId"),
                    createBy = flow.getString("createBy"),
                    createTime = flow.getString("createTime"),
                )
            },
            incompleteInventoryWarnings = parsedInventory,
        )
    }

    /**
     * Builds one process row from its JSON object. processType is required and stored as the
     * mapped enum's value. operationSource and orderType may be absent, but when present they must
     * map, or requireNotNull throws IllegalArgumentException; they are stored as the enum's name
     * and its apiValue. Example: an operationSource that ShopScanConfigSource.fromValue cannot map
     * fails the whole processes section with "Order process source is invalid".
     */
    private fun parseProcess(row: JSONObject): OrderSyncProcess {
        return OrderSyncProcess(
            id = row.syncLongValue("id"),
            recordId = row.syncLong("recordId"),
            createBy = row.getString("createBy"),
            createTime = row.getString("createTime"),
            description = row.getString("description"),
            orderId = row.syncLong("orderId"),
            operatorId = row.syncLong("operatorId"),
            operatorName = row.getString("operatorName"),
            orderSn = row.getString("orderSn"),
            goodsId = row.syncLong("goodsId"),
            goodsSnapshotId = row.syncLong("goodsSnapshotId"),
            operationQuantity = row.getBigDecimal("operationQuantity"),
            authorizerId = row.syncLong("authorizerId"),
            authorizerName = row.getString("authorizerName"),
            authorizationTime = row.getString("authorizationTime"),
            processType = requireNotNull(OrderProcessType.fromValue(row.getString("processType"))) {
                "Order process type is invalid: ${row.getString("processType").orEmpty()}"
            }.value,
            operationSource = row.getString("operationSource")?.let { raw ->
                requireNotNull(ShopScanConfigSource.fromValue(raw)) {
                    "Order process source is invalid: $raw"
                }.name
            },
            reasonId = row.syncLong("reasonId"),
            // Read as the compiled decoder (OrderSyncCodecDecode8) reads it: plain text.
            reasonType = row.getString("reasonType"),
            reasonText = row.getString("reasonText"),
            reasonRemark = row.getString("reasonRemark"),
            orderType = row.getString("orderType")?.let { raw ->
                requireNotNull(OrderType.fromValue(raw)) {
                    "Order process type is invalid: $raw"
                }.apiValue
            },
            settleTime = row.getString("settleTime"),
            businessDate = row.getString("businessDate"),
            deptId = row.syncLong("deptId"),
            sourceDeskName = row.getString("sourceDeskName"),
            targetDeskName = row.getString("targetDeskName"),
            orderAmount = row.getBigDecimal("orderAmount"),
            impactAmount = row.getBigDecimal("impactAmount"),
            beforeAmount = row.getBigDecimal("beforeAmount"),
            afterAmount = row.getBigDecimal("afterAmount"),
        )
    }
}
