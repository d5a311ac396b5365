/*
 * Turns an order's items, order discount and shop fee configuration into a settlement summary:
 * item totals, order discount, additional fees, service fee, taxes, round-off, amount due and
 * balance. calculate runs as one fixed pipeline in which each stage reads the previous stage's
 * results, so the steps cannot be reordered. Subtotal feeds the additional fees, both feed the
 * service fee, all three feed the taxes, and their sum feeds round-off. The private helpers parse
 * fee applicability, price each additional fee, match goods labels against tax labels, and
 * normalise rates and flags. Every sum and product goes through the passed
 * OrderMoneyCalculationContext.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.getOperationCount
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeApplicableType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeChargeType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopBinaryFlag
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopEraseRoundingRule as ShopEraseRule
import com.selvero.xyxpos.core.data.shop.ShopTaxFeePaymentMethod
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import java.util.Locale

object OrderSettlementCalculator {
    /**
     * The default context takes decimal places and the currency calculation from
     * CoreMoneyFormatter; callers may pass their own context. Invalid tax label JSON in the config
     * makes this method throw.
     */
    fun calculate(
        input: OrderSettlementCalculationInput,
        context: OrderMoneyCalculationContext = OrderMoneyCalculationContext(
            decimalPlaces = CoreMoneyFormatter.decimalPlaces(),
            calculation = CoreMoneyFormatter.currencyCalculation(),
        ),
    ): OrderSettlementSummary {
        val calculation = context.calculation
        val decimalPlaces = context.decimalPlaces
        val orderType = input.orderType
        val discount = input.discount
        val items = input.items
        val config = input.config

        // originalAmount and subtotalSource come from two KdsStateStore functions, so they can
        // differ. The difference is the item discount that CursorUtil reports separately.
        val originalAmount = context.sum(items.map { KdsStateStore.originalLineAmount(it, money = context) })
        val subtotalSource = context.sum(items.map { KdsStateStore.lineAmount(it, money = context) })
        // Item count used by the per-item additional fees and reported as orderedItemCount.
        val operationCount = items.sumOf { it.getOperationCount() }
        val itemDiscountAmount = CursorUtil.totalDiscountAmount(context, items)
        // The requested order discount is worked out here and clamped afterwards. FREE requests
        // the whole subtotal.
        val discountRequested = when (discount.type) {
            OrderSettlementDiscountType.NONE -> BigDecimal.ZERO
            OrderSettlementDiscountType.FIXED_AMOUNT -> discount.value
            OrderSettlementDiscountType.PERCENTAGE -> {
                // A percentage above 1 is read as a percent and anything at or below 1 as a ratio,
                // then clamped to 0..1. For example, 15 becomes 0.15, 0.2 stays 0.2 and 1 means
                // 100%. With subtotalSource 80 and 15, the discount is 12.
                val percent = if (discount.value > BigDecimal.ONE) {
                    discount.value.movePointLeft(2)
                } else {
                    discount.value
                }.max(BigDecimal.ZERO).min(BigDecimal.ONE)
                context.multiply(subtotalSource, percent)
            }

            OrderSettlementDiscountType.FREE -> subtotalSource
        }
        // The discount is clamped to 0..subtotalSource before rounding, so it never makes the
        // subtotal negative.
        val discountAmount = CoreMoneyFormatter.round(
            discountRequested.max(BigDecimal.ZERO).min(subtotalSource),
            decimalPlaces,
            calculation,
        )
        val totalDiscountAmount = context.sum(listOf(itemDiscountAmount, discountAmount))
        // The discounted subtotal is the base for fees, service and tax; max(0) guards against a
        // negative result after rounding.
        val subtotalAmount = CoreMoneyFormatter.subtractRounded(
            subtotalSource,
            discountAmount,
            decimalPlaces,
            calculation,
        ).max(BigDecimal.ZERO)
        // True only when FREE actually zeroed the subtotal. It switches off additional fees,
        // service fee, taxes and round-off further down.
        val freeDiscountApplied =
            discount.type == OrderSettlementDiscountType.FREE && discountAmount >= subtotalSource

        // ----------------------------
        // 附加收费：按订单类型筛选后逐项计算金额（支持 条件免收 / 固定金额 / 比例金额 / 按人数 / 按份数 / 手工输入）
        // ----------------------------
        val additionalFeeAmountsByFeeId = LinkedHashMap<Long, Pair<String, BigDecimal>>()

        // Fees keep the configured order. Only active fees whose applicableType lists this order
        // type are priced.
        val additionalFeeLines = if (freeDiscountApplied) {
            emptyList()
        } else {
            config.additionalFees
                .filter { fee -> fee.status == true }
                .filter { fee -> isApplicableFee(fee, orderType) }
                .mapNotNull { fee ->
                    val manualAmount = input.manualAdditionalFeeAmounts[fee.id]
                    // A manual amount is only used by MANUAL_ENTRY fees; other payment types
                    // ignore it.
                    val feeAmount = fee.calculateFeeAmount(
                        baseAmount = subtotalAmount,
                        dinerCount = input.dinerCount,
                        operationCount = operationCount,
                        manualAmount = manualAmount,
                        decimalPlaces = decimalPlaces,
                        calculation = calculation,
                        context = context,
                    )
                    // Fees that come to zero get no bill row and no entry in the per-fee details
                    // map.
                    if (feeAmount.signum() == 0) return@mapNotNull null
                    // Both a null and a blank fee name fall back to the default label.
                    val name = fee.name?.ifBlank { "Additional Fee" } ?: "Additional Fee"
                    additionalFeeAmountsByFeeId[fee.id] = name to feeAmount
                    OrderSettlementFeeLine(
                        id = "additional_${fee.id}",
                        label = name,
                        amount = feeAmount,
                    )
                }
        }
        // Total of all additional fee rows. It is added to the gross total whether or not the fee
        // counts toward service or tax.
        val additionalFeesAmount = context.sum(additionalFeeLines.map { it.amount })
        // Only fees with the service flag set join the service fee base. Each row is mapped back
        // to its config entry through the "additional_<id>" row id.
        val additionalServiceBase = context.sum(
            additionalFeeLines.map { line ->
                val fee = config.additionalFees.firstOrNull { "additional_${it.id}" == line.id }
                if (fee?.service.toShopBinaryFlag() == ShopBinaryFlag.ENABLED) line.amount else BigDecimal.ZERO
            },
        )

        // Only the first active service fee that fits the order type is used. An order type that
        // fromOrderType cannot map gets no service fee, and take-out orders also need the fee's
        // take flag.
        val serviceFee = if (freeDiscountApplied) {
            BigDecimal.ZERO
        } else {
            val fixedServiceBase = context.sum(listOf(subtotalAmount, additionalServiceBase))
            // Example: subtotal 100 plus 10 of service-flagged fees at rate 10 (read as 10%) gives
            // 11.
            config.serviceFees.firstOrNull { fee ->
                fee.status == true && ShopAdditionalFeeApplicableType.fromOrderType(orderType)?.let { appliedType ->
                    appliedType != ShopAdditionalFeeApplicableType.TAKE_OUT || fee.take == true
                } == true
            }?.let { fee ->
                context.multiply(fixedServiceBase, fee.rate.normalizeRatioOrPercent())
            } ?: BigDecimal.ZERO
        }

        // ----------------------------
        // 税费计算：支持 按标签 / 按订单金额
        // - 按标签：税费标签（labelInfoList）匹配商品标签 + 套餐组成（packageGoods）
        // - 按订单金额：整单金额 + gst 附加费 + 服务费（若 serviceTaxable）
        // ----------------------------
        val taxFeeAmountsByTaxId: Map<Long, Pair<String, BigDecimal>> =
            if (freeDiscountApplied || config.productPricesIncludeTax) {
                // No tax rows are produced when prices already include tax or when the order is
                // free.
                emptyMap()
            } else {
                val result = mutableMapOf<Long, Pair<String, BigDecimal>>()

            // Each active tax fee is computed on its own. The map keeps insertion order, so tax
            // rows follow the config order.
            config.taxFees
                .filter { it.status == true }
                .forEach { fee ->
                    val taxId = fee.id
                    val taxName = fee.name?.ifBlank { "Tax" } ?: "Tax"
                    val serviceTaxable = fee.serviceTaxable
                    // gstAmount covers only additional fees with the gst flag. Only the
                    // order-amount method adds it to the tax base.
                    val gstAmount = context.sum(
                        additionalFeeLines.map { line ->
                            val feeDef = config.additionalFees.firstOrNull { "additional_${it.id}" == line.id }
                            if (feeDef?.gst.toShopBinaryFlag() == ShopBinaryFlag.ENABLED) line.amount else BigDecimal.ZERO
                        },
                    )

                    // Normalises spacing and dashes so that, for example, "by-product tag" becomes
                    // "BY_PRODUCT_TAG" before it is matched against the alias sets.
                    val normalizedMethod = (fee.paymentMethod ?: "").trim().uppercase(Locale.ROOT)
                        .replace('-', '_')
                        .replace(' ', '_')
                    // Alias sets and Chinese keywords are checked before exact enum values. A
                    // blank or unrecognised method resolves to null, and that tax then comes to
                    // zero.
                    val paymentMethod = when {
                        normalizedMethod.isBlank() -> null
                        normalizedMethod in ShopTaxFeePaymentMethod.PRODUCT_TAG_ALIASES ||
                            normalizedMethod.contains("标签") -> ShopTaxFeePaymentMethod.BY_PRODUCT_TAG
                        normalizedMethod in ShopTaxFeePaymentMethod.ORDER_AMOUNT_ALIASES ||
                            normalizedMethod.contains("消费总额") ||
                            normalizedMethod.contains("整单") ||
                            normalizedMethod.contains("订单金额") -> ShopTaxFeePaymentMethod.BY_ORDER_AMOUNT
                        else -> ShopTaxFeePaymentMethod.entries.firstOrNull { it.value == normalizedMethod }
                    }
                    // Each method builds its own taxable base. The configured rate is applied to
                    // that base further down.
                    val taxSourceAmount = when (paymentMethod) {
                        ShopTaxFeePaymentMethod.BY_PRODUCT_TAG -> {
                            // Without label info the tag method matches nothing, so its tax is
                            // zero.
                            val rawLabelInfo = fee.labelInfoList?.trim() ?: ""
                            val includedLabelIds: Set<Long> = if (rawLabelInfo.isEmpty()) {
                                emptySet()
                            } else {
                                // Malformed label JSON, non-object entries and missing or
                                // non-positive ids each throw IllegalArgumentException through
                                // requireNotNull, aborting the whole calculation.
                                val labelArray: JSONArray? = JSON.parseArray(rawLabelInfo)
                                requireNotNull(labelArray) { "税费标签列表无效 taxId=$taxId raw=$rawLabelInfo" }
                                labelArray.map { element ->
                                    val labelObject = element as? JSONObject
                                    requireNotNull(labelObject) { "税费标签必须为对象 taxId=$taxId raw=$rawLabelInfo" }
                                    // A label id of 0 or below counts as missing and is rejected.
                                    val labelId = labelObject.getLong("id")?.takeIf { it > 0L }
                                    requireNotNull(labelId) { "税费标签缺少主键 taxId=$taxId raw=$rawLabelInfo" }
                                    labelId
                                }.toSet()
                            }

                            // Goods labels and package compositions come from the goods cache
                            // snapshot at call time.
                            val snapshot = GoodsInfoManager.getCacheState().snapshot
                            val labelsByGoodsId = snapshot.labelsByGoodsId
                            val orderItems = items
                            val orderItemsNetTotal = context.sum(orderItems.map { KdsStateStore.lineAmount(it, money = context) })
                            // This is the items' net amount that carries a matching label, before
                            // the order discount. Items without a goodsId add nothing.
                            val productTaggedAmount = if (includedLabelIds.isEmpty() || orderItemsNetTotal.signum() <= 0) {
                                BigDecimal.ZERO
                            } else {
                                context.sum(
                                    orderItems.map { item ->
                                        val goodsId = item.goodsId ?: return@map BigDecimal.ZERO
                                        // Plain goods count in full if any of their labels match.
                                        // Package goods are split by their components.
                                        val packageGoods = snapshot.packageGoodsByPackageId[goodsId].orEmpty()
                                        if (packageGoods.isEmpty()) {
                                            val matched = labelsByGoodsId.matchesAnyTaxLabel(goodsId, includedLabelIds)
                                            return@map if (matched) KdsStateStore.lineAmount(item, money = context) else BigDecimal.ZERO
                                        }

                                        // 套餐：按组成项金额比例拆分行金额到标签归属
                                        val lineNet = KdsStateStore.lineAmount(item, money = context)
                                        // Package lines with a zero or negative net amount add
                                        // nothing to the tagged total.
                                        if (lineNet.signum() <= 0) return@map BigDecimal.ZERO

                                        val packageSnapshot = GoodsInfoManager.getCacheState().snapshot
                                        val componentDetails = packageGoods.mapNotNull { pg ->
                                            val gId = pg.goodsId ?: return@mapNotNull null
                                            // A missing quantity, or one below 1, counts as 1.
                                            val qty = pg.quantity?.takeIf { it >= 1 } ?: 1
                                            // The component price comes from the package entry,
                                            // then from the cached goods price, else 0; negative
                                            // prices count as 0.
                                            val basePrice = pg.price
                                                ?: packageSnapshot.goodsById[gId]?.price
                                                ?: BigDecimal.ZERO
                                            val lineValue = context.multiply(basePrice.max(BigDecimal.ZERO), qty.toBigDecimal())
                                            val matched = packageSnapshot.labelsByGoodsId.matchesAnyTaxLabel(gId, includedLabelIds)
                                            Triple(gId, lineValue, matched)
                                        }

                                        // If the components have no positive value, the package
                                        // line cannot be split and adds nothing.
                                        val componentsTotal = context.sum(componentDetails.map { it.second })
                                        if (componentsTotal.signum() <= 0) {
                                            BigDecimal.ZERO
                                        } else {
                                            val matchedTotal = context.sum(
                                                componentDetails
                                                    .filter { it.third }
                                                    .map { it.second },
                                            )
                                            // Example: components worth 6 and 4 with only the 6
                                            // matching give that share of lineNet, so a line of 20
                                            // contributes 12.
                                            context.proportion(lineNet, matchedTotal, componentsTotal)
                                        }
                                    },
                                )
                            }

                            // serviceTaxable 未开启时服务费不计入税基
                            val serviceToAdd = if (serviceTaxable.toShopBinaryFlag() == ShopBinaryFlag.ENABLED) serviceFee else BigDecimal.ZERO

                            // With no tagged amount, this tax's base is zero, even when a service
                            // fee is taxable.
                            if (productTaggedAmount.signum() <= 0 || orderItemsNetTotal.signum() <= 0) {
                                BigDecimal.ZERO
                            } else {
                                // Scales the tagged amount by the subtotal-to-net ratio so the
                                // order discount lowers it proportionally. Example: tagged 40, net
                                // 100, subtotal 90 gives 36. Clamping the subtotal to the net
                                // total keeps the ratio at or below 1.
                                val taggedAfterDiscount = context.proportion(
                                    productTaggedAmount,
                                    subtotalAmount.max(BigDecimal.ZERO).min(orderItemsNetTotal),
                                    orderItemsNetTotal,
                                )
                                // The taxable service fee is rounded and added in full, not split
                                // by tag share.
                                val serviceShare = if (serviceToAdd.signum() > 0) {
                                    CoreMoneyFormatter.round(serviceToAdd, decimalPlaces, calculation)
                                } else {
                                    BigDecimal.ZERO
                                }
                                context.sum(listOf(taggedAfterDiscount, serviceShare))
                            }
                        }

                        ShopTaxFeePaymentMethod.BY_ORDER_AMOUNT -> {
                            // 按订单金额：整单金额 + gst 附加费 + serviceTaxable 服务费
                            val serviceToAdd = if (serviceTaxable.toShopBinaryFlag() == ShopBinaryFlag.ENABLED) serviceFee else BigDecimal.ZERO
                            // Subtotal after discount, gst-flagged additional fees, and the
                            // service fee only when serviceTaxable is set.
                            context.sum(
                                listOf(subtotalAmount, gstAmount, serviceToAdd),
                            )
                        }

                        // An unrecognised method gives a zero base, so this tax gets no row.
                        null -> BigDecimal.ZERO
                    }

                    // The rate goes through normalizeRatioOrPercent, so 8 and 0.08 both mean 8%.
                    val taxAmount = context.multiply(taxSourceAmount, fee.rate.normalizeRatioOrPercent())
                    // Zero taxes are left out of the details map and the bill rows.
                    if (taxAmount.signum() == 0) return@forEach
                    result[taxId] = "$taxName" to taxAmount
                }

                result
            }

        // Row ids "tax_<id>" keep the tax ids, as "additional_<id>" does for additional fees.
        val taxFeeLines = taxFeeAmountsByTaxId.map { (taxId, pair) ->
            OrderSettlementFeeLine(
                id = "tax_${taxId}",
                label = pair.first,
                amount = pair.second,
            )
        }
        // The tax total is set to the currency scale with the configured rounding mode.
        val taxFeeAmount = taxFeeAmountsByTaxId.values.fold(BigDecimal.ZERO) { acc, (_, amount) -> acc + amount }
            .setScale(decimalPlaces, calculation.roundingMode)

        // Amount before round-off. Round-off is computed from this value.
        val grossTotal = context.sum(
            listOf(subtotalAmount, serviceFee, additionalFeesAmount, taxFeeAmount),
        )

        val selectedEraseId = input.selectedEraseConfigId
        val enabledEraseConfigs = config.eraseConfigs
            .filter { it.enabled == true }

        // 指定的抹零配置不存在时回退到自动抹零配置
        val eraseConfig = when {
            // A selected id of 0 means no round-off at all. A null id uses the first auto-enabled
            // config. An id that matches no enabled config also falls back to the auto-enabled
            // one.
            enabledEraseConfigs.isEmpty() -> null
            selectedEraseId == 0L -> null
            selectedEraseId != null -> enabledEraseConfigs.firstOrNull { it.id == selectedEraseId }
                ?: enabledEraseConfigs.firstOrNull { it.autoEnabled == true }
            else -> enabledEraseConfigs.firstOrNull { it.autoEnabled == true }
        }

        // Round-off is computed in minor units so the modulo below works on whole numbers.
        val eraseAmount = if (freeDiscountApplied) {
            BigDecimal.ZERO
        } else if (eraseConfig == null || eraseConfig.enabled != true) {
            BigDecimal.ZERO
        } else {
            val totalMinor = CoreMoneyFormatter.toMinorUnit(grossTotal, decimalPlaces, calculation)
            // A zero or negative total gets no round-off.
            if (totalMinor <= 0L) {
                BigDecimal.ZERO
            } else {
                // A missing or non-positive precision turns round-off off.
                val precision = eraseConfig.precision ?: BigDecimal.ZERO
                val precisionMinor = CoreMoneyFormatter.toMinorUnit(precision, decimalPlaces, calculation)
                if (precisionMinor <= 0L) {
                    BigDecimal.ZERO
                } else {
                    // Example in minor units: total 1237, precision 10, remainder 7.
                    val remainder = totalMinor % precisionMinor
                    if (remainder == 0L) {
                        BigDecimal.ZERO
                    } else {
                        // With the example, DiscardRemainder gives -7, RoundUp gives +3, and
                        // RoundToNearest gives +3 because 14 is not below 10. An exact half rounds
                        // up.
                        val minorAmount = when (ShopEraseRule.entries.firstOrNull { it.value == eraseConfig.rule }) {
                            ShopEraseRule.DiscardRemainder -> -remainder
                            ShopEraseRule.RoundUp -> precisionMinor - remainder
                            ShopEraseRule.RoundToNearest -> {
                                if ((remainder * 2L) < precisionMinor) {
                                    -remainder
                                } else {
                                    precisionMinor - remainder
                                }
                            }

                            // An unknown rule value leaves the total unchanged.
                            null -> 0L
                        }
                        context.fromMinorUnit(minorAmount)
                    }
                }
            }
        }

        // The amount due is never negative, whatever the round-off does.
        val transactionAmount = context.sum(listOf(grossTotal, eraseAmount)).max(BigDecimal.ZERO)
        val paidAmount = context.sum(input.receivedPayments.map { it.amount })
        // The balance is subtracted in minor units and floored at 0, so overpayment shows a
        // remaining amount of 0 rather than change.
        val balanceDue = context.fromMinorUnit(
            (CoreMoneyFormatter.toMinorUnit(transactionAmount, decimalPlaces, calculation) -
                CoreMoneyFormatter.toMinorUnit(paidAmount, decimalPlaces, calculation))
                .coerceAtLeast(0L),
        )

        val lines = buildList {
            // Discount rows are stored negated so the bill rows read as additions and
            // subtractions. Service fee and discount rows appear only when positive.
            add(OrderSettlementFeeLine("original_amount", "Original Price", originalAmount))
            if (itemDiscountAmount.signum() > 0) {
                add(
                    OrderSettlementFeeLine(
                        id = "item_discount_amount",
                        label = "菜品折扣",
                        amount = itemDiscountAmount.negate(),
                    ),
                )
            }
            if (discountAmount.signum() > 0) {
                add(
                    OrderSettlementFeeLine(
                        id = "discount_amount",
                        label = discount.label ?: "Discount",
                        amount = discountAmount.negate(),
                    ),
                )
            }
            add(OrderSettlementFeeLine("subtotal_amount", "Subtotal", subtotalAmount))
            if (serviceFee.signum() > 0) {
                add(OrderSettlementFeeLine("service_fee", "Service Fee", serviceFee))
            }
            addAll(additionalFeeLines)
            addAll(taxFeeLines)
            // The round-off row stays visible, even at zero, whenever any round-off config is
            // enabled.
            if (eraseAmount.signum() != 0 || config.eraseConfigs.any { it.enabled == true }) {
                add(
                    OrderSettlementFeeLine(
                        id = "erase_amount",
                        label = "Round Off",
                        amount = eraseAmount,
                    ),
                )
            }
        }

        // orderedItemAmount and originalAmount are both set to the same originalAmount value.
        return OrderSettlementSummary(
            orderedItemCount = operationCount,
            originalAmount = originalAmount,
            orderedItemAmount = originalAmount,
            itemDiscountAmount = itemDiscountAmount,
            orderDiscountAmount = discountAmount,
            discountAmount = totalDiscountAmount,
            discountedAmount = subtotalAmount,
            serviceFeeAmount = serviceFee,
            additionalFeeAmount = additionalFeesAmount,
            taxAmount = taxFeeAmount,
            amountBeforeErase = grossTotal,
            eraseAmount = eraseAmount,
            totalDueAmount = transactionAmount,
            receivedAmount = paidAmount,
            remainingAmount = balanceDue,
            billRows = lines,
            receivedRows = input.receivedPayments,
            taxFeeDetails = taxFeeAmountsByTaxId,
            additionalFeeDetails = additionalFeeAmountsByFeeId,
            money = context,
        )
    }

    /**
     * An order type that fromOrderType cannot map makes no fee applicable.
     */
    private fun isApplicableFee(additionalFee: ShopAdditionalFeeEntity, orderType: String?): Boolean {
        val appliedType = ShopAdditionalFeeApplicableType.fromOrderType(orderType) ?: return false
        // applicableType 可能是 JSON 数组形式的字符串，去掉括号与引号后按逗号拆分
        val normalized = (additionalFee.applicableType ?: "")
            .replace("[", "")
            .replace("]", "")
            .replace("\"", "")
            .replace("'", "")
        // Example: ["a", "b"] becomes a,b and then two trimmed values matched by apiValue. Unknown
        // values are dropped, and a blank list matches no order type.
        val applicableTypes = if (normalized.isBlank()) {
            emptySet()
        } else {
            normalized.split(',')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .mapNotNull { value -> ShopAdditionalFeeApplicableType.entries.firstOrNull { it.apiValue == value } }
                .toSet()
        }
        return applicableTypes.contains(appliedType)
    }

    /**
     * A fee's amount is decided in three steps: a waiver check, pricing by payment type, then the
     * cap. The result is rounded to the currency scale.
     */
    private fun ShopAdditionalFeeEntity.calculateFeeAmount(
        baseAmount: BigDecimal,
        dinerCount: Int,
        operationCount: Int,
        manualAmount: BigDecimal?,
        decimalPlaces: Int,
        calculation: ShopCurrencyCalculation,
        context: OrderMoneyCalculationContext,
    ): BigDecimal {
        // A missing threshold becomes -1, which never passes the signum check, so a CONDITION fee
        // without purchasesOver is never waived. Example: threshold 50 with a base of 60 gives 0.
        val threshold = purchasesOver ?: BigDecimal.ONE.negate()
        // 条件收费：订单金额达到门槛时免收
        if (ShopAdditionalFeeChargeType.fromValue(chargeType) == ShopAdditionalFeeChargeType.CONDITION &&
            threshold.signum() >= 0 && baseAmount >= threshold
        ) {
            return BigDecimal.ZERO
        }
        val feePaymentType = ShopAdditionalFeePaymentType.fromValue(paymentType)
        // Negative diner or item counts count as 0; an unknown payment type gives 0.
        var amount = when (feePaymentType) {
            ShopAdditionalFeePaymentType.FIXED_AMOUNT -> paymentValue ?: BigDecimal.ZERO
            ShopAdditionalFeePaymentType.RATIO_AMOUNT ->
                context.multiply(baseAmount, paymentValue.normalizeRatioOrPercent())
            ShopAdditionalFeePaymentType.BY_DINER_COUNT ->
                context.multiply(
                    BigDecimal.valueOf(dinerCount.coerceAtLeast(0).toLong()),
                    paymentValue ?: BigDecimal.ZERO,
                )
            ShopAdditionalFeePaymentType.BY_ITEM_COUNT ->
                context.multiply(
                    BigDecimal.valueOf(operationCount.coerceAtLeast(0).toLong()),
                    paymentValue ?: BigDecimal.ZERO,
                )
            ShopAdditionalFeePaymentType.MANUAL_ENTRY -> manualAmount ?: BigDecimal.ZERO
            null -> BigDecimal.ZERO
        }
        // A missing feeLimit becomes -1 and never caps. A limit of 0 caps non-manual fees at 0,
        // while for MANUAL_ENTRY only a positive limit caps.
        val limit = feeLimit ?: BigDecimal.ONE.negate()
        // 手工输入时上限为 0 视为不限制
        val limitApplies = if (feePaymentType == ShopAdditionalFeePaymentType.MANUAL_ENTRY) {
            limit.signum() > 0
        } else {
            limit.signum() >= 0
        }
        if (limitApplies) {
            amount = amount.min(limit)
        }
        return CoreMoneyFormatter.round(amount, decimalPlaces, calculation)
    }

    /**
     * Returns true when any cached label of the goods is among the tax's label ids; goods without
     * labels never match.
     */
    private fun Map<Long, List<AssGoodsLabelEntity>>.matchesAnyTaxLabel(
        goodsId: Long,
        includedLabelIds: Set<Long>,
    ): Boolean {
        val labels = this[goodsId].orEmpty()
        if (labels.isEmpty()) return false
        return labels.any { it.labelId in includedLabelIds }
    }

    /**
     * Values of 1 or more are read as percents and values below 1 as ratios, then clamped to 0..1.
     * So 1 means 1%, 12.5 means 12.5%, 0.3 stays 0.3 and null means 0.
     */
    private fun BigDecimal?.normalizeRatioOrPercent(): BigDecimal {
        val raw = this ?: BigDecimal.ZERO
        val ratio = if (raw >= BigDecimal.ONE) raw.movePointLeft(2) else raw
        return ratio.max(BigDecimal.ZERO).min(BigDecimal.ONE)
    }

    /**
     * Only an explicit true counts as enabled; null and false are both disabled.
     */
    private fun Boolean?.toShopBinaryFlag(): ShopBinaryFlag {
        return if (this == true) ShopBinaryFlag.ENABLED else ShopBinaryFlag.DISABLED
    }

}
