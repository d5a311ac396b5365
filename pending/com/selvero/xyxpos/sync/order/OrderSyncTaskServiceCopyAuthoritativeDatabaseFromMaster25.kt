package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import okhttp3.MultipartBody

/**
 * 绑定请求与来源权威的 validateMaster 调用。
 */
private fun OrderSyncTaskService.copyAuthoritativeDatabaseFromMasterValidateAction(
    request: DeviceControlRequestContext,
    authority: MultipartBody.Builder
): () -> Unit = {
    copyAuthoritativeDatabaseFromMasterValidateMaster(request, authority)
}
