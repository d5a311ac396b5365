/*
 * Checks how OrderItemOptionDisplayFormatter reads ingredient selections from either a JSON array
 * or a comma list, and the display text it builds when prices are known.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter.IngredientSelection
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ingredient selections an order item carries, as the KDS and receipts show them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderItemOptionDisplayFormatterTest {

    @Test
    fun selectionsAddUpPerIngredientInEveryStoredForm() {
        // A missing or zero quantity counts as one. Ingredient 2 therefore totals 2 + 1 = 3 and
        // ingredient 1 totals 1, and 1 is listed first even though 2 came first in the input.
        assertEquals(
            listOf(IngredientSelection("1", 1), IngredientSelection("2", 3)),
            OrderItemOptionDisplayFormatter.formatSelectedIngredients(
                """[{"ingredientId":"2","quantity":2},{"ingredientId":"1"},{"ingredientId":"2","quantity":0}]""",
            ),
        )
        // Both the ASCII comma and the full-width comma split the list, and a appears twice, so
        // its count is 2.
        assertEquals(
            listOf(IngredientSelection("a", 2), IngredientSelection("b", 1)),
            OrderItemOptionDisplayFormatter.formatSelectedIngredients("a,b，a"),
        )
    }

    @Test
    fun priceShowsOnlyForAPricedIngredient() {
        // Only the fifth field, 1.5, is set among the values. It appears as the price in the text
        // below.
        val egg = GoodsIngredientEntity(
            1L, "Egg", 3L, null, BigDecimal("1.5"), null, null, null, null, null, null, null, 7L, null,
            null, null, null, null,
        )
        // Ingredient 1 is in the map and priced, so it shows its name, 1份 and +1.50, and it comes
        // first. Ingredient 2 has no map entry, so it shows its id and 3份. The 2.50 passed in
        // shows as x 2.5.
        assertEquals(
            "Egg 1份 (+1.50) 2 3份 x 2.5",
            OrderItemOptionDisplayFormatter.buildMaterialDisplayText(
                """[{"ingredientId":"2","quantity":3},{"ingredientId":"1"}]""",
                BigDecimal("2.50"),
                mapOf("1" to egg),
            ),
        )
    }
}
