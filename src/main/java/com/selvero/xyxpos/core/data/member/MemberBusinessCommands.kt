/*
 * Runs member operations, each given as a JSON request with an operation name, either locally
 * against the member repositories or through the submit hook. remoteWithOriginalSource captures a
 * shop scope token and builds the request. It then chooses the path by the resolved mutation
 * authority, and executeCaptured does the local dispatch. Both paths check that the shop scope is
 * unchanged, and each reply pairs the result with the token's shopId.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializeConfig
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.MasterBusinessExecutionGate
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoApplyResult
import java.io.PrintWriter
import java.io.Serializable
import java.io.StringWriter
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Forwarding hook for the non-local authority path; while it is null, that path throws
 * MASTER_UNAVAILABLE.
 */
internal object MemberBusinessCommands{var submit:(suspend (JSONObject,ShopDataScopeToken)->JSONObject)?=null
/**
 * Callable only while this device holds local authority and the scope captured in token still
 * stands; both are checked before any repository call.
 */
internal suspend fun executeCaptured(input:JSONObject,token:ShopDataScopeToken):JSONObject{ShopDataScope.requireUnchanged(token)
check(OrderSyncBridge.resolveOrderMutationAuthority(token)==OrderMutationAuthorityMode.LOCAL_AUTHORITY){"MASTER_CHANGED"}
// Re-parsed with fastjson for its typed getters: getIntValue and getLongValue give 0 for absent
// keys, while getLong gives null, so vipId may be passed as null.
val request=JSON.parseObject(input.toString())
val value=when(request.getString("operation")){"LIST"->MemberRemoteRepository.fetchMemberList(request.getIntValue("current"),request.getIntValue("size"),request.getString("keyword"))
"BY_KEYWORD"->MemberRemoteRepository.fetchMemberByKeyword(request.getString("keyword"))
"BY_ID"->MemberRemoteRepository.fetchMemberById(request.getLongValue("memberId"))
"PROFILE"->MemberRemoteRepository.fetchMemberProfileById(request.getLongValue("memberId"))
"DYNAMIC_CODE"->MemberRemoteRepository.fetchMemberByDynamicCode(request.getString("code"))
"REGISTER_URL"->MemberRemoteRepository.fetchMemberRegisterUrl()
"BALANCE_LIST"->MemberRemoteRepository.fetchMemberBalanceList(request.getIntValue("current"),request.getIntValue("size"),request.getLong("vipId"),request.getString("type"),request.getString("beginDate"),request.getString("endDate"),request.getString("action"))
"BALANCE_HISTORY"->MemberRemoteRepository.fetchMemberBalanceHistorySummary(request.getLongValue("memberId"))
"EMAIL_CODE"->MemberRemoteRepository.requestMemberEmailCode(request.getString("email"),request.getString("codeType"))
"VERIFY_EMAIL"->MemberRemoteRepository.verifyMemberEmailCode(request.getString("email"),request.getString("code"),request.getString("codeType"))
"VERIFY_PASSWORD"->MemberRemoteRepository.verifyMemberPassword(request.getLongValue("memberId"),request.getString("password"))
"SET_EMAIL"->MemberRemoteRepository.setMemberEmail(request.getLongValue("memberId"),request.getString("email"),request.getString("code"))
"CREATE"->MemberRemoteRepository.createMember(request.getString("name"),request.getString("mobile"),request.getString("userNo"),request.getString("sex"),request.getString("birthday"),request.getString("source"),request.getString("address"),request.getBooleanValue("status"),request.getString("remark"))
"UPDATE"->MemberRemoteRepository.updateMemberInfo(request.getLongValue("memberId"),request.getJSONObject("fields")).let{true}
"PROMOTIONS"->{val apiService=MemberPromotionRepository.getApiService()
// The refresh runs on the IO dispatcher and reports failures in its result instead of throwing,
// and the token's shop settings are read afterwards.
val promotionResult:ShopInfoApplyResult=withContext(Dispatchers.IO){refreshPromotions(apiService,token)}
val promotions=CoreDatabaseManager.database.memRechargeSettingDao().getAll(token.shopId)
// Each failure becomes its full stack trace text, so it survives serialization back to the caller.
val failures=promotionResult.failures.map{failure->val writer=StringWriter()
(failure as Throwable).printStackTrace(PrintWriter(writer))
writer.toString()}
com.alibaba.fastjson.JSONObject().apply{put("rows",JSON.toJSON(promotions,SerializeConfig.getGlobalInstance()))
put("failures",failures)}}
else->throw IllegalStateException("MEMBER_OPERATION_INVALID")}
// Checked again after the suspending calls, since the shop may have switched while they were
// pending.
ShopDataScope.requireUnchanged(token)
return JSONObject(com.alibaba.fastjson.JSONObject().apply{put("shopId",token.shopId)
put("value",JSON.toJSON(value,SerializeConfig.getGlobalInstance()))}.toJSONString())}
/**
 * Returns null when already inside the gate, otherwise the reply as fastjson; each pair becomes a
 * request key, and a later pair overwrites an earlier one with the same key.
 */
suspend fun remoteWithOriginalSource(operation:String,vararg values:Pair<String,Any?>):com.alibaba.fastjson.JSONObject?{val token=ShopDataScope.captureToken()
val input=JSONObject(com.alibaba.fastjson.JSONObject().apply{put("operation",operation)
values.forEach{(key,value)->put(key,value)}}.toJSONString())
// Ordinal 0 runs locally through the master execution gate, ordinal 1 forwards through submit.
val response=when(OrderSyncBridge.resolveOrderMutationAuthority(token).ordinal){0->{val controller=MasterBusinessHandoff.execution
// Already running inside this gate: nothing to do.
if(coroutineContext[MasterBusinessExecutionGate.Operation.Key]?.gate===controller) return null
// Read-only operations use the gate's read path and re-check local authority after running; every
// other operation goes through execute.
if(input.getString("operation") in setOf("LIST","BY_KEYWORD","BY_ID","PROFILE","REGISTER_URL","BALANCE_LIST","BALANCE_HISTORY")) controller.read{executeCaptured(input,token).also{check(OrderSyncBridge.resolveOrderMutationAuthority(token)==OrderMutationAuthorityMode.LOCAL_AUTHORITY){"MASTER_CHANGED"}}}
else controller.execute{executeCaptured(input,token)}}
1->submit?.invoke(input,token)?:throw IllegalArgumentException("MASTER_UNAVAILABLE")
else->throw IllegalStateException("MASTER_UNAVAILABLE")}
// Rejects the reply if the scope changed during the call or the reply names a different shop.
ShopDataScope.requireUnchanged(token)
require(response.getLong("shopId")==token.shopId)
return JSON.parseObject(response.toString())}}
