/*
 * Calls the row-mapping functions goods, packageRelation and category on plain maps, each with the
 * receiver's shop id. A matching row becomes an entity, while a row from another shop or with a
 * non-positive id throws IllegalArgumentException.
 */
package com.selvero.xyxpos.sync.masterdata

import android.app.Application
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Master-data rows from the master become the receiver's goods entities, for its own shop only. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MasterDataRowDecodingTest {

    @Test
    fun goodsRowOfTheShopBecomesAnEntityOfThatShop() {
        // This row uses snake_case keys such as dept_id, while the other tests use camelCase
        // deptId, and goods maps it successfully.
        val row = mapOf<String, Any?>(
            "id" to 7L, "dept_id" to 12L, "name" to "Tea", "category_id" to 3L, "price" to BigDecimal("5.50"),
        )

        val goods = goods(row, 12L)

        assertEquals(7L, goods.id)
        assertEquals(12L, goods.deptId)
        assertEquals("Tea", goods.name)
        assertEquals(3L, goods.categoryId)
        assertEquals(BigDecimal("5.50"), goods.price)
    }

    @Test
    fun rowOfAnotherShopIsRejected() {
        // A deptId of 13 against the expected shop 12 is what makes this row foreign.
        val row = mapOf<String, Any?>("id" to 1L, "deptId" to 13L, "packageId" to 2L, "goodsId" to 3L)

        assertThrows(IllegalArgumentException::class.java) { packageRelation(row, 12L) }
    }

    @Test
    fun dictionaryRowWithoutPositiveIdIsRejected() {
        // An id of 0 breaks the positive-id rule even though deptId matches shop 12.
        val row = mapOf<String, Any?>("id" to 0L, "deptId" to 12L, "name" to "Drinks")

        assertThrows(IllegalArgumentException::class.java) { category(row, 12L) }
    }
}
