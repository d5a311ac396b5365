package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

/**
 * 绑定请求与来源权威的 validateMaster 调用。
 */
private fun OrderSyncTaskService.copyAuthoritativeDatabaseFromMasterValidateAction(
    request: DeviceControlRequestContext,
    authority: SyncLeaderFenceToken
): () -> Unit = {
    copyAuthoritativeDatabaseFromMasterValidateMaster(request, authority)
}
