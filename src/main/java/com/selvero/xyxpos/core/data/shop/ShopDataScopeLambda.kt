/*
 * Validates and converts shop-scoped sync payloads against one bound token, as a single-argument
 * function whose `kind` picks the branch that `invoke` runs. Kind 0 checks that the device's
 * current shop and a supplied generation still match the token. Kinds 1 to 12 turn a `JSONObject`
 * into a shop configuration entity and, except for kind 11, reject any result whose shop id
 * differs from the token's. Kind 13 builds an employee record pinned to the token's shop, and any
 * other kind returns transport security built from the shop's sync credentials. The token is the
 * only state shared across branches, and each branch expects `p1` to be of the type it casts to.
 */
package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.core.data.staff.UserState
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import java.math.BigDecimal

/**
 * Shop-scoped conversions and checks bound to [token]; [kind] selects which one [invoke] runs.
 */
class ShopDataScopeLambda(
    private val token: ShopDataScopeToken,
    private val kind: Int,
) : Function1<Any?, Any?> {
    /**
     * Each branch casts `p1` unchecked, so passing the wrong type for the chosen kind throws
     * `ClassCastException` before any validation runs.
     */
    override fun invoke(p1: Any?): Any? =
        with(ShopInfoManager) {
        when (kind) {
    // Kind 0 reads `p1` as a generation number and returns the current shop id only if both the
    // shop and the generation match the token. For example, with token shop 7 and generation 3, a
    // current shop of 7 and a value of 4 fail `check` with `IllegalStateException`.
    0 -> {
val value = p1 as Long
val current = ShopDataScope.requireCurrentShopId()
current.also {
                check(current == token.shopId && value == token.generation) {
                    "店铺绑定代际已变化，拒绝写入旧任务：expected=${token.shopId}/${token.generation}, current=$current/$value"
                }
            }
}

    1 -> {
val json = p1 as JSONObject
// A null conversion result passes through as null without a check, while a non-null entity whose
// id differs from the token's shop throws `IllegalArgumentException`.
json.toShopInfoEntity()?.also { entity ->
                    require(entity.id == token.shopId) { "店铺设置与当前设备绑定不一致" }
                }
}

    // Kind 2 and the other id-keyed kinds below share one pattern: a payload with no `id` yields
    // null instead of throwing. The owning shop comes from `incomingShopId()` and is then required
    // to equal the token's shop.
    2 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val projectedShopId = json.incomingShopId()
                    ShopScanConfigEntity(
                        id = entityId,
                        open = json.booleanValue("open"),
                        source = json.stringValue("source"),
                        type = json.stringValue("type"),
                        mode = json.stringValue("mode"),
                        orderType = json.stringValue("orderType"),
                        payModel = json.stringValue("payModel"),
                        autoReceiving = json.booleanValue("autoReceiving"),
                        autoSettle = json.booleanValue("autoSettle"),
                        current = json.booleanValue("current"),
                        payTimeout = json.booleanValue("payTimeout"),
                        payTimeoutMin = json.intValue("payTimeoutMin"),
                        deptId = projectedShopId,
                        createBy = json.stringValue("createBy"),
                        createTime = json.stringValue("createTime"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_scan_config" }
                }
}

    // Kind 3 builds a service fee row; `rate` and `amount` are read as decimals, and a mismatched
    // `deptId` throws.
    3 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val projectedShopId = json.incomingShopId()
                    ShopServiceFeeEntity(
                        id = entityId,
                        status = json.booleanValue("status"),
                        rate = json.decimalValue("rate"),
                        take = json.booleanValue("take"),
                        deptId = projectedShopId,
                        createBy = json.stringValue("createBy"),
                        createTime = json.stringValue("createTime"),
                        updateBy = json.stringValue("updateBy"),
                        updateTime = json.stringValue("updateTime"),
                        amount = json.decimalValue("amount"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_service_fee" }
                }
}

    // Kind 4 builds a stall row holding only its id, owning shop and name, under the same
    // ownership check.
    4 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val projectedShopId = json.incomingShopId()
                    ShopStallEntity(
                        id = entityId,
                        deptId = projectedShopId,
                        name = json.stringValue("name"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_stall" }
                }
}

    // Kind 5 builds a tax fee row; `labelInfoList` is stored as a JSON string rather than parsed.
    5 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val projectedShopId = json.incomingShopId()
                    ShopTaxFeeEntity(
                        id = entityId,
                        status = json.booleanValue("status"),
                        name = json.stringValue("name"),
                        paymentMethod = json.stringValue("paymentMethod"),
                        rate = json.decimalValue("rate"),
                        serviceTaxable = json.booleanValue("serviceTaxable"),
                        deptId = projectedShopId,
                        createBy = json.stringValue("createBy"),
                        createTime = json.stringValue("createTime"),
                        updateBy = json.stringValue("updateBy"),
                        updateTime = json.stringValue("updateTime"),
                        labelInfoList = json.jsonStringValue("labelInfoList"),
                        amount = json.decimalValue("amount"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_tax_fee" }
                }
}

    // Kind 6 validates a cash denomination before it builds the row. The amount must exist and be
    // strictly positive, so a missing, 0 or -5 amount throws `IllegalArgumentException` naming the
    // id.
    6 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val amount =
                        json.decimalValue("amount")
                            ?.takeIf { it > BigDecimal.ZERO }
                            ?: throw IllegalArgumentException("现金预设面值金额无效 id=$entityId")
                    // `sceneCodes` is consulted only when `scenes` is absent or null. A present
                    // but empty `scenes` does not fall back, and it fails the check below.
                    val scenes =
                        json["scenes"] ?: json["sceneCodes"]
                            ?: throw IllegalArgumentException("现金预设面值缺少使用场景 id=$entityId")
                    // Only a non-empty array or a non-blank string counts as having scenes. For
                    // example, `[]`, `"  "` or a number all yield false.
                    val hasScenes =
                        when (scenes) {
                            is JSONArray -> scenes.isNotEmpty()
                            is String -> scenes.isNotBlank()
                            else -> false
                        }
                    require(hasScenes) { "现金预设面值缺少使用场景 id=$entityId" }
                    // The stored value is `scenes` serialized as JSON when present, otherwise the
                    // `sceneCodes` string.
                    val sceneValue =
                        json.jsonStringValue("scenes") ?: json.stringValue("sceneCodes")
                    val projectedShopId = json.incomingShopId()
                    ShopCashDenominationEntity(
                        id = entityId,
                        amount = amount,
                        scenes = sceneValue,
                        sortOrder = json.intValue("sortOrder"),
                        deptId = projectedShopId,
                        createBy = json.stringValue("createBy"),
                        createTime = json.stringValue("createTime"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_cash_denomination" }
                }
}

    // Kind 7 builds a note row whose code is trimmed, and a missing or blank code returns null
    // from the `let`. The whole result is then null and skips the ownership check.
    7 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val code = json.stringValue("code")?.trim()?.takeIf(String::isNotBlank)
                        ?: return@let null
                    ShopNoteEntity(
                        id = entityId,
                        code = code,
                        details = json.stringValue("details")?.trim(),
                        isDefault = json.booleanValue("default", "isDefault") ?: false,
                        deptId =
                            ShopDataScope.resolveCorrelatedResponseShopId(
                                json.longValue("deptId"),
                                token.shopId,
                            ),
                        createBy = json.stringValue("createBy"),
                        createTime = json.stringValue("createTime"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_note" }
                }
}

    // Kind 8 delegates conversion to `toMemRechargeSettingEntity`, passing the token's shop, and
    // then enforces ownership on any non-null result.
    8 -> {
val json = p1 as JSONObject
json.toMemRechargeSettingEntity(token.shopId)?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=mem_recharge_setting" }
                }
}

    // Kind 9 normalizes `paymentType` and `chargeType` through their enums' `fromValue`. A raw
    // value the enum does not recognize is stored as null and does not throw.
    9 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val paymentTypeRaw = json.stringValue("paymentType")
                    val chargeTypeRaw = json.stringValue("chargeType")
                    val projectedShopId = json.incomingShopId()
                    ShopAdditionalFeeEntity(
                        id = entityId,
                        name = json.stringValue("name"),
                        paymentType = ShopAdditionalFeePaymentType.fromValue(paymentTypeRaw)?.value,
                        paymentValue = json.decimalValue("paymentValue"),
                        applicableType = json.stringValue("applicableType"),
                        status = json.booleanValue("status"),
                        feeLimit = json.decimalValue("feeLimit"),
                        chargeType = ShopAdditionalFeeChargeType.fromValue(chargeTypeRaw)?.value,
                        purchasesOver = json.decimalValue("purchasesOver"),
                        gst = json.booleanValue("gst"),
                        service = json.booleanValue("service"),
                        deptId = projectedShopId,
                        createBy = json.stringValue("createBy"),
                        createTime = json.stringValue("createTime"),
                        updateBy = json.stringValue("updateBy"),
                        updateTime = json.stringValue("updateTime"),
                        `费用` = json.decimalValue("\u8d39\u7528"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_additional_fee" }
                }
}

    // Kind 10 builds an erase (rounding) configuration row; `precision` is read as a decimal.
    10 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val projectedShopId = json.incomingShopId()
                    ShopEraseConfigEntity(
                        id = entityId,
                        enabled = json.booleanValue("enabled"),
                        rule = json.stringValue("rule"),
                        name = json.stringValue("name"),
                        precision = json.decimalValue("precision"),
                        autoEnabled = json.booleanValue("autoEnabled"),
                        deptId = projectedShopId,
                        createBy = json.stringValue("createBy"),
                        createTime = json.stringValue("createTime"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_erase_config" }
                }
}

    // Kind 11 runs the same recharge-setting conversion as kind 8 but returns the result without
    // comparing its `deptId` to the token.
    11 -> {
val json = p1 as JSONObject
json.toMemRechargeSettingEntity(token.shopId)
}

    // Kind 12 builds the payee bill header row (logo, company details, tax number) under the usual
    // ownership check.
    12 -> {
val json = p1 as JSONObject
json.longValue("id")?.let { entityId ->
                    val projectedShopId = json.incomingShopId()
                    ShopPayeeBillEntity(
                        id = entityId,
                        logo = json.stringValue("logo"),
                        showNumber = json.booleanValue("showNumber"),
                        billName = json.stringValue("billName"),
                        companyName = json.stringValue("companyName"),
                        companyAddress = json.stringValue("companyAddress"),
                        taxNumber = json.stringValue("taxNumber"),
                        phone = json.stringValue("phone"),
                        position = json.stringValue("position"),
                        deptId = projectedShopId,
                        createBy = json.stringValue("createBy"),
                        createTime = json.stringValue("createTime"),
                    )
                }?.also { entity ->
                    require(entity.deptId == token.shopId) { "店铺配置归属不匹配 table=shop_payee_bill" }
                }
}

    // Kind 13 builds an employee record with no id or ownership check, and `shopId` is always set
    // to the token's shop. fastjson's `getLongValue` returns 0 when `userId` is absent.
    13 -> {
val json = p1 as JSONObject
// `sysRole` may be missing, and then every role-derived field is null. `deptId` is tried in order
// from top-level `deptId`, top-level `dept_id`, role `deptId` and role `dept_id`.
val role = json.getJSONObject("sysRole")
// `supportTerminalCodes` uses the first non-blank value among the top-level string, the role
// string and the role's `supportTerminals` array. That array is trimmed, stripped of blanks and
// comma-joined, so `[" POS ", "", "KDS"]` becomes `"POS,KDS"`.
EmployeeUserEntity(
                        userId = json.getLongValue("userId"),
                        shopId = token.shopId,
                        username = json.getString("username"),
                        lockFlag = UserState.fromValue(json.getString("lockFlag"))?.value,
                        passwordExpireFlag = json.getString("passwordExpireFlag"),
                        phone = json.getString("phone"),
                        avatar = json.getString("avatar"),
                        nickname = json.getString("nickname"),
                        name = json.getString("name"),
                        shortPassword = json.getString("shortPassword"),
                        email = json.getString("email"),
                        roleId = role?.getLong("roleId"),
                        roleName = role?.getString("roleName"),
                        roleCode = role?.getString("roleCode"),
                        roleDesc = role?.getString("roleDesc"),
                        dsType = role?.getInteger("dsType"),
                        dsScope = role?.getString("dsScope"),
                        roleType = role?.getString("roleType"),
                        deptId =
                            json.getLong("deptId")
                                ?: json.getLong("dept_id")
                                ?: role?.getLong("deptId")
                                ?: role?.getLong("dept_id"),
                        supportTerminalCodes =
                            json.getString("supportTerminalCodes")
                                ?.takeIf { it.isNotBlank() }
                                ?: role?.getString("supportTerminalCodes")
                                    ?.takeIf { value -> value.isNotBlank() }
                                ?: role?.getJSONArray("supportTerminals")
                                    ?.mapNotNull { item -> item?.toString()?.trim()?.takeIf(String::isNotBlank) }
                                    ?.joinToString(","),
                        roleCreateBy = role?.getString("createBy"),
                        roleCreateTime = role?.getString("createTime"),
                    )
}

    else -> {
// Any other kind reads `p1` as the requested shop id, which must equal the token's shop or
// `require` throws `IllegalArgumentException`.
val requestedShopId = p1 as Long
require(requestedShopId == token.shopId)
// The credentials store receives a callback that calls `requireUnchanged(token)`, tying credential
// lookup to the token's binding still being current.
val credentials = ShopSyncCredentialsStore.currentForDeviceControl(token) { ShopDataScope.requireUnchanged(token) }
// When no credentials are returned, the key id falls back to an empty string and the HMAC key to
// null.
BusinessDataTransportSecurity(keyId = credentials?.keyId ?: "", hmacKey = credentials?.bytes())
}
}
}
}
