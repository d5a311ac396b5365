/*
 * Loads the table display area settings and their summary text on the IO dispatcher, then stores
 * both on the activity. A failure is only logged and leaves both fields as they were.
 */
package com.selvero.xyxpos.setting

import android.os.SystemClock
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 后台加载桌面展示设置和对应的摘要文案。
 */
internal suspend fun SettingActivity.loadTableDisplayArea() {
    // elapsedRealtime is monotonic, so the logged cost holds even if the wall clock changes during
    // the load.
    val traceStart = SystemClock.elapsedRealtime()
    // 取消需要继续向外抛出，其余异常转成失败结果
    val result = try {
        Result.success(
            withContext(Dispatchers.IO) {
                // loadAreaSelection returns a pair: first is the settings, second is the summary
                // text.
                loadAreaSelection(this@loadTableDisplayArea)
            },
        )
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        Result.failure(throwable)
    }
    result.onSuccess { loaded ->
        tableDisplayAreaSettings = loaded.first
        tableDisplayAreaSummary = loaded.second
        CoreLogger.i("SettingActivity",
            "setting_table_area finish result=success summary=$tableDisplayAreaSummary cost=${SystemClock.elapsedRealtime() - traceStart}ms",
        )
    }.onFailure {
        CoreLogger.e("SettingActivity", "setting_table_area finish result=error cost=${SystemClock.elapsedRealtime() - traceStart}ms")
    }
}
