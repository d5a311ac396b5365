/*
 * Runs a publish step behind a shop scope check. The once variant checks only before publish runs.
 * The verified variant checks again after publish returns, so a scope switch during publish still
 * fails the step.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 只校验一次代际, 再执行 publish.
 */
private suspend fun publishCommittedOrderStepOnce(
    token: ShopDataScopeToken,
    publish: suspend () -> Unit
) {
    ShopDataScope.requireUnchanged(token)
    publish()
}

/**
 * 在 publish 前后各校验一次代际.
 *
 * 第二次校验用于发现 publish 执行期间发生的代际切换.
 */
private suspend fun publishCommittedOrderStepVerified(
    token: ShopDataScopeToken,
    publish: suspend () -> Unit
) {
    ShopDataScope.requireUnchanged(token)
    publish()
    ShopDataScope.requireUnchanged(token)
}
