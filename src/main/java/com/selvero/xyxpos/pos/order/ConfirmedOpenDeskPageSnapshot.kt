package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import java.util.UUID

// 已确认开台页面快照，包含数据范围、店桌身份、订单版本和页面展示信息。
data class ConfirmedOpenDeskPageSnapshot(
    val scope: ShopDataScopeToken, // 当前数据范围。
    val deskId: Long, // 店桌 ID。
    val recordId: Long, // 订单记录 ID。
    val orderRevision: Long, // 订单版本号。
    val info: StartOrderOpenDeskInfoUiState, // 确认开台信息。
    val processIdentity: String = currentProcessIdentity, // 当前进程身份。
)

// 当前进程的身份标识，进程内只生成一次。
val currentProcessIdentity: String = UUID.randomUUID().toString()
