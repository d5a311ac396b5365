/*
 * Refreshes the dining queue config for the token captured in the snapshot. Any failure, whether a
 * false result or a thrown error, shows an error notice.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.util.concurrent.CancellationException

/**
 * 业务设置里的“刷新候位数据”：按发起时的门店重新拉取候位配置；失败时提示。
 */
internal suspend fun SettingActivity.refreshWaitlistData(snapshot: CoreDevicePurposeSnapshot) {
    val refreshed = try {
        DiningQueueConfigManager.refresh(snapshot.token)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure notice.
        throw e
    } catch (e: Throwable) {
        CoreLogger.e("SettingWaitlist", "refresh waitlist data failed token=${snapshot.token}", e)
        // A thrown error is logged and then treated like a false result.
        false
    }
    if (!refreshed) {
        CoreProminentNoticeManager.showError(getString(R.string.setting_waitlist_data_refresh_failed))
    }
}
