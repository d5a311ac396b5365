/*
 * Rebuilds the trigger with the current update source identity and the given gate revision,
 * copying the other fields. A missing or throwing provider leaves identity null, which compares
 * like having no identity.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.log.CoreLogger

/** 为触发器补充升级来源身份与启动门禁修订号。 */
internal fun CoreAppUpdateTrigger.enrich(
    gateRevision: Long
): CoreAppUpdateTrigger {
    var identity: Any? = null
    try {
        identity = CoreAppUpdateManager.sourceIdentityProvider?.invoke()
    } catch (error: Exception) {
        CoreLogger.e(
            "CoreAppUpdate",
            "读取升级来源身份失败",
            error
        )
    }
    return CoreAppUpdateTrigger(
        ownConnected,
        host,
        masterConnected,
        localVersion,
        masterVersion,
        bindingGeneration,
        identity,
        gateRevision
    )
}
