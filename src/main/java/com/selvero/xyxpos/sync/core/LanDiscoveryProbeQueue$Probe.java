package com.selvero.xyxpos.sync.core;

import java.net.InetAddress;

import kotlin.jvm.functions.Function1;

/**
 * Pairs a target address with its callback. Both are fixed at construction.
 */
public final class LanDiscoveryProbeQueue$Probe {
    public final Function1 onSent;
    public final InetAddress target;

    public LanDiscoveryProbeQueue$Probe(InetAddress inetAddress, Function1 function1) {
        this.target = inetAddress;
        this.onSent = function1;
    }
}
