package com.selvero.xyxpos.core.data.shop

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ShopDataScopeTest {

    @After
    fun unbind() {
        ShopInfoManager.boundShopIdProvider = null
    }

    @Test
    fun theBoundShopScopesEveryReadAndWrite() {
        ShopInfoManager.boundShopIdProvider = { 7L }
        assertEquals(7L, ShopDataScope.requireCurrentShopId())
        assertEquals(7L, ShopDataScope.requireUnchanged(7L))
        // Data of another shop, or without a shop, is refused.
        assertThrows(IllegalStateException::class.java) { ShopDataScope.requireUnchanged(8L) }
        assertThrows(IllegalArgumentException::class.java) { ShopDataScope.resolveIncomingShopId(8L) }
        assertThrows(IllegalArgumentException::class.java) { ShopDataScope.resolveIncomingShopId(null) }
        // A response that names no shop belongs to the request's shop; one naming another shop does not.
        assertEquals(7L, ShopDataScope.resolveCorrelatedResponseShopId(0L, 7L))
        assertThrows(IllegalArgumentException::class.java) { ShopDataScope.resolveCorrelatedResponseShopId(9L, 7L) }
    }

    @Test
    fun aTokenFromBeforeARebindIsRefused() {
        ShopInfoManager.boundShopIdProvider = { 7L }
        val token = ShopDataScope.captureToken()
        assertEquals(42L, ShopDataScope.withUnchanged(token) { 42L })
        ShopInfoManager.boundShopIdProvider = { 8L }
        assertThrows(IllegalStateException::class.java) { ShopDataScope.withUnchanged(token) { 42L } }
    }

    @Test
    fun aProviderWithoutAValidShopMeansNoShop() {
        // The provider's answer is final: the database is not consulted.
        ShopInfoManager.boundShopIdProvider = { 0L }
        assertNull(ShopDataScope.currentShopIdOrNull())
        assertNull(ShopDataScope.captureTokenOrNull())
        assertThrows(IllegalStateException::class.java) { ShopDataScope.requireCurrentShopId() }
    }
}
