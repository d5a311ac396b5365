package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable

/**
 * A screen the application sets at start to replace the default master-connection content. It
 * receives whether the device is bound as a POS and the callback that closes the app.
 */
var screen: (@Composable (isPos: Boolean, onFinishApp: () -> Unit) -> Unit)? = null
