package com.selvero.xyxpos.core.update

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/** 事实、角色修订与启动门禁修订任一变化都会产出补充身份后的触发器。 */
internal fun triggerFlows(): Flow<CoreAppUpdateTrigger> = combine(
    triggerFacts(),
    CoreAppUpdateMonitor.roleRevision,
    CoreAppUpdateStartGate.revision
) { trigger, _, gateRevision ->
    trigger.enrich(gateRevision)
}.distinctUntilChanged()
