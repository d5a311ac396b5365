/*
 * Stateless singleton that exposes two fixed endpoint sets. The replica set holds POS, WAITER,
 * SELF_ORDER and KDS. The table-status set holds POS and WAITER, a subset of the replica set.
 */
package com.selvero.xyxpos.sync.message;

import java.util.Set;

import kotlin.collections.ArraysKt;

public final class BusinessMessageRouteResolver {
    public static final BusinessMessageRouteResolver INSTANCE = new BusinessMessageRouteResolver();
    /**
     * Raw Set types, so members are read back as Object.
     */
    public static final Set businessReplicaEndpoints = ArraysKt.toSet(new BusinessMessageEndpoint[]{BusinessMessageEndpoint.POS, BusinessMessageEndpoint.WAITER, BusinessMessageEndpoint.SELF_ORDER, BusinessMessageEndpoint.KDS});
    public static final Set tableStatusEndpoints = ArraysKt.toSet(new BusinessMessageEndpoint[]{BusinessMessageEndpoint.POS, BusinessMessageEndpoint.WAITER});
}
