/*
 * Checks how SettingBusinessPreferenceStore.normalizeOrderSourceOptions cleans a set of
 * order-source keys. ORDER_SOURCE_ALL wins over any other source. An empty result becomes
 * {ORDER_SOURCE_ALL}. Keys outside supportedOrderSourceOptions are dropped, and the remaining keys
 * keep their input order.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingOptionKey
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingBusinessPreferenceStoreTest {
    @Test
    fun allOverridesOtherSourcesAndEmptyFallsBackToAll() {
        val all = setOf(SettingOptionKey.ORDER_SOURCE_ALL)
        // PAD together with ALL collapses to ALL alone.
        assertEquals(
            all,
            SettingBusinessPreferenceStore.normalizeOrderSourceOptions(
                linkedSetOf(SettingOptionKey.ORDER_SOURCE_PAD, SettingOptionKey.ORDER_SOURCE_ALL)
            )
        )
        assertEquals(all, SettingBusinessPreferenceStore.normalizeOrderSourceOptions(emptySet()))
    }

    @Test
    fun unsupportedKeysAreDroppedAndOrderIsKept() {
        // Takes the first enum entry the store does not support, so the test names no unsupported
        // key itself; first throws if every key is supported.
        val unsupported = SettingOptionKey.entries.first {
            it !in SettingBusinessPreferenceStore.supportedOrderSourceOptions
        }
        val normalized = SettingBusinessPreferenceStore.normalizeOrderSourceOptions(
            linkedSetOf(SettingOptionKey.ORDER_SOURCE_PAD, unsupported, SettingOptionKey.ORDER_SOURCE_KIOSK)
        )
        // Compared as lists so that order is checked too, which set equality would ignore.
        assertEquals(
            listOf(SettingOptionKey.ORDER_SOURCE_PAD, SettingOptionKey.ORDER_SOURCE_KIOSK),
            normalized.toList()
        )
        // Only unsupported keys leave nothing, which falls back to ALL.
        assertEquals(
            setOf(SettingOptionKey.ORDER_SOURCE_ALL),
            SettingBusinessPreferenceStore.normalizeOrderSourceOptions(setOf(unsupported))
        )
    }
}
