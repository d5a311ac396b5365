@file:JvmName("CloseableKt")

package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueChange

// Invoked after CDS screen assignments have been written.
@Volatile
@JvmField
internal var persist: ((CoreRoomDatabase, ShopDataScopeToken, DiningQueueChange) -> Unit)? = null
