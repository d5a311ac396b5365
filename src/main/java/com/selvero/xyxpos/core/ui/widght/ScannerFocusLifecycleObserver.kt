/*
 * A lifecycle observer that reacts to every event in the same way: it re-runs the scanner input
 * owner update with its four captured values. Neither the source nor the event type is examined.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

class ScannerFocusLifecycleObserver(
    private val inputOwner: Any,
    private val requestFocus: Boolean,
    private val lifecycleRegistry: LifecycleRegistry,
    private val isFocused: MutableState<Boolean>
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        `managedScannerInputFocus$updateInputOwner`(inputOwner, requestFocus, lifecycleRegistry, isFocused)
    }
}
