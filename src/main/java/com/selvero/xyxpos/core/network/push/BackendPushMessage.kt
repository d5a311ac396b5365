/*
 * Carries one push message: a typed kind and action, with target, api, batch number, data id,
 * content, env and creation time kept as plain strings.
 */
package com.selvero.xyxpos.core.network.push

data class BackendPushMessage(
    val type: BackendPushMessageType,
    val action: BackendPushActionType,
    val target: String,
    val api: String,
    val batchNo: String,
    val dataId: String,
    val content: String,
    val env: String,
    val createTime: String
)
