package com.selvero.xyxpos.core.download

import com.selvero.xyxpos.core.network.CorePublicResource

/** Hooks the sync layer installs so public resources are first fetched from the shop's master. */
internal object RxJavaPlugins {
    /** Opens a public resource from the master; null when the master doesn't serve it. */
    @Volatile
    var open: ((String) -> CorePublicResource?)? = null

    /** True while this device is bound to a master as its slave (no HTTP fallback then). */
    @Volatile
    var isBoundSlave: (() -> Boolean)? = null
}
