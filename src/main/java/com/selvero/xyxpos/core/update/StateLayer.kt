package com.selvero.xyxpos.core.update

/**
 * Project code that callers reach as `StateLayer` (not the Compose ripple's): the one install
 * candidate [CoreAppUpdateInstallCoordinator] holds. [animatedAlpha] is its update info,
 * [rippleAlpha] the context it installs with, [interactions] the downloaded APK file,
 * [currentInteraction] the failure callback, and [bounded] stays true until the install-packages
 * permission has been seen granted.
 */
class StateLayer(
    val animatedAlpha: Any?,
    val rippleAlpha: Any?,
    val interactions: Any?,
    val currentInteraction: Any?,
    var bounded: Boolean,
)
