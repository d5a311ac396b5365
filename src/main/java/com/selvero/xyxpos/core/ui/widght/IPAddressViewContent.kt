/*
 * Wraps one call to IPAddressView as a composable function object, capturing the value, change
 * callback, modifier, label and enabled flag for later invocation.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class IPAddressViewContent(
    private val value: String,
    private val onChange: (String) -> Unit,
    private val modifier: Modifier,
    private val label: String,
    private val enabled: Boolean,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are forwarded in constructor order.
        IPAddressView(value, onChange, modifier, label, enabled)
    }
}
