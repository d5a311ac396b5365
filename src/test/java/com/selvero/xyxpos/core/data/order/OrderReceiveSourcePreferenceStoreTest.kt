package com.selvero.xyxpos.core.data.order

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 17: the order sources chosen on the settings page are the ones the approval queue reads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderReceiveSourcePreferenceStoreTest {

    @Test
    fun theSourcesStoredBySettingsAreReadBackPerShop() {
        val context = RuntimeEnvironment.getApplication()
        // Stored as the settings page stores them: persisted names under order_source_options.
        OrderReceiveSourcePreferenceStore.preferences(context, 41L).edit()
            .putStringSet("order_source_options", setOf("PAD", "KIOSK", "UNKNOWN"))
            .commit()

        assertEquals(
            setOf(OrderReceiveSource.KIOSK, OrderReceiveSource.PAD),
            OrderReceiveSourcePreferenceStore.read(context, 41L).sources,
        )
        // Another shop keeps its own choice.
        assertEquals(emptySet<OrderReceiveSource>(), OrderReceiveSourcePreferenceStore.read(context, 42L).sources)
    }
}
