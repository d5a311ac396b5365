/*
 * Coroutine context element found through its companion Key, with one shared concurrent map of
 * pending command identities that every coroutine and thread can see.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 协程上下文元素，以伴生对象 Key 为键；pending 记录待处理的命令标识。
 */
abstract class OrderCommandPresentationCapture protected constructor() : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<OrderCommandPresentationCapture> {
        /**
         * Works as a set: Unit values carry nothing, and Identity equality covers database, token
         * and commandId, so repeats collapse.
         */
        val pending = ConcurrentHashMap<Identity, Unit>()

        data class Identity(
            val database: CoreRoomDatabase,
            val token: ShopDataScopeToken,
            val commandId: String,
        )
    }
}
