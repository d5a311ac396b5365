/*
 * Recomposition entry point passing the activity and enabled flag unchanged to
 * CoreMasterConnectionHost.
 */
package com.selvero.xyxpos.core.ui.device

import android.app.Activity
import androidx.compose.runtime.Composable

@Composable
fun RecomposeCoreMasterConnectionHost(activity: Activity, enabled: Boolean) {
    CoreMasterConnectionHost(activity, enabled)
}
