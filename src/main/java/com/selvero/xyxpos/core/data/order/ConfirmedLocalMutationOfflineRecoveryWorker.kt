package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Runs one offline recovery pass inside the mutation execution gate. */
internal val offlineRecoveryPass: suspend (CoreRoomDatabase, ShopDataScopeToken, () -> Unit) -> Boolean =
    { database, token, completionHint ->
        ConfirmedLocalMutation.executionGate.withLifecycle {
            // The drain runs only inside executionGate.withLifecycle, and its Boolean is the pass
            // result.
            ConfirmedLocalMutation.drainOfflineRecovery(database, token, completionHint)
        }
    }
