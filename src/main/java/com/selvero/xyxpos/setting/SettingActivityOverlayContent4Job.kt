/*
 * Clears business data on the IO dispatcher, using the activity's businessDataResetScope unless a
 * scope is passed; that scope may be null.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按当前选择的范围在 IO 线程清理业务数据。
 */
internal suspend fun SettingActivity.resetBusinessData(
    scope: BusinessDataResetScope? = businessDataResetScope,
) = run {
    withContext(Dispatchers.IO) {
        BusinessDataResetManager.execute(scope)
    }
}
