package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A member of BootstrapImageWarmupRefresh.kt of the first commit that nothing calls, word for word;
// it calls BusinessDataResetManager.refreshRemote, which no file of this build holds.

internal suspend fun resumeResetDataPublications(
    token: ShopDataScopeToken
) {
    withContext(Dispatchers.IO) {
        BusinessDataResetManager.refreshRemote(token)
    }
}

