/*
 * Pairs a shop data scope token with a check that callers run before relying on reads made under
 * it.
 */
package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 运行期读取上下文；requireCurrent 通过 validate 重新确认当前读取仍然有效。
 */
class SyncRuntimeReadContext internal constructor(
    val token: ShopDataScopeToken,
    private val validate: () -> Unit
) {
    fun requireCurrent() {
        validate()
    }
}
