/*
 * Reads the customer display content mode from private SharedPreferences once, then serves it from
 * a volatile cache under double-checked locking. Missing or unrecognised stored names fall back to
 * COMBINED_CONTENT.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context

internal object CustomerDisplaySettingsStore {
    @Volatile
    var cachedMode: CustomerDisplayContentMode? = null

    fun readMode(context: Context): CustomerDisplayContentMode {
        return cachedMode ?: synchronized(this) {
            cachedMode ?: run {
                val storedMode = context.applicationContext
                    .getSharedPreferences("customer_display_settings", Context.MODE_PRIVATE)
                    .getString(
                        "content_mode",
                        CustomerDisplayContentMode.COMBINED_CONTENT.name
                    )
                (runCatching {
                    // A null preference becomes an empty name, which valueOf rejects, so it takes
                    // the same COMBINED_CONTENT fallback.
                    CustomerDisplayContentMode.valueOf(storedMode ?: "")
                }.getOrNull() ?: CustomerDisplayContentMode.COMBINED_CONTENT)
                    .also { cachedMode = it }
            }
        }
    }
}
