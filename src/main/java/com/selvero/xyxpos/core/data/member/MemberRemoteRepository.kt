/*
 * Fetches and changes member data: lists, lookups by keyword, dynamic code or ID, stored-value
 * records and totals, profile and e-mail updates, password and e-mail code checks, new members and
 * the register page URL. Each public operation packs its arguments into name/value pairs and runs
 * MemberBusinessCommands.remoteWithOriginalSource under CoreAppUpdateBusinessWork.trackSuspending.
 * A non-null payload gives the answer under "value"; a null one sends the call to apiService on
 * Dispatchers.IO. Lookups store their hit in the per-shop memberProfileRequests cache through
 * rememberConfirmedMember, and successful updates drop the member through invalidateProfile.
 * ShopDataScope checks around requests and cache writes tie each result to the shop that was
 * current when the work began.
 */
package com.selvero.xyxpos.core.data.member


import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.systemconfig.fetchDomainUrl
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork

import java.math.BigDecimal

import com.selvero.xyxpos.core.network.requireBooleanSuccess
import com.selvero.xyxpos.core.network.requireSuccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 会员中心远程数据仓库
 *
 * 集中管理会员资料、会员搜索、储值记录、余额汇总、资料更新、
 * 邮箱绑定/验证、密码校验以及会员注册页 URL 等接口访问。
 */
object MemberRemoteRepository {
    /**
     * Built once, on first use, and shared by every network fallback below; the synchronized lazy
     * keeps two threads from creating it twice.
     */
    val apiService: MemberApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(MemberApiService::class.java)
    }

    // 按店铺缓存会员详情。
    internal val memberProfileRequests = MemberProfileRequestStore()

    /**
     * Returns one page of members. The command path reads the rows from payload "value", while the
     * network path reads data.records from the paged reply for the current shop.
     */
    suspend fun fetchMemberList(
        pageNum: Int,
        pageSize: Int,
        keyword: String?,
    ): List<MemUserEntity> {
        // The same pairs feed both the command and the trace text, so "keyword" appears as null in
        // the trace when no keyword is given.
        val arguments = arrayOf<Pair<String, Any?>>(
            "current" to pageNum,
            "size" to pageSize,
            "keyword" to keyword,
        )
        return CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=LIST fields=${arguments.toList()}",
        ) {
            // The spread passes each pair as its own vararg element, in the order built above.
            MemberBusinessCommands.remoteWithOriginalSource("LIST", *arguments)
        }?.let { payload ->
            payload.getJSONArray("value").map { item ->
                requireNotNull(WindowCompat.member(item as JSONObject))
            }
        } ?: withContext(Dispatchers.IO) {
            // Runs only when the command yields null; the current shop ID is required here, so the
            // call fails if no shop is selected.
            val text = apiService.getMemberList(ShopDataScope.requireCurrentShopId(), pageNum, pageSize, keyword)
                .awaitNetworkText()
            // A row for which WindowCompat.member returns null makes requireNotNull throw, so one
            // bad row fails the whole page instead of being skipped.
            pageRecords(text).map { item ->
                requireNotNull(WindowCompat.member(item as JSONObject))
            }
        }
    }

    /**
     * Finds a single member by phone number or e-mail and files any hit in the member cache. On
     * the command path the payload's own "shopId" is used as the scope to check before caching.
     */
    suspend fun fetchMemberByKeyword(value: String): MemUserEntity? {
        val arguments = arrayOf<Pair<String, Any?>>("keyword" to value)
        val payload = CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=BY_KEYWORD fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("BY_KEYWORD", *arguments)
        }
        if (payload != null) {
            return rememberConfirmedMember(
                WindowCompat.member(payload.getJSONObject("value")),
                payload.getLongValue("shopId"),
            )
        }
        // The shop ID is read before the request and passed on, so rememberConfirmedMember checks
        // that the shop did not change while the request was running.
        return withContext(Dispatchers.IO) {
            val shopId = ShopDataScope.requireCurrentShopId()
            val member = WindowCompat.member(
                requireSuccess(
                    // An e-mail address is looked up as such, anything else as a phone number.
                    (if ('@' in value) apiService.getMemberPrecise(shopId, null, value, null)
                    else apiService.getMemberPrecise(shopId, value, null, null)).awaitNetworkText(),
                ).body.getJSONObject("data"),
            )
            rememberConfirmedMember(member, shopId)
        }
    }

    /**
     * Looks a member up by a dynamic code and caches the hit, following the same two paths as the
     * keyword lookup.
     */
    suspend fun fetchMemberByDynamicCode(code: String): MemUserEntity? {
        val arguments = arrayOf<Pair<String, Any?>>("code" to code)
        val payload = CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=DYNAMIC_CODE fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("DYNAMIC_CODE", *arguments)
        }
        if (payload != null) {
            return rememberConfirmedMember(
                WindowCompat.member(payload.getJSONObject("value")),
                payload.getLongValue("shopId"),
            )
        }
        return withContext(Dispatchers.IO) {
            // Captured before the request so that a shop switch during the call is caught when the
            // result is cached.
            val shopId = ShopDataScope.requireCurrentShopId()
            val member = WindowCompat.member(
                requireSuccess(apiService.getMemberByDynamicCode(code).awaitNetworkText()).body.getJSONObject("data"),
            )
            rememberConfirmedMember(member, shopId)
        }
    }

    /**
     * Loads a member by ID. When the command yields null, the lookup goes through
     * fetchMemberProfileByIdFromNetwork, which only returns a member that belongs to the current
     * shop.
     */
    suspend fun fetchMemberById(memberId: Long): MemUserEntity? {
        val arguments = arrayOf<Pair<String, Any?>>("memberId" to memberId)
        val payload = CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=BY_ID fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("BY_ID", *arguments)
        }
        if (payload != null) {
            return rememberConfirmedMember(
                WindowCompat.member(payload.getJSONObject("value")),
                payload.getLongValue("shopId"),
            )
        }
        return withContext(Dispatchers.IO) {
            // This fallback returns without caching, unlike the command path above, which caches
            // through rememberConfirmedMember.
            fetchMemberProfileByIdFromNetwork(memberId, ShopDataScope.requireCurrentShopId())
        }
    }

    /**
     * Same two paths as fetchMemberById, but sent as the PROFILE operation instead of BY_ID.
     */
    suspend fun fetchMemberProfileById(memberId: Long): MemUserEntity? {
        val arguments = arrayOf<Pair<String, Any?>>("memberId" to memberId)
        val payload = CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=PROFILE fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("PROFILE", *arguments)
        }
        if (payload != null) {
            return rememberConfirmedMember(
                WindowCompat.member(payload.getJSONObject("value")),
                payload.getLongValue("shopId"),
            )
        }
        return withContext(Dispatchers.IO) {
            fetchMemberProfileByIdFromNetwork(memberId, ShopDataScope.requireCurrentShopId())
        }
    }

    /**
     * Returns the member sign-up page address. The command path returns "value" as it stands; the
     * fallback builds it from the configured domain and the current shop ID.
     */
    suspend fun fetchMemberRegisterUrl(): String {
        val arguments = emptyArray<Pair<String, Any?>>()
        val payload = CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=REGISTER_URL fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("REGISTER_URL", *arguments)
        }
        if (payload != null) {
            return payload.getString("value")
        }
        // 注册页 URL 拼接当前店铺 ID；请求前后校验店铺未切换。
        val shopId = ShopDataScope.requireCurrentShopId()
        // fetchDomainUrl is a suspend call that may block on I/O, so it runs off the caller's
        // thread; the shop ID is read first so it can be checked afterwards.
        val domainUrl = withContext(Dispatchers.IO) {
            fetchDomainUrl()
        }
        ShopDataScope.requireUnchanged(shopId)
        // With domain D and shop 42 the result is "D/home/42".
        return "$domainUrl/home/$shopId"
    }

    /**
     * Returns one page of stored-value records, filtered by member, type, action and date range;
     * any filter left null is passed on as null.
     */
    suspend fun fetchMemberBalanceList(
        pageNum: Int,
        pageSize: Int,
        vipId: Long?,
        type: String?,
        beginDate: String?,
        endDate: String?,
        action: String?,
    ): List<MemberBalanceRecordEntity> {
        // The order here sets only the trace text and the vararg order, and it differs from the
        // order of parameters in the network call below.
        val arguments = arrayOf<Pair<String, Any?>>(
            "current" to pageNum,
            "size" to pageSize,
            "vipId" to vipId,
            "type" to type,
            "action" to action,
            "beginDate" to beginDate,
            "endDate" to endDate,
        )
        return CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=BALANCE_LIST fields=${arguments.toList()}",
        ) {
            // Command rows use shopId, memberId and member, where the backend rows below use other
            // names for the same fields.
            MemberBusinessCommands.remoteWithOriginalSource("BALANCE_LIST", *arguments)
        }?.let { payload ->
            payload.getJSONArray("value").map { row ->
                val item = row as JSONObject
                // Constructor arguments are positional; both branches must keep this exact order
                // or values land in the wrong fields.
                MemberBalanceRecordEntity(
                    item.getLongValue("shopId"),
                    item.getLongValue("id"),
                    item.getLong("memberId"),
                    item.getString("createBy"),
                    item.getString("createTime"),
                    item.getString("source"),
                    item.getString("payNo"),
                    item.getString("action"),
                    item.getString("type"),
                    item.getBigDecimal("amount"),
                    item.getString("remark"),
                    item.getString("shopName"),
                    WindowCompat.member(item.getJSONObject("member")),
                    item.getString("balanceBucket"),
                )
            }
        } ?: withContext(Dispatchers.IO) {
            // Unlike the member list, this request sends no shop ID of its own.
            val text = apiService.getMemberBalanceList(pageNum, pageSize, vipId, type, beginDate, endDate, action)
                .awaitNetworkText()
            pageRecords(text).map { row ->
                val item = row as JSONObject
                // The backend row names its shop deptId, its member mid and the member memUser.
                MemberBalanceRecordEntity(
                    item.getLongValue("deptId"),
                    item.getLongValue("id"),
                    item.getLong("mid"),
                    item.getString("createBy"),
                    item.getString("createTime"),
                    item.getString("source"),
                    item.getString("payNo"),
                    item.getString("action"),
                    item.getString("type"),
                    item.getBigDecimal("amount"),
                    item.getString("remark"),
                    item.getString("shopName"),
                    WindowCompat.member(item.getJSONObject("memUser")),
                    item.getString("balanceBucket"),
                )
            }
        }
    }

    /**
     * Returns a member's total top-up and gift amounts.
     */
    suspend fun fetchMemberBalanceHistorySummary(memberId: Long): MemberBalanceHistorySummary {
        val arguments = arrayOf<Pair<String, Any?>>("memberId" to memberId)
        return CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=BALANCE_HISTORY fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("BALANCE_HISTORY", *arguments)
        }?.let { payload ->
            val summary = payload.getJSONObject("value")
            MemberBalanceHistorySummary(
                summary.getBigDecimal("cumulativeTopUpAmount"),
                summary.getBigDecimal("cumulativeGiftAmount"),
            )
        } ?: run {
            // Checked only before the network call: memberId 0 or -5 fails here with
            // IllegalArgumentException, while the command path gets no such check.
            require(memberId > 0L) { "会员 ID 无效" }
            withContext(Dispatchers.IO) {
                // A reply without a data object fails with its own message instead of a null
                // pointer error inside the constructor.
                val summary = requireNotNull(
                    requireSuccess(apiService.getMemberBalanceDetails(memberId).awaitNetworkText()).body.getJSONObject("data"),
                ) { "会员储值汇总缺少 data" }
                MemberBalanceHistorySummary(
                    summary.getBigDecimal("cumulativeTopUpAmount"),
                    summary.getBigDecimal("cumulativeGiftAmount"),
                )
            }
        }
    }

    /**
     * 更新会员资料，成功后使会员资料缓存失效。
     */
    suspend fun updateMemberInfo(
        memberId: Long,
        fields: JSONObject,
    ) {
        // The JSONObject itself is passed to the command, so the command sees any changes the
        // caller makes to it later.
        val arguments = arrayOf<Pair<String, Any?>>(
            "memberId" to memberId,
            "fields" to fields,
        )
        val payload = CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=UPDATE fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("UPDATE", *arguments)
        }
        if (payload != null) {
            // The token is captured after the command finishes, so the cache entry removed belongs
            // to the shop current at that moment.
            val scopeToken = ShopDataScope.captureToken()
            invalidateProfile(scopeToken, memberId)
        } else {
            withContext(Dispatchers.IO) {
                // apply writes "id" into the caller's own fields object, so the caller sees the
                // added key after this returns.
                val updatedRequest = fields.apply {
                    put("id", memberId)
                }
                val text = apiService.updateMemberInfo(
                    updatedRequest.toJSONString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()),
                ).awaitNetworkText()
                // The cache is dropped only when the reply reports success; a false result leaves
                // the cached profile in place.
                if (requireMemberBooleanSuccess(text, "UPDATE", "memberId=$memberId")) {
                    invalidateProfile(ShopDataScope.captureToken(), memberId)
                }
            }
        }
    }

    /**
     * 把命中的会员放进当前店铺详情缓存。
     */
    suspend fun rememberConfirmedMember(
        member: MemUserEntity?,
        scopeToken: Long,
    ): MemUserEntity? {
        // First checks the scope the lookup started in, then files the member under the shop that
        // is current now and checks again after the write. A null member is not cached but is
        // still returned.
        ShopDataScope.requireUnchanged(scopeToken)
        val currentToken = ShopDataScope.captureToken()
        // The cache key is the pair of shop ID and member ID, so the same member ID in two shops
        // has two entries.
        member?.let { memberProfileRequests.put(currentToken.shopId, it.id, it) }
        ShopDataScope.requireUnchanged(currentToken)
        return member
    }

    /**
     * Asks for an e-mail verification code of the given type and returns whether the send was
     * reported as successful.
     */
    suspend fun requestMemberEmailCode(
        email: String,
        codeType: String,
    ): Boolean {
        val arguments = arrayOf<Pair<String, Any?>>(
            "email" to email,
            "codeType" to codeType,
        )
        return CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=EMAIL_CODE fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("EMAIL_CODE", *arguments)
        }?.getBooleanValue("value") ?: withContext(Dispatchers.IO) {
            // The query takes codeType before email, which is the reverse of this method's
            // parameter order.
            val text = apiService.getEmailCode(codeType, email).awaitNetworkText()
            requireMemberBooleanSuccess(text, "EMAIL_CODE", "codeType=$codeType")
        }
    }

    suspend fun setMemberEmail(
        memberId: Long,
        email: String,
        code: String,
    ): Boolean {
        val arguments = arrayOf<Pair<String, Any?>>(
            "memberId" to memberId,
            "email" to email,
            "code" to code,
        )
        // The trace text shows the code as "***" while the command still receives the real value.
        val payload = CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=SET_EMAIL fields=${describeArguments(arguments, "code")}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("SET_EMAIL", *arguments)
        }
        if (payload != null) {
            // A payload with no "value" reads as false, so no cache entry is dropped.
            val success = payload.getBooleanValue("value")
            if (success) {
                // 邮箱变更后使会员资料缓存失效。
                val scopeToken = ShopDataScope.captureToken()
                invalidateProfile(scopeToken, memberId)
            }
            return success
        }
        return withContext(Dispatchers.IO) {
            val text = apiService.setMemberEmail(
                jsonBody(JSONObject().fluentPut("id", memberId).fluentPut("email", email).fluentPut("code", code)),
            ).awaitNetworkText()
            // Success here also logs the result through requireMemberBooleanSuccess before the
            // cache is cleared.
            val success = requireMemberBooleanSuccess(text, "SET_EMAIL", "memberId=$memberId")
            if (success) {
                invalidateProfile(ShopDataScope.captureToken(), memberId)
            }
            success
        }
    }

    /**
     * Returns whether the password matches; only the trace text masks the password, not the
     * arguments passed to the command.
     */
    suspend fun verifyMemberPassword(
        memberId: Long,
        password: String,
    ): Boolean {
        val arguments = arrayOf<Pair<String, Any?>>(
            "memberId" to memberId,
            "password" to password,
        )
        return CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=VERIFY_PASSWORD fields=${describeArguments(arguments, "password")}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("VERIFY_PASSWORD", *arguments)
        }?.getBooleanValue("value") ?: withContext(Dispatchers.IO) {
            val text = apiService.checkMemberPassword(
                jsonBody(JSONObject().fluentPut("id", memberId).fluentPut("password", password)),
            ).awaitNetworkText()
            requireMemberBooleanSuccess(text, "VERIFY_PASSWORD", "memberId=$memberId")
        }
    }

    /**
     * Returns whether an e-mail code is valid for the given type, with the code masked in the
     * trace text.
     */
    suspend fun verifyMemberEmailCode(
        email: String,
        code: String,
        codeType: String,
    ): Boolean {
        val arguments = arrayOf<Pair<String, Any?>>(
            "email" to email,
            "code" to code,
            "codeType" to codeType,
        )
        return CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=VERIFY_EMAIL fields=${describeArguments(arguments, "code")}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("VERIFY_EMAIL", *arguments)
        }?.getBooleanValue("value") ?: withContext(Dispatchers.IO) {
            val text = apiService.checkEmailCode(codeType, email, code).awaitNetworkText()
            requireMemberBooleanSuccess(text, "VERIFY_EMAIL", "codeType=$codeType")
        }
    }

    /**
     * Creates a member and returns the new member ID. The command path reads "value" with
     * getLongValue, so a missing value comes back as 0. The network path requires data and fails
     * if it is absent.
     */
    suspend fun createMember(
        name: String?,
        mobile: String?,
        userNo: String?,
        sex: String?,
        birthday: String?,
        source: String?,
        address: String?,
        status: Boolean,
        remark: String?,
    ): Long {
        val arguments = arrayOf<Pair<String, Any?>>(
            "name" to name,
            "mobile" to mobile,
            "userNo" to userNo,
            "sex" to sex,
            "birthday" to birthday,
            "source" to source,
            "address" to address,
            "status" to status,
            "remark" to remark,
        )
        return CoreAppUpdateBusinessWork.trackSuspending(
            "member-command operation=CREATE fields=${arguments.toList()}",
        ) {
            MemberBusinessCommands.remoteWithOriginalSource("CREATE", *arguments)
        }?.getLongValue("value") ?: withContext(Dispatchers.IO) {
            // Keys follow the parameter list in order; nullable fields are put as null, and status
            // is always present.
            val request = JSONObject()
                .fluentPut("name", name)
                .fluentPut("mobile", mobile)
                .fluentPut("userNo", userNo)
                .fluentPut("sex", sex)
                .fluentPut("birthday", birthday)
                .fluentPut("source", source)
                .fluentPut("address", address)
                .fluentPut("status", status)
                .fluentPut("remark", remark)
            requireNotNull(
                requireSuccess(apiService.createMember(jsonBody(request)).awaitNetworkText()).body.getLong("data"),
            ) { "新建会员缺少会员 ID" }
        }
    }

    /**
     * 使当前店铺的会员资料缓存失效。
     */
    internal suspend fun invalidateProfile(scopeToken: ShopDataScopeToken, memberId: Long) {
        // 清理前后都校验店铺作用域未切换。
        ShopDataScope.requireUnchanged(scopeToken)
        // Both checks use the same token, so a shop switch during the removal is detected after it
        // happens.
        memberProfileRequests.invalidate(scopeToken.shopId, memberId)
        ShopDataScope.requireUnchanged(scopeToken)
    }

    // 直接按 ID 请求会员资料，请求前后校验店铺作用域。
    internal suspend fun fetchMemberProfileByIdFromNetwork(memberId: Long, shopId: Long): MemUserEntity? {
        // The token is taken first and the given shop ID is then compared with it, so a caller
        // holding an outdated shop ID fails before any request is sent.
        val scopeToken = ShopDataScope.captureToken()
        ShopDataScope.requireUnchanged(shopId)
        val text = apiService.getMemberById(memberId).awaitNetworkText()
        ShopDataScope.requireUnchanged(scopeToken)
        // A reply whose data is missing or not an object gives null instead of an error;
        // toMemUserEntity then rejects members from another shop.
        val member = findMemberObject(requireSuccess(text).body) ?: return null
        return toMemUserEntity(member, shopId)
    }

    /** The rows of a paged reply (data.records). */
    private fun pageRecords(text: String): List<Any?> =
        requireNotNull(requireSuccess(text).body.getJSONObject("data")?.getJSONArray("records")) {
            "会员分页接口缺少 records"
        }

    /** A JSON request body. */
    private fun jsonBody(request: JSONObject) =
        request.toJSONString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

    // 解析布尔型会员接口返回并记录日志。
    internal fun requireMemberBooleanSuccess(text: String, action: String, detail: String): Boolean {
        // The log line always writes dataSuccess=true; the returned value is the reply's success
        // flag.
        val response = requireBooleanSuccess(text)
        CoreLogger.i(
            "mMember",
            "会员接口返回 action=$action code=${response.code} ok=${response.ok} success=${response.success} dataSuccess=true msg=${response.msg} $detail",
        )
        return response.success
    }

    // 生成跟踪用的参数描述，指定字段的值以掩码代替。
    private fun describeArguments(arguments: Array<Pair<String, Any?>>, vararg maskedKeys: String): String =
        arguments.map { (key, value) -> key to (if (key in maskedKeys) "***" else value) }.toString()

    /**
     * Numbers go through their text form, so a Double 12.5 becomes exactly 12.5. A string " 3.00 "
     * becomes 3.00, while "abc", a Boolean or a missing key give null.
     */
    internal fun decimalValue(json: JSONObject, key: String): BigDecimal? =
        when (val value = json[key]) {
            is BigDecimal -> value
            is Number -> value.toString().toBigDecimalOrNull()
            is String -> value.trim().toBigDecimalOrNull()
            else -> null
        }

    /**
     * Returns null whenever data is absent or is not a JSON object, for example an array.
     */
    internal fun findMemberObject(json: JSONObject): JSONObject? = json["data"] as? JSONObject

    /**
     * Parses the value's text: 15 and "15" give 15, while 15.0 gives "15.0" and so null.
     */
    internal fun longValue(json: JSONObject, key: String): Long? = json[key]?.toString()?.toLongOrNull()

    /**
     * Non-string values give null, and blank strings such as "  " also give null.
     */
    internal fun stringValue(json: JSONObject, key: String): String? =
        (json[key] as? String)?.trim()?.takeIf { it.isNotBlank() }

    // 只接受 ID 有效且归属当前店铺的会员；缺少 deptId 时按当前店铺处理。
    internal fun toMemUserEntity(json: JSONObject, shopId: Long): MemUserEntity? {
        // A missing, unparseable or non-positive id drops the whole member.
        val id = longValue(json, "id")?.takeIf { it > 0L } ?: return null
        // Missing deptId gives null, while a value that does not parse becomes 0, which the checks
        // below reject.
        val rawDeptId = json["deptId"]?.let { it.toString().toLongOrNull() ?: 0L }
        // With shop 7: no deptId gives 7, deptId "7" gives 7, and "8" or "x" give null and drop
        // the member. Shop 0 drops every member.
        val deptId = when {
            shopId <= 0L -> null
            rawDeptId == null -> shopId
            rawDeptId > 0L && rawDeptId == shopId -> rawDeptId
            else -> null
        } ?: return null
        // The four nulls leave fields this reply does not carry; status is kept only when it is a
        // real Boolean, so "true" as text becomes null.
        return MemUserEntity(
            id,
            stringValue(json, "name"),
            stringValue(json, "mobile"),
            stringValue(json, "userNo"),
            stringValue(json, "email"),
            stringValue(json, "avatar"),
            stringValue(json, "idcard"),
            stringValue(json, "startTime"),
            stringValue(json, "endTime"),
            stringValue(json, "sex"),
            stringValue(json, "birthday"),
            stringValue(json, "source"),
            stringValue(json, "password"),
            stringValue(json, "address"),
            json["status"] as? Boolean,
            stringValue(json, "remark"),
            deptId,
            stringValue(json, "shopName"),
            decimalValue(json, "totalAmount"),
            null,
            null,
            null,
            null,
            stringValue(json, "createTime"),
            stringValue(json, "createBy"),
            stringValue(json, "updateTime"),
            stringValue(json, "updateBy"),
        )
    }
}
