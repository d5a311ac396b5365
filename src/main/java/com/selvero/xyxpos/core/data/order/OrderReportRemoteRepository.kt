/*
 * Turns a locally stored order snapshot into the JSON body used to report that order for one shop,
 * and checks that the body is complete and belongs to that shop. prepareSubmission is the entry
 * point: it checks the shop scope token, calls buildOrderReportRequest, passes the result to
 * validateOrderReportSnapshot, checks the token again and serializes with fastjson.
 * buildOrderReportRequest fills in or normalizes the order flow config, nests goods and package
 * rows under their detail batches and collects dish-return records.
 * requireValidOrderReportSnapshot then checks that every row points at this order and shop and
 * that the nested and top-level lists agree. withSubmissionLockBlocking runs a submission block
 * under a gate keyed by shop and order.
 */
package com.selvero.xyxpos.core.data.order


import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializeConfig
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigMode
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.Locale
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser.toCanonicalLong

import org.json.JSONArray

internal object OrderReportRemoteRepository {
    /**
     * Built once, on first access, against the default base URL; the SYNCHRONIZED mode means
     * threads that race on first use all get the same instance.
     */
    internal val apiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(OrderReportApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
    }

    /**
     * Returns the serialized request together with the flow config that went into it, so the
     * caller has both without decoding the JSON again.
     */
    internal fun prepareSubmission(
        database: CoreRoomDatabase,
        snapshot: OrderSyncBundle,
        token: ShopDataScopeToken,
    ): OrderPreparedReport {
        val shopId = token.shopId
        // The token is checked before the build and again after validation because the build reads
        // the database; a shop switch during that work causes a failure instead of a body that
        // mixes two shops.
        ShopDataScope.requireUnchanged(token)
        val orderId = requireNotNull(snapshot.order.id)
        val request = buildOrderReportRequest(database, snapshot, shopId)
        validateOrderReportSnapshot(orderId, shopId, request)
        ShopDataScope.requireUnchanged(token)
        // DisableCircularReferenceDetect writes an object that appears more than once in full each
        // time, instead of as a fastjson reference. WriteMapNullValue keeps null fields in the
        // output as explicit nulls instead of dropping them.
        val json = JSON.toJSONString(
            request,
            SerializeConfig.globalInstance,
            OrderReportRequestJsonCodec.filters,
            SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteMapNullValue
        )
        return OrderPreparedReport(json, request.orderFlowConfig)
    }

    /**
     * Builds the request without changing the database. It can throw IllegalArgumentException or
     * IllegalStateException when the snapshot does not fit the shop's rules, and
     * NoSuchElementException when a refunded row has no matching return process record.
     */
    fun buildOrderReportRequest(
        database: CoreRoomDatabase,
        snapshot: OrderSyncBundle,
        shopId: Long
    ): OrderReportRequest {
        val order = snapshot.order
        val orderTypeValue = order.orderType
        val orderStatusValue = order.orderStatus
        val orderId = requireNotNull(order.id)

        // A snapshot whose order deptId differs from the current shop is rejected before any other
        // work is done.
        if (order.deptId != shopId) {
            throw IllegalArgumentException("订单快照不属于当前店铺")
        }

        val details = snapshot.details
        val goodsItems = snapshot.items
        val packageItems = snapshot.packageItems

        var payments = snapshot.payments
        // For a VOID order, payments and the desk record are dropped and the flow config step
        // below is skipped. Details and items are kept, so the validator still rejects a VOID
        // snapshot that has any.
        if (orderStatusValue == "VOID") {
            payments = emptyList()
        }
        val taxRecords = snapshot.taxRecords
        val additionalRecords = snapshot.additionalRecords
        var deskRecord = snapshot.deskRecord
        if (orderStatusValue == "VOID") {
            deskRecord = null
        }

        // The order type is resolved here only to choose the scan config; it is resolved again
        // further down for the method and dining type checks.
        val type = OrderType.fromValue(orderTypeValue)
            ?: throw IllegalArgumentException("订单类型无效，无法上报 orderId=$orderId orderType=${orderTypeValue.orEmpty()}")

        var flowConfigEffective: OrderFlowConfigEntity? = null
        if (orderStatusValue != "VOID") {
            val orderSource = order.orderSource
            var scanSource: ShopScanConfigSource? = null
            // POS, door and app orders need a SCAN config and self orders need a SELF config. Any
            // other source leaves scanSource null, and then no config is created from the shop
            // settings.
            when (ShopScanConfigSource.fromValue(orderSource)) {
                ShopScanConfigSource.POS_ORDER, ShopScanConfigSource.DOOR_ORDER, ShopScanConfigSource.APP_ORDER -> scanSource =
                    ShopScanConfigSource.SCAN

                ShopScanConfigSource.SELF_ORDER -> scanSource = ShopScanConfigSource.SELF
                else -> {}
            }

            var flowConfig = snapshot.orderFlowConfig
            // The flow config already stored for this order is read so it can serve as the
            // fallback when the snapshot carries none.
            val existingFlowConfig = database.orderFlowConfigDao().getById(orderId)

            // A config is created from the shop's scan settings only when neither the snapshot nor
            // the database has one. An existing config is never overwritten here.
            if (flowConfig == null && existingFlowConfig == null && scanSource != null) {
                // Example: a NO_TABLE_IN order is matched against a DINE_IN-typed shop config in
                // CALL mode, and a DINE_IN order against a DINE_IN config in TABLE mode. The mode
                // text is trimmed and upper-cased with the root locale before it is compared.
                val targetType = if (type == OrderType.NO_TABLE_IN) OrderType.DINE_IN else type
                val targetMode = if (type == OrderType.DINE_IN) ShopScanConfigMode.TABLE else ShopScanConfigMode.CALL
                // The first matching config is used. When none matches, an IllegalStateException
                // is thrown instead of a report being sent without a flow config.
                val shopConfig = database.shopScanConfigDao()
                    .getAll(shopId)
                    .firstOrNull {
                        ShopScanConfigSource.fromValue(it.source) == scanSource &&
                            OrderType.fromValue(it.type) == targetType &&
                            ShopScanConfigMode.fromValue(
                                it.mode.orEmpty().trim().uppercase(Locale.ROOT)
                            ) == targetMode
                    }
                    ?: throw IllegalStateException("订单上报缺少真实扫码流程配置 orderId=$orderId shopId=$shopId source=$scanSource orderType=${type.apiValue}")
                // A shop config with a null or different deptId is rejected even though the list
                // was loaded with shopId as the filter.
                val configShopId = shopConfig.deptId
                if (configShopId == null || configShopId != shopId) {
                    throw IllegalArgumentException("扫码流程配置不属于当前店铺 configId=${shopConfig.id} shopId=$shopId actual=$configShopId")
                }
                require(shopId > 0L && configShopId == shopId) { "订单流程配置不属于当前店铺" }
                require(orderId > 0L) { "订单上报流程配置缺少有效订单 ID" }
                // The order type and pay model are normalized by Impl23 on the way in, so the new
                // config goes through the same normalization as stored ones.
                val normalizedOrderType = Impl23.normalizeFlowOrderType(shopConfig.orderType)
                val normalizedPayModel = Impl23.normalizePayModel(shopConfig.payModel)
                // The new config takes the order's id as its own id. The timeout minutes are kept
                // only when payTimeout is exactly true; otherwise they are null.
                val normalizedConfig = OrderFlowConfigEntity(
                    orderId,
                    normalizedOrderType,
                    normalizedPayModel,
                    shopConfig.autoSettle,
                    shopConfig.payTimeoutMin.takeIf { shopConfig.payTimeout == true },
                    shopConfig.createBy,
                    shopConfig.createTime,
                    shopConfig.autoReceiving,
                    shopId
                )
                flowConfig = normalizedConfig
                CoreLogger.i(
                    "orderSync",
                    "按门店扫码配置生成订单流程快照 orderId=$orderId shopConfigId=${shopConfig.id} source=$scanSource orderType=$normalizedOrderType payModel=$normalizedPayModel"
                )
            }
            // The snapshot's config, whether supplied or just created, takes priority over the
            // stored one.
            val effectiveFlowConfig = flowConfig ?: existingFlowConfig
            if (effectiveFlowConfig != null) {
                val rawPayModel = effectiveFlowConfig.payModel
                val rawOrderType = effectiveFlowConfig.orderType
                val configShopId = effectiveFlowConfig.deptId

                // The chosen config must have the order's id and the current shop's deptId;
                // otherwise an exception is thrown instead of the config being silently dropped.
                if (effectiveFlowConfig.id == orderId && configShopId != null && configShopId == shopId) {
                    val normalized = effectiveFlowConfig.copy(
                        orderType = Impl23.normalizeFlowOrderType(rawOrderType),
                        payModel = Impl23.normalizePayModel(rawPayModel)
                    )
                    flowConfigEffective = normalized
                    // A log line is written only when normalization changed the order type or pay
                    // model, e.g. a raw value that Impl23 maps to a different stored form.
                    if (normalized != effectiveFlowConfig) {
                        val orderTypeValue = normalized.orderType
                        val payModelValue = normalized.payModel

                        CoreLogger.i(
                            "orderSync",
                            "归一订单流程配置 orderId=$orderId orderType=$rawOrderType->${orderTypeValue} payModel=${rawPayModel}->${payModelValue}"
                        )
                    }
                } else {
                    throw IllegalArgumentException("订单流程配置不属于当前店铺 orderId=$orderId shopId=$shopId actual=$configShopId")
                }
            }
        }

        // Rows are grouped by their detailId. A row whose detailId matches no detail is not nested
        // anywhere, and the validator's count comparison then rejects the request.
        val goodsByDetailId = goodsItems.groupBy { it.detailId }
        val packagesByDetailId = packageItems.groupBy { it.detailId }
        // Each detail is copied before its nested lists are set, so the detail objects in the
        // snapshot keep their own fields. Details with no rows get empty lists, not null.
        val detailRecords = details.map { detail ->
            detail.copy().also {
                it.orderGoodsItems = goodsByDetailId[detail.id].orEmpty()
                it.orderPackageItems = packagesByDetailId[detail.id].orEmpty()
            }
        }

        // For reception-paid orders, autoSettle is cleared in the reported config. If there is no
        // config, the value stays null.
        if (order.receptionPay == true) {
            flowConfigEffective = flowConfigEffective?.copy(autoSettle = null)
        }

        // payType is recomputed from the payment list after the VOID clearing above, so a void
        // order reports the aggregate of an empty list.
        val requestPayTypes =
            OrderPaymentSummaryPolicy.aggregatePayTypes(payments)
        val normalizedOrder = order.copy(payType = requestPayTypes)
        val orderBeforeStatus = normalizedOrder.orderStatus
        val orderBeforeType = normalizedOrder.orderType
        val orderBeforeId = normalizedOrder.id
        // A missing revision is logged as 0. The value is used only in the log line.
        val revision = normalizedOrder.revision ?: 0
        val deskRecordId = normalizedOrder.deskRecordId

        CoreLogger.i(
            "SyncOrder",
            "上报前DB快照 orderId=$orderBeforeId revision=$revision orderType=$orderBeforeType status=$orderBeforeStatus deskRecordId=$deskRecordId deskRecordExists=${deskRecord != null} details=${details.size} goods=${goodsItems.size} packages=${packageItems.size} payments=${payments.size} tax=${taxRecords.size} additional=${additionalRecords.size} nestedDetails=${detailRecords.size}"
        )

        // These warnings only record empty package, tax or additional-fee lists. The build goes on
        // in each case.
        if (packageItems.isEmpty()) {
            CoreLogger.w(
                "SyncOrder",
                "上报套餐为空 orderId=$orderBeforeId，说明 order_package_item 未落库或当前订单没有套餐商品"
            )
        }
        if (taxRecords.isEmpty()) {
            CoreLogger.w("SyncOrder", "上报税费明细为空 orderId=$orderBeforeId")
        }
        if (additionalRecords.isEmpty()) {
            CoreLogger.w("SyncOrder", "上报附加费明细为空 orderId=$orderBeforeId")
        }

        CoreLogger.i(
            "orderSync",
            "上报数据组装完成 orderId=${orderId} revision=${order.revision ?: 0} hasDeskRecord=${deskRecord != null} hasFlowConfig=${flowConfigEffective != null}"
        )
        // Rows without an id are skipped by mapNotNullTo. The union of goods and package row ids
        // is the set of row ids that a return process record may refer to.
        val shopScopedGoodsItemIds = goodsItems.mapNotNullTo(mutableSetOf(), OrderGoodsItemEntity::id)

        val shopScopedPackageItemIds = packageItems.mapNotNullTo(mutableSetOf(), OrderPackageItemEntity::id)
        val shopScopedDetailIds = (shopScopedGoodsItemIds + shopScopedPackageItemIds).toSet()
        val cancellationSourceRecords =
            snapshot.processes
        // Only the ids that are present are checked for being positive, together with the shop id.
        // A failure throws IllegalArgumentException.
        require(shopId > 0L && shopScopedDetailIds.all { it > 0L })

        // 同一快照 ID 只保留排序最靠后的一条退菜流程记录。
        val cancellationReasonsByOrderDetailId = LinkedHashMap<Long, OrderProcessEntity>()
        for (record in cancellationSourceRecords) {
            val goodsSnapshotId = record.goodsSnapshotId
            // Records with a missing or non-positive snapshot id, or a non-positive own id, are
            // ignored instead of rejected.
            if (goodsSnapshotId == null || goodsSnapshotId <= 0L || record.id <= 0L) {
                continue
            }
            // Only RETURN_FOOD records of this shop that point at a row of this snapshot are
            // considered.
            if (record.deptId != shopId ||
                record.processType != "RETURN_FOOD" ||
                goodsSnapshotId !in shopScopedDetailIds
            ) {
                continue
            }
            val current = cancellationReasonsByOrderDetailId[goodsSnapshotId]
            // Records are compared by createTime and then by id, and only a strictly later record
            // replaces the stored one. Example: two records with the same createTime and ids 5 and
            // 9 end with 9 kept, whatever their order in the list.
            if (current != null &&
                compareValuesBy(record, current, { it.createTime }, { it.id }) <= 0
            ) {
                continue
            }
            cancellationReasonsByOrderDetailId[goodsSnapshotId] = record
        }

        // Goods rows count as returned only when refundCount is non-null and above zero. A zero or
        // negative count produces no return record.
        val goodsReturnRecords = goodsItems.filter {
            val refundCount = it.refundCount
            refundCount != null && refundCount.signum() > 0
        }
            .map {
                val orderDetailId = requireNotNull(it.id) { "退菜记录缺少订单行标识" }
                // getValue throws NoSuchElementException when no kept RETURN_FOOD record exists
                // for this row, so every refunded row needs a matching process record.
                val cancellation = cancellationReasonsByOrderDetailId.getValue(orderDetailId)
                OrderReportDishReturnRecord(
                    orderDetailId,
                    it.orderId,
                    it.detailId,
                    it.id,
                    it.goodsId,
                    it.refundCount,
                    cancellation.reasonText,
                    cancellation.createBy,
                    cancellation.createTime,
                    it.deptId
                )
            }
        // A package row produces a return record only when its integer refundCount is present and
        // above zero. The count is converted to BigDecimal to match goods returns, and goodsId is
        // null.
        val packageReturnRecords = packageItems.mapNotNull { packageItem ->
            val returnCount = packageItem.refundCount ?: return@mapNotNull null
            if (returnCount <= 0) return@mapNotNull null

            val packageDetailId = requireNotNull(packageItem.id) { "套餐退菜记录缺少订单行标识" }
            val cancellation = cancellationReasonsByOrderDetailId.getValue(packageDetailId)
            OrderReportDishReturnRecord(
                packageDetailId,
                packageItem.orderId,
                packageItem.detailId,
                packageDetailId,
                null,
                returnCount.toBigDecimal(),
                cancellation.reasonText,
                cancellation.createBy,
                cancellation.createTime,
                packageItem.deptId
            )
        }

        val diningType = normalizedOrder.diningType
        val orderMethod = normalizedOrder.orderMethod
        val orderSource = normalizedOrder.orderSource
        // The stored order type, order method and dining type must agree. A DINE_IN type requires
        // the DINE_IN order method and every other type requires NO_TABLE_IN. TAKE_OUT requires
        // the TAKE_OUT dining type and every other type requires DINE_IN.
        val canonicalOrderType =
            OrderType.fromValue(orderBeforeType)
                ?: throw IllegalArgumentException(
                    "订单类型不是 CateringX 正式值: ${orderBeforeType.orEmpty()}"
                )
        val expectedOrderMethod = if (canonicalOrderType == OrderType.DINE_IN) {
            OrderMethod.DINE_IN.apiValue
        } else {
            OrderMethod.NO_TABLE_IN.apiValue
        }
        if (orderMethod != expectedOrderMethod) {
            throw IllegalArgumentException(
                "订单点餐方式与 CateringX 定义不一致: ${orderMethod.orEmpty()}"
            )
        }
        val expectedDiningType = if (canonicalOrderType == OrderType.TAKE_OUT) {
            DiningType.TAKE_OUT.apiValue
        } else {
            DiningType.DINE_IN.apiValue
        }
        if (diningType != expectedDiningType) {
            throw IllegalArgumentException(
                "订单就餐方式与 CateringX 定义不一致: ${diningType.orEmpty()}"
            )
        }
        // The status is resolved and then compared with the raw text, so only a value that equals
        // its own resolved storage value passes.
        if (
            OrderLifecycleStatus.requireFromStorageValue(orderBeforeStatus).storageValue !=
            orderBeforeStatus
        ) {
            throw IllegalArgumentException(
                "订单状态不是 CateringX 正式值: ${orderBeforeStatus.orEmpty()}"
            )
        }
        // The same exact-form rule applies to the order source: the canonical value must equal the
        // stored text.
        if (ShopScanConfigSource.requireCanonicalValue(orderSource) != orderSource) {
            throw IllegalArgumentException(
                "订单来源不是 CateringX 正式值: ${orderSource.orEmpty()}"
            )
        }
        var orderMode = normalizedOrder.orderMode
        // Orders from the SCAN source are always reported with orderMode ONLINE, whatever was
        // stored. A null mode from any other source is allowed.
        if (ShopScanConfigSource.fromValue(orderSource) == ShopScanConfigSource.SCAN) {
            orderMode = "ONLINE"
        }
        if (orderMode != null &&
            orderMode != "ONLINE" &&
            orderMode != "OFFLINE"
        ) {
            throw IllegalArgumentException(
                "订单模式不是 CateringX 正式值: $orderMode"
            )
        }
        // A null discount type is allowed. A non-null name that is not an
        // OrderSettlementDiscountType constant (valueOf fails inside runCatching), or that is
        // NONE, is rejected.
        val discountTypeValue = normalizedOrder.discountType
        if (discountTypeValue != null) {
            val discountType =
                runCatching {
                    OrderSettlementDiscountType.valueOf(discountTypeValue)
                }.getOrNull()
            if (
                discountType == null ||
                discountType == OrderSettlementDiscountType.NONE
            ) {
                throw IllegalArgumentException(
                    "订单折扣类型不是 CateringX 正式值: $discountTypeValue"
                )
            }
        }

        // The desk record is mapped field by field, with its open-desk remark sent as remark and a
        // missing status sent as true. dishReturnRecords lists goods returns before package
        // returns.
        return OrderReportRequest(
            orderInfo = normalizedOrder.copy(orderMode = orderMode),
            details = ArrayList(detailRecords),
            goodsItems = snapshot.items,
            packageItems = packageItems,
            payments = payments,
            taxRecords = taxRecords,
            additionalRecords = additionalRecords,
            deskRecord = deskRecord?.let { record ->
                OrderReportDeskRecord(
                    createBy = record.createBy,
                    createTime = record.createTime,
                    updateBy = record.updateBy,
                    updateTime = record.updateTime,
                    id = record.id,
                    deskId = record.deskId,
                    dinerNumber = record.dinerNumber,
                    remark = record.openDeskRemarkText,
                    closeTime = record.closeTime,
                    status = record.status ?: true,
                    deptId = record.deptId
                )
            },
            orderFlowConfig = flowConfigEffective,
            dishReturnRecords = goodsReturnRecords + packageReturnRecords
        )
    }

    /** 校验失败统一包装为 OrderReportSnapshotValidationException。 */
    fun validateOrderReportSnapshot(orderId: Long, shopId: Long, request: OrderReportRequest) {
        // Every IllegalArgumentException from the checks is rethrown as
        // OrderReportSnapshotValidationException. A blank message is replaced with a generic one
        // that carries the orderId, and the original error is kept as the cause.
        try {
            requireValidOrderReportSnapshot(orderId, shopId, request)
        } catch (error: IllegalArgumentException) {
            // An error that already has the wrapper type is rethrown unchanged, so it is never
            // wrapped twice.
            if (error is OrderReportSnapshotValidationException) {
                throw error
            }
            throw OrderReportSnapshotValidationException(
                error.message?.takeIf(String::isNotBlank)
                    ?: "订单完整快照校验失败 orderId=$orderId",
                error
            )
        }
    }

    /**
     * Each failed check throws IllegalArgumentException through require or an explicit throw. The
     * only exception is the ingredient useCount check, which throws OrderOptionReadException.
     */
    fun requireValidOrderReportSnapshot(orderId: Long, shopId: Long, request: OrderReportRequest) {
        val order = request.orderInfo
        require(order.id == orderId) {
            "订单快照主键不一致 expected=$orderId actual=${order.id}"
        }
        require(order.deptId == shopId) {
            "订单快照不属于当前店铺 orderId=$orderId shopId=$shopId actual=${order.deptId}"
        }
        // Currency decimal places must be between 0 and 3 inclusive, and the calculation scheme
        // must match the value of some ShopCurrencyCalculation entry.
        require(order.currencyPoint in 0..3) {
            "订单快照货币小数位数无效 orderId=$orderId currencyPoint=${order.currencyPoint}"
        }
        require(ShopCurrencyCalculation.entries.any { it.value == order.currencyCalculation }) {
            "订单快照金额计算方案无效 orderId=$orderId currencyCalculation=${order.currencyCalculation}"
        }
        val orderStatus = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
        // An order that is not REFUSE, CANCEL, RETURN or VOID must carry at least one goods row or
        // package row.
        if (
            orderStatus !in setOf(
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID
            ) &&
            request.goodsItems.isEmpty() &&
            request.packageItems.isEmpty()
        ) {
            throw IllegalArgumentException(
                "订单完整快照缺少菜品和套餐 orderId=$orderId"
            )
        }

        request.details.forEach { detail ->
            require(detail.orderId == orderId && detail.deptId == shopId) {
                "订单批次快照存在跨订单或跨店数据 orderId=$orderId"
            }
        }
        request.goodsItems.forEach { item ->
            require(item.orderId == orderId && item.deptId == shopId) {
                "订单菜品快照存在跨订单或跨店数据 orderId=$orderId"
            }
        }
        // Goods rows marked with a specification must have a positive specId. The practice and
        // ingredient JSON is parsed by Impl23.parseObjectArray, and the checks run only when it
        // returns a list.
        request.goodsItems.forEach { item ->
            val itemDescription = "订单菜品快照 orderId=$orderId itemId=${item.id}"
            if (item.hasSpecification == true) {
                require((item.specId ?: 0L) > 0L) {
                    "$itemDescription 缺少有效规格关系 ID"
                }
            }
            // The practice flag passed on is true when practice is both present and required, or
            // when practiceAmount is above zero.
            val practiceAffectsPrice = (item.hasPractice == true && item.requiredPractice == true) ||
                item.practiceAmount?.signum()?.let { it > 0 } == true
            // Each practice option must have a positive id, a positive categoryId and a non-blank
            // priceType.
            Impl23.parseObjectArray(
                item.practiceItems,
                "做法",
                itemDescription,
                practiceAffectsPrice
            )?.forEachIndexed { index, option ->
                require(option.getLongValue("id") > 0L) {
                    "$itemDescription 做法快照缺少有效 ID index=$index"
                }
                require(option.getLongValue("categoryId") > 0L) {
                    "$itemDescription 做法快照缺少有效分类 ID index=$index"
                }
                require(option.getString("priceType").orEmpty().isNotBlank()) {
                    "$itemDescription 做法快照缺少加价方式 index=$index"
                }
            }
            val rawIngredients = item.ingredientItems
            // Each ingredient needs a positive relation id and ingredientId, and a useCount above
            // zero. The useCount error includes the raw JSON text.
            Impl23.parseObjectArray(
                rawIngredients,
                "加料",
                itemDescription,
                item.ingredientAmount?.signum()?.let { it > 0 } == true
            )?.forEachIndexed { index, ingredient ->
                require(ingredient.getLongValue("id") > 0L) {
                    "$itemDescription 加料快照缺少有效关系 ID index=$index"
                }
                require(ingredient.getLongValue("ingredientId") > 0L) {
                    "$itemDescription 加料快照缺少有效加料 ID index=$index"
                }
                if (ingredient.getIntValue("useCount") <= 0) {
                    throw OrderOptionReadException(
                        "$itemDescription 加料快照使用数量无效 index=$index raw=$rawIngredients"
                    )
                }
            }
        }
        // Package rows are checked for order and shop ownership first, and then one by one for
        // ids, counts and their sub-dish JSON.
        request.packageItems.forEach { packageItem ->
            require(packageItem.orderId == orderId && packageItem.deptId == shopId) {
                "订单套餐快照存在跨订单或跨店数据 orderId=$orderId"
            }
        }
        request.packageItems.forEach { packageItem ->
            val itemDescription = "订单套餐快照 orderId=$orderId itemId=${packageItem.id}"
            require((packageItem.id ?: 0L) > 0L) {
                "$itemDescription 缺少有效订单套餐行 ID"
            }
            require((packageItem.packageId ?: 0L) > 0L) {
                "$itemDescription 缺少有效套餐 ID"
            }
            val quantity = packageItem.quantity ?: 0
            val refundCount = packageItem.refundCount ?: 0
            // Example: quantity 0 with refundCount 1 passes, and 0 with 0 fails. A missing count
            // is treated as 0.
            require(quantity >= 0 && refundCount >= 0 && quantity + refundCount > 0) {
                "$itemDescription 套餐数量无效 quantity=$quantity refundCount=$refundCount"
            }

            val rawPackageGoods = packageItem.items?.trim().orEmpty()
            require(rawPackageGoods.isNotEmpty()) {
                "$itemDescription 缺少套餐子菜快照"
            }
            // Any parse failure, not only a JSON error, is rethrown as IllegalArgumentException so
            // that the caller wraps it like the other failures.
            val array = try {
                JSONArray(rawPackageGoods)
            } catch (error: Throwable) {
                throw IllegalArgumentException("$itemDescription 套餐子菜快照不是合法 JSON 数组", error)
            }
            // Each element must be a JSON object. The list that is built from the parsed items is
            // not kept; this step only validates.
            require(array.length() > 0) {
                "$itemDescription 套餐子菜快照不能为空数组"
            }
            (0 until array.length()).map { index ->
                val goods = array.optJSONObject(index)
                    ?: throw IllegalArgumentException(
                        "$itemDescription 套餐子菜快照必须由对象组成 index=$index"
                    )
                // Keys outside OrderPackageGoodsSnapshotParser.CANONICAL_FIELDS are collected and
                // rejected all together, with every unknown name listed in the message.
                val unknownFields = ArrayList<String>()
                for (key in goods.keys()) {
                    if (key !in OrderPackageGoodsSnapshotParser.CANONICAL_FIELDS) {
                        unknownFields.add(key)
                    }
                }
                require(unknownFields.isEmpty()) {
                    "$itemDescription 套餐子菜包含非 AssPackageGoods 快照字段 index=$index fields=$unknownFields"
                }
                // Ids go through toCanonicalLong, and a null result counts as 0, which fails the
                // positive check.
                val relationId = goods.opt("id").toCanonicalLong() ?: 0L
                require(relationId > 0L) {
                    "$itemDescription 套餐子菜缺少有效关系 ID index=$index"
                }
                val goodsId = goods.opt("goodsId").toCanonicalLong() ?: 0L
                require(goodsId > 0L) {
                    "$itemDescription 套餐子菜缺少有效菜品 ID index=$index"
                }
                val goodsName = goods.opt("goodsName") as? String ?: ""
                // The quantity is read through its string form, so 2 passes but 2.0 gives "2.0",
                // which toIntOrNull turns into null. It then counts as 0 and is rejected.
                val goodsQuantity = (goods.opt("quantity") as? Number)?.toString()?.toIntOrNull() ?: 0
                require(goodsQuantity > 0) {
                    "$itemDescription 套餐子菜数量无效 index=$index"
                }
                // The price may be a JSON number or a numeric string. Zero is accepted, while a
                // negative or unparsable price is rejected.
                val price = when (val rawPrice = goods.opt("price")) {
                    is Number -> rawPrice.toString().toBigDecimalOrNull()
                    is String -> rawPrice.toBigDecimalOrNull()
                    else -> null
                }
                if (price == null || price.signum() < 0) {
                    throw IllegalArgumentException("$itemDescription 套餐子菜价格无效 index=$index")
                }
                // stallId is optional. A missing key or a JSON null gives null, but a value that
                // is present must parse to a positive long.
                val stallId = if (goods.has("stallId") && !goods.isNull("stallId")) {
                    val parsedStallId = goods.opt("stallId").toCanonicalLong()
                    if (parsedStallId == null || parsedStallId <= 0L) {
                        throw IllegalArgumentException("$itemDescription 套餐子菜档口 ID 无效 index=$index")
                    }
                    parsedStallId
                } else {
                    null
                }
                OrderPackageGoodsSnapshotParser.Item(relationId, goodsId, goodsName, goodsQuantity, price, stallId)
            }
        }
        // Payment rows must belong to this order and shop, and none may have a targetId.
        request.payments.forEach { payment ->
            require(payment.orderId == orderId && payment.deptId == shopId) {
                "订单支付快照存在跨订单或跨店数据 orderId=$orderId"
            }
        }
        request.payments.forEach { payment ->
            require(payment.targetId == null) {
                "普通订单收款不能携带 targetId orderId=$orderId"
            }
        }
        request.taxRecords.forEach { tax ->
            require(tax.orderId == orderId && tax.deptId == shopId) {
                "订单税费快照存在跨订单或跨店数据 orderId=$orderId"
            }
        }
        request.additionalRecords.forEach { fee ->
            require(fee.orderId == orderId && fee.deptId == shopId) {
                "订单附加费快照存在跨订单或跨店数据 orderId=$orderId"
            }
        }
        val orderSource = order.orderSource
        // This uses the same source to scan-source mapping as the build step, so any order that
        // could have had a config created there must have a config here unless it is VOID.
        val requiredScanConfigSource = when (ShopScanConfigSource.fromValue(orderSource)) {
            ShopScanConfigSource.POS_ORDER,
            ShopScanConfigSource.DOOR_ORDER,
            ShopScanConfigSource.APP_ORDER -> ShopScanConfigSource.SCAN
            ShopScanConfigSource.SELF_ORDER -> ShopScanConfigSource.SELF
            else -> null
        }

        val orderFlowConfig = request.orderFlowConfig
        if (requiredScanConfigSource != null &&
            order.orderStatus != "VOID" &&
            orderFlowConfig == null
        ) {
            throw IllegalArgumentException(
                "订单完整快照缺少流程配置 orderId=$orderId configSource=$requiredScanConfigSource"
            )
        }
        // Whatever config is present must have the order's id and the shop's deptId, an orderType
        // of ORDER or PAY_ORDER, and a payModel of BEFORE or AFTER.
        if (orderFlowConfig != null) {
            val orderType = orderFlowConfig.orderType
            val payModel = orderFlowConfig.payModel
            val flowDeptId = orderFlowConfig.deptId
            require(orderFlowConfig.id == orderId && flowDeptId == shopId) {
                "订单流程配置不属于当前订单或店铺 orderId=$orderId configId=${orderFlowConfig.id}"
            }
            require(orderType in setOf("ORDER", "PAY_ORDER")) {
                "订单流程配置点餐类型无效 orderId=$orderId orderType=$orderType"
            }
            require(payModel in setOf("BEFORE", "AFTER")) {
                "订单流程配置支付模式无效 orderId=$orderId payModel=$payModel"
            }
        }
        // Details without an id are left out of the set. Each goods row and package row needs a
        // non-null detailId that is in the set.
        val detailIds = request.details.mapNotNull { it.id }.toSet()
        request.goodsItems
            .forEach { item ->
                val detailId = item.detailId
                require(detailId != null && detailId in detailIds) {
                    "订单菜品快照缺少所属批次 orderId=$orderId"
                }
            }
        request.packageItems
            .forEach { item ->
                val detailId = item.detailId
                require(detailId != null && detailId in detailIds) {
                    "订单套餐快照缺少所属批次 orderId=$orderId"
                }
            }
        // The nested rows must add up to the top-level lists. Example: two details sharing id 7
        // would each nest the same three rows, giving six nested rows against three top-level
        // ones, and the check fails.
        val nestedGoodsItemCount = request.details.sumOf { detail ->
            detail.orderGoodsItems.size
        }
        val nestedPackageItemCount = request.details
            .sumOf { detail -> detail.orderPackageItems.size }
        require(nestedGoodsItemCount == request.goodsItems.size) {
            "订单菜品快照顶层与批次明细不一致 " +
                "orderId=$orderId top=${request.goodsItems.size} nested=$nestedGoodsItemCount"
        }
        require(
            nestedPackageItemCount ==
                request.packageItems.size
        ) {
            "订单套餐快照顶层与批次明细不一致 " +
                "orderId=$orderId top=${request.packageItems.size} nested=$nestedPackageItemCount"
        }
        // A VOID order must have no details, goods, packages or payments, and the desk checks
        // below are skipped.
        if (order.orderStatus == "VOID") {
            require(
                request.details.isEmpty() &&
                    request.goodsItems.isEmpty() &&
                    request.packageItems.isEmpty() &&
                    request.payments.isEmpty()
            ) {
                "作废订单仍有业务明细 orderId=$orderId"
            }
            return
        }

        // An order counts as a table order when its type is DINE_IN or it has a deskId. Any order
        // with a deskRecordId must also carry a desk record with that id and the shop's deptId.
        val isTableOrder =
            OrderType.fromValue(order.orderType) == OrderType.DINE_IN || order.deskId != null
        if (isTableOrder || order.deskRecordId != null) {
            val deskRecordId = requireNotNull(order.deskRecordId) {
                "桌台订单上报缺少开桌记录主键 orderId=$orderId"
            }
            val deskRecord = requireNotNull(request.deskRecord) {
                "桌台订单上报缺少开桌记录快照 orderId=$orderId recordId=$deskRecordId"
            }
            require(
                deskRecord.id == deskRecordId &&
                    deskRecord.deptId == shopId
            ) {
                "桌台订单上报的开桌记录关联不完整 orderId=$orderId recordId=$deskRecordId"
            }
            // Table orders also need a deskId on the desk record, and it must equal the order's
            // deskId whenever the order has one.
            if (isTableOrder) {
                require(
                    deskRecord.deskId != null &&
                        (
                            order.deskId == null ||
                                order.deskId == deskRecord.deskId
                            )
                ) {
                    "桌台订单上报的开桌上下文不完整 orderId=$orderId recordId=$deskRecordId deskId=${deskRecord.deskId} dinerNumber=${deskRecord.dinerNumber}"
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when capturing the source fails, so the report can go on
     * without conflict recovery. orderId is used only in the failure log.
     */
    fun captureConflictRecoverySource(orderId: Long, token: ShopDataScopeToken): BackendOrderRecoverySource? {
        return try {
            OrderSyncBridge.captureBackendOrderRecoverySource(token)
        } catch (error: Exception) {
            Toaster.logSyncFailure(
                "OrderReport",
                "订单冲突补查来源暂不可用，原上报继续",
                "orderId=$orderId token=$token",
                error
            )
            null
        }
    }

    /** 按店铺和订单串行执行提交。 */
    internal fun <T> withSubmissionLockBlocking(
        orderId: Long,
        token: ShopDataScopeToken,
        block: () -> T,
    ): T {
        // The scope is checked before entering the gate and again inside it, so a shop change that
        // happens before the gate admits the block stops it before block runs.
        ShopDataScope.requireUnchanged(token)
        // The gate key joins the shop id and order id, e.g. "order:12:345", so submissions for the
        // same order in the same shop share one key.
        return BusinessObjectNetworkGate.run("order:${token.shopId}:$orderId") {
            ShopDataScope.requireUnchanged(token)
            block()
        }
    }
}
