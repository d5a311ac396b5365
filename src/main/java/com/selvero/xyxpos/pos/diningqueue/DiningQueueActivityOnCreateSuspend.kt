/*
 * Runs one of three shop-scoped loads chosen by classId. Case 0 delegates to refreshRemote. Case 1
 * loads voice settings. Case 2, used by the secondary constructor, loads the customer screen list.
 * Cases 1 and 2 write their result only if isCurrent still accepts the token, so a load that
 * finishes after the shop scope changed is discarded.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.CollectionsKt__IterablesKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shop-scoped loads started from onCreate; results apply only while the token is still current.
class DiningQueueActivityOnCreateSuspend(
    private val activity: DiningQueueActivity,
    private val token: ShopDataScopeToken,
    private val classId: Int,
) : suspend (Any?) -> Unit {
    /**
     * Fixes classId to 2, the screen-list load.
     */
    constructor(token: ShopDataScopeToken, activity: DiningQueueActivity) : this(activity, token, 2)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(value: Any?) {
        when (classId) {
            0 -> activity.refreshRemote(token)
            1 -> {
                val currentActivity = activity
                val currentToken = token
                // Only the load runs on the IO dispatcher. The token check and assignment run back
                // on the caller's context.
                val nextValue = withContext(Dispatchers.IO) { loadDiningQueueVoice(activity, token) }
                if (currentActivity.isCurrent(currentToken)) {
                    currentActivity.voice = nextValue
                }
            }
            else -> {
                // Throws IllegalArgumentException if listScreens is unset, before any load starts.
                val listScreens = requireNotNull(CollectionsKt__IterablesKt.listScreens)
                // Runs on the caller's context, with no dispatcher switch, unlike case 1.
                val nextValue = listScreens.invoke(token)
                val currentActivity = activity
                val currentToken = token
                if (currentActivity.isCurrent(currentToken)) {
                    currentActivity.screenSettings = nextValue
                }
            }
        }
    }
}
