package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.ordersystem.activation.ActivationImportState

/** What the activation screen shows while the authoritative database is copied from the master. */
typealias DatabaseBootstrapProgress = ActivationImportState
